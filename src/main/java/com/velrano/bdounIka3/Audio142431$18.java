/*
 * Fallback that opens the track-info dialog for one AudioItem without lookup data: same steps as
 * the lookup listener, but artist, album, year and Shoutcast are always empty, so only the item's
 * title and description are shown.
 */
package com.velrano.bdounIka3;

final class Audio142431$18 implements Runnable {
    final Audio142431 outer;
    final AudioItem item;
    
    Audio142431$18 (final Audio142431 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run () {
        outer.removeDialog(Audio142431.DIALOG_PROGRESS_RESOLVE_INFO);
        outer.clearPendingLookup();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.resetInfoScroll ();
        outer.showingTrackInfo = true;
        // Runs after every field and showingTrackInfo are set.
        outer.saveTrackInfoDialogState ();
        outer.showDialog (Audio142431.DIALOG_TRACK_INFO);
    }
}
