/*
 * Both static methods hand a string to h.a(): initialize passes the player id read from shared
 * preferences, and setReferralSources passes the caller's package name behind a "referral_"
 * prefix.
 */
package com.meldelix.alravan.managers;

import android.app.Activity;
import android.content.Context;

import com.b.h;

/**
 * Attribution tracking over the conversion tracker.
 */
public class MobileAppTrackerManager
{
    public static void initialize(Context context)
    {
        h.a().e(SocialNetworkManager.getPidFromSharedPreferences());
    }

    /** Records the app that opened this one, when there is one. */
    public static void setReferralSources(Activity activity)
    {
        // Android reports a calling package only when this activity was started for a result;
        // otherwise this is null and nothing is passed on.
        String referrer = activity.getCallingPackage();
        if (referrer != null)
        {
            h.a().a("referral_" + referrer);
        }
    }
}
