/*
 * Callback for one AudioItem's online info request. Loaded stats go to the activity's
 * showStreamInfo with that item, and an error may record the failing uri in the activity's
 * lastBadUri.
 */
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
        // Passes the item captured at construction, not whichever item the activity holds now.
        audio.showStreamInfo(item, stats);
    }

    @Override
    public final void onError(final String uri, final int code)
    {
        // Only HTTP_ERROR and NO_FIGURES store the uri in lastBadUri; every other code is ignored.
        switch (code)
        {
            default:
                break;
            case OnlineInfoTask.HTTP_ERROR:
            case OnlineInfoTask.NO_FIGURES:
                audio.lastBadUri = uri;
                break;
        }
    }
}
