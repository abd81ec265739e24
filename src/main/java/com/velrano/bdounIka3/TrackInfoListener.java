/*
 * Receives fetched TrackInfo for one AudioItem and copies it into the track-info fields of
 * Audio142441, then opens the track-info dialog. The title and description always come from the
 * item itself and never from the fetched data.
 */
package com.velrano.bdounIka3;

final class TrackInfoListener implements InfoListener
{
    final Audio142441        audio;
    final AudioItem item;

    TrackInfoListener(final Audio142441 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Clears DIALOG_GETTING_TRACK_INFO and shows DIALOG_TRACK_INFO with the fetched fields;
     * Shoutcast text is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(Audio142441.DIALOG_GETTING_TRACK_INFO);
        this.audio.stopBlinking();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank, the same fields
        // TrackInfoFallbackTask shows.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshAdapter();
        this.audio.showingTrackInfo = true;
        // Unlike TrackInfoFallbackTask, the refresh animation starts only after the fields are
        // filled and the adapter refreshed.
        this.audio.startRefreshAnimation();
        this.audio.showDialog(Audio142441.DIALOG_TRACK_INFO);
    }
}
