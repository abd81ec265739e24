/*
 * Shows the track info dialog once a lookup finishes. It closes the progress dialog, clears the
 * task, and fills the activity's track info fields from the result and the item.
 */
package com.velrano.bdounIka3;

final class Audio524748$17
  implements InfoListener
{
  final Audio524748 audio;
  final AudioItem item;
  
  Audio524748$17(Audio524748 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(Audio524748.DIALOG_GETTING_TRACK_INFO);
    audio.clearTrackInfoTask();
    audio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty. Title and description always come from
    // the item.
    if (info != null)
    {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.clearPendingTrackInfoItem();
    audio.showDialog(Audio524748.DIALOG_TRACK_INFO);
  }
}
