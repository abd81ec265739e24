package com.velrano.bdounIka3;

final class Audio524748$18
  implements Runnable
{
  final Audio524748 this$0;
  final AudioItem item;
  
  Audio524748$18(Audio524748 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }
  
  /**
   * Fallback that shows only the item's title and description, with every other track field blank.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
