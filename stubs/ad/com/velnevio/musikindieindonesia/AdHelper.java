/*
 * Stand-in for the ad service, which is not rebuilt: no ad is ever loaded, and the ad layout the
 * screens pass stays empty.
 */
package com.velnevio.musikindieindonesia;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    /**
     * Shows no ad; the layout (which may be null) is left as it is.
     */
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Does nothing: there is no ad to refresh.
     */
    static void refresh() {
    }
}
