/*
 * Builds colon-separated counter strings and hands them to the analytics tracker; ztCount(1, 1)
 * sends "zt:1:1". Also reports whether the screen counts as tablet-sized.
 */
package com.meldelix.alravan;

import android.content.res.Configuration;

import biz.obralin.toonrunner.ToonApplication;

import com.analytics.EventTracker;

/**
 * Counters sent to the analytics tracker, each as "zt:" followed by its id and values.
 */
public class AlravanTrackConstants
{
    static final int SESSION_START = 1;

    public static void ztCount(int counterId, int value)
    {
        EventTracker.getInstance().trackEvent("zt:" + counterId + ":" + value);
    }

    public static void ztCount(int counterId, String kingdom, String phylum, String className, String family, String genus, String species, int value)
    {
        // Seven fields sit between the id and the value; a null argument is concatenated as
        // "null".
        EventTracker.getInstance().trackEvent("zt:" + counterId + ":" + kingdom + ":" + phylum + ":" + className + ":" + family + ":" + genus + ":" + species + ":" + value);
    }

    /** A large or extra large screen counts as a tablet. */
    public static boolean isTablet()
    {
        // The size bits are masked out of screenLayout, and LARGE and XLARGE are the values above
        // NORMAL, so >= LARGE covers both.
        int size = ToonApplication.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void sessionStartZTrack()
    {
        ztCount(SESSION_START, 1);
    }
}
