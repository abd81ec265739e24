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
     * Only codes -3 and -1 keep the HTML; every other code is ignored.
     */
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        switch (code) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.audio.lastBadHtml = lastBadHtml;
            }
        }
    }
}
