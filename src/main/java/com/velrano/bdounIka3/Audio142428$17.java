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
    public final void onInfoLoaded(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio142428.access$5300(audio);
        audio.infoTitle = item.title;
        // A null TrackInfo blanks artist, album and genre, so none of the info fields is left over
        // from an earlier track.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio142428.access$5100(audio);
        audio.showingInfo = true;
        Audio142428.access$5500(audio);
        // All fields and showingInfo are set before showDialog(2).
        audio.showDialog(2);
    }
}
