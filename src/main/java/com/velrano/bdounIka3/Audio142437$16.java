package com.velrano.bdounIka3;

/**
 * Receives the result of an online media lookup for one item and passes listener stats on to the
 * activity.
 */
final class Audio142437$16 implements OnlineInfoTask.MediaCallback {
    final Audio142437 outer;
    final AudioItem item;

    Audio142437$16 (final Audio142437 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onStatsLoaded (ShoutcastInfo listenerStats) {
        outer.showTrackInfo (item, listenerStats);
    }
    
    @Override
    public final void onError (String html, int errorType) {
        // Only error types -3 and -1 keep the returned html in lastHtml; every other type leaves
        // it unchanged.
        switch (errorType) {
            case -3:
            case -1:
                outer.lastHtml = html;
            default:
            	break;
        }
    }
}
