/*
 * Callback that ties one AudioItem to an Audio142431: loaded listener stats are passed with that
 * item to outer.showTrackInfo, and a failed lookup may record its uri in outer.lastBadUri.
 */
package com.velrano.bdounIka3;

final class Audio142431$16 implements OnlineInfoTask.MediaCallback {
    final Audio142431 outer;
    final AudioItem item;

    Audio142431$16 (final Audio142431 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onStatsLoaded (ShoutcastInfo listenerStats) {
        // The item is the one captured at construction, not one read from outer when the callback
        // fires.
        outer.showTrackInfo (item, listenerStats);
    }
    
    @Override
    public final void onError (String uri, int code) {
        // Only HTTP_ERROR and NO_FIGURES keep the uri in lastBadUri; every other code leaves
        // it unchanged.
        switch (code) {
            case OnlineInfoTask.HTTP_ERROR:
            case OnlineInfoTask.NO_FIGURES:
                outer.lastBadUri = uri;
            default:
            	break;
        }
    }
}
