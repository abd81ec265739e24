package com.velrano.bdounIka3;

final class Audio142428$16 implements OnlineInfoTask.MediaCallback
{
    final Audio142428 audio;
    final AudioItem item;

    Audio142428$16(final Audio142428 activity, final AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onStatsLoaded(final ShoutcastInfo stats)
    {
        audio.showStreamInfo(item, stats);
    }

    @Override
    public final void onError(final String errorMessage, final int errorReason)
    {
        // Only reasons -3 and -1 store the message in lastHtml; every other reason is ignored.
        switch (errorReason)
        {
            default:
                break;
            case -3:
            case -1:
                audio.lastHtml = errorMessage;
                break;
        }
    }
}
