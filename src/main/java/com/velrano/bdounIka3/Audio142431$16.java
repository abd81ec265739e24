package com.velrano.bdounIka3;

/**
 * Receives the result of an online media lookup for one item and passes listener stats on to the
 * activity.
 */
final class Audio142431$16 implements OnlineInfoTask.MediaCallback {
    final Audio142431 outer;
    final AudioItem item;

    Audio142431$16 (final Audio142431 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onStatsLoaded (ShoutcastInfo listenerStats) {
        outer.showTrackInfo (item, listenerStats);
    }
    
    @Override
    public final void onError (String html, int errorType) {
        // Only error types -3 and -1 keep the returned html in lastBadHtml; every other type leaves
        // it unchanged.
        switch (errorType) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
            default:
            	break;
        }
    }
}
