package com.velrano.bdounIka3;

final class Audio524748$17
  implements InfoListener
{
  final Audio524748 this$0;
  final AudioItem item;
  
  Audio524748$17(Audio524748 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year blank. The Shoutcast field
    // is always cleared here.
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    // Views are refreshed before showingTrackInfo is set and dialog 2 is shown.
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
