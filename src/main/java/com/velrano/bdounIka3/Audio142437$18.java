/*
 * Opens dialog 2 for one AudioItem without lookup data. It closes dialog 3, clears pendingTask and
 * pendingTrack, and keeps the item's title and description. Every other trackInfo text field
 * becomes an empty string.
 */
package com.velrano.bdounIka3;

final class Audio142437$18 implements Runnable {
    final Audio142437 outer;
    final AudioItem item;
    
    Audio142437$18 (final Audio142437 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run () {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Runs after every field and showingTrackInfo are set.
        outer.pendingTrack = null;
        outer.showDialog (2);
    }
}
