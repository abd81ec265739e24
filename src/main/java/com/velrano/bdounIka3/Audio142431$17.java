/*
 * Turns the result of a track-info lookup for one AudioItem into the track-info dialog. It closes
 * the resolve progress dialog and clears the pending lookup on the outer object. It copies the
 * title and description from the item and the artist, album and year from the result, then shows
 * the dialog.
 */
package com.velrano.bdounIka3;

final class Audio142431$17 implements InfoListener {
    final Audio142431 outer;
    final AudioItem item;
    
    Audio142431$17 (final Audio142431 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        // DIALOG_PROGRESS_RESOLVE_INFO is removed before the fields are rebuilt and
        // DIALOG_TRACK_INFO is shown.
        outer.removeDialog(Audio142431.DIALOG_PROGRESS_RESOLVE_INFO);
        outer.clearPendingLookup();
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.resetInfoScroll ();
        outer.showingTrackInfo = true;
        // Runs after every field and showingTrackInfo are set.
        outer.saveTrackInfoDialogState ();
        outer.showDialog (Audio142431.DIALOG_TRACK_INFO);
    }
}
