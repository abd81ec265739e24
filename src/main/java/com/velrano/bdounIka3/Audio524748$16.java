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
  public final void onError(String multiLineError, int contextId)
  {
    // Only context ids -3 and -1 record the error page. All others are ignored.
    if ((contextId != -3) && (contextId != -1)) {
      return;
    }
    this$0.lastErrorPage = multiLineError;
  }
}
