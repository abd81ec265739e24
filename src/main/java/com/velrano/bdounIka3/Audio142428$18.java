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
        Audio142428.access$5300(audio);
        Audio142428.access$5500(audio);
        // This ends in the same state as Audio142428$17 with a null TrackInfo: title and
        // description come from the item, and every other field is empty.
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio142428.access$5100(audio);
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}
