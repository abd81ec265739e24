/*
 * When run, closes the getting-track-info dialog and shows the track-info dialog using only the
 * AudioItem's own title and description; artist, album, year and Shoutcast text are blanked.
 */
package com.velrano.bdounIka3;

final class TrackInfoFallbackTask implements Runnable
{
    final Audio142441        audio;
    final AudioItem item;

    TrackInfoFallbackTask(final Audio142441 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio142441.DIALOG_GETTING_TRACK_INFO);
        this.audio.stopBlinking();
        this.audio.startRefreshAnimation();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Every field is assigned before refreshAdapter and showDialog, so both read the new
        // values.
        this.audio.refreshAdapter();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio142441.DIALOG_TRACK_INFO);
    }
}
