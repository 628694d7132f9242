// Stand-in for the video ad SDK: records initialization and shown videos, shows nothing.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {

    public static boolean initialized;
    /** Number of videos shown. */
    public static int shown;

    public static void initialize(Activity activity, String gameId, Object listener) {
        initialized = true;
    }

    /** A video is ready once the SDK is initialized. */
    public static boolean isReady() {
        // The SDK turns ready only after an ad loads.
        return initialized;
    }

    public static void show(Activity activity) {
        shown++;
    }
}
