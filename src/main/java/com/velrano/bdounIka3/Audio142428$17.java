package com.velrano.bdounIka3;

final class Audio142428$17 implements InfoListener
{
    final Audio142428 audio;
    final AudioItem item;

    Audio142428$17(final Audio142428 activity, final AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;
        audio.infoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so none of the info fields is left over
        // from an earlier track.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        // All fields and showingTrackInfo are set before showDialog(2).
        audio.showDialog(2);
    }
}
