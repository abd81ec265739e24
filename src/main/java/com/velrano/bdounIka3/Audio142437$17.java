/*
 * Turns a track-info lookup result for one AudioItem into dialog 2. It closes dialog 3, clears
 * pendingTask, fills the trackInfo fields from the item and the result, and sets trackInfoScrollY
 * to 0. It then clears pendingTrack and shows the dialog.
 */
package com.velrano.bdounIka3;

final class Audio142437$17 implements InfoListener {
    final Audio142437 outer;
    final AudioItem item;
    
    Audio142437$17 (final Audio142437 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Runs after every field and showingTrackInfo are set.
        outer.pendingTrack = null;
        outer.showDialog (2);
    }
}
