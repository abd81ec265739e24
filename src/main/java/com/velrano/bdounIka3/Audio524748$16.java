/*
 * Passes the results of an online info lookup for one audio item back to the activity that asked
 * for them.
 */
package com.velrano.bdounIka3;

final class Audio524748$16
  implements OnlineInfoTask.MediaCallback
{
  final Audio524748 audio;
  final AudioItem item;
  
  Audio524748$16(Audio524748 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onStatsLoaded(ShoutcastInfo info)
  {
    // Pairs the stats with the item captured when the lookup was started.
    audio.onTrackInfoLoaded(item, info);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only HTTP_ERROR and NO_FIGURES record the uri. All other codes are ignored.
    if ((code != OnlineInfoTask.HTTP_ERROR) && (code != OnlineInfoTask.NO_FIGURES)) {
      return;
    }
    audio.lastBadUri = uri;
  }
}
