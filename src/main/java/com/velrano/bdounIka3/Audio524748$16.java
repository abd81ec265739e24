package com.velrano.bdounIka3;

final class Audio524748$16
  implements OnlineInfoTask.MediaCallback
{
  final Audio524748 this$0;
  final AudioItem item;
  
  Audio524748$16(Audio524748 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }
  
  @Override
  public final void onStatsLoaded(ShoutcastInfo info)
  {
    this$0.onTrackInfoLoaded(item, info);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only HTTP_ERROR and NO_FIGURES record the uri. All other codes are ignored.
    if ((code != OnlineInfoTask.HTTP_ERROR) && (code != OnlineInfoTask.NO_FIGURES)) {
      return;
    }
    this$0.lastBadUri = uri;
  }
}
