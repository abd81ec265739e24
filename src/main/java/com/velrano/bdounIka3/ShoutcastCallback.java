/*
 * Receives OnlineInfoTask results for one AudioItem and hands them to Audio142441: loaded
 * Shoutcast stats go to showTrackInfo together with the item, and a failing uri is recorded in
 * lastBadUri for the two listed error codes.
 */
package com.velrano.bdounIka3;

final class ShoutcastCallback implements OnlineInfoTask.MediaCallback
{
    final Audio142441        audio;
    final AudioItem item;

    ShoutcastCallback(final Audio142441 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(final ShoutcastInfo shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    /**
     * Only HTTP_ERROR and NO_FIGURES keep the uri in lastBadUri; every other code is ignored.
     */
    @Override
    public final void onError(final String uri, final int code) {
        switch (code) {
            default: {
                break;
            }
            case OnlineInfoTask.HTTP_ERROR:
            case OnlineInfoTask.NO_FIGURES: {
                this.audio.lastBadUri = uri;
            }
        }
    }
}
