/*
 * Stand-in for an ad service, which is not rebuilt here: nothing is fetched or shown, and the
 * ad layout stays empty. It only lets the screens' ad calls run.
 */
package com.velrano.bdounIka3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into adLayout; here the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would drop the loaded ads so that the next load fetches new ones. */
    public static void reset() {
    }
}
