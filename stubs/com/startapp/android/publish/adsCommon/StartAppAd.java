// Stand-in for the interstitial ad SDK: records initialization and shown ads, shows nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public static boolean initialized;
    /** Number of interstitials shown. */
    public static int shown;

    public static void init(Context context, String appId, String devId) {
        initialized = true;
    }

    public static void showAd(Context context) {
        // Only counts the call, while the SDK displays an interstitial.
        shown++;
    }
}
