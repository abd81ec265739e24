/*
 * Shows the track info dialog with only the item's title and description, after closing the
 * progress dialog and blanking the other fields.
 */
package com.velrano.bdounIka3;

final class Audio524748$18
  implements Runnable
{
  final Audio524748 audio;
  final AudioItem item;
  
  Audio524748$18(Audio524748 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(Audio524748.DIALOG_GETTING_TRACK_INFO);
    audio.clearTrackInfoTask();
    audio.clearPendingTrackInfoItem();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    // The flag is set before showDialog, so it is already true when the dialog is built.
    audio.showingTrackInfo = true;
    audio.showDialog(Audio524748.DIALOG_TRACK_INFO);
  }
}
