/*
 * Runnable that shows track info for one AudioItem using only its title and description. It
 * removes dialog 3, clears the pending info task, then opens dialog 2.
 */
package com.velrano.bdounIka3;

final class Audio142428$18 implements Runnable
{
    final Audio142428 audio;
    final AudioItem item;

    Audio142428$18(final Audio142428 activity, final AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;
        audio.infoTitle = item.title;
        // This path has no TrackInfo, so artist, album, year and Shoutcast are blanked to drop
        // values from an earlier track.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
