/*
 * Keeps crash state across runs: init reads and clears the last run's crashed flag, then installs
 * a default uncaught-exception handler. That handler sets the flag and then passes the crash to
 * whatever handler was installed before. Breadcrumbs and handled exceptions go into static
 * in-memory lists and are also logged. init must run once per process before didCrashOnLastLoad
 * means anything; ToonApplication.onCreate calls it.
 */
package com.meldelix.alravan.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Crash reporting: breadcrumbs, handled exceptions, and a crash mark that an uncaught exception
 * leaves in preferences for the next start.
 */
public class MeldelixCrashManager
{
    static final String TAG = "MeldelixCrashManager";
    static final String PREFS = "meldelix_crash";
    static final String CRASHED_KEY = "crashed";

    /**
     * These lists grow for the life of the process; nothing in this class removes entries.
     */
    public static final List<String> breadcrumbs = new ArrayList<String>();
    public static final List<Throwable> handledExceptions = new ArrayList<Throwable>();
    private static boolean sCrashedOnLastLoad;

    /** Reads and clears the last run's crash mark, then marks crashes of this run. */
    public static void init(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sCrashedOnLastLoad = prefs.getBoolean(CRASHED_KEY, false);
        // Cleared at once, so a run that ends without an uncaught exception reports no crash on
        // the next start.
        prefs.edit().remove(CRASHED_KEY).commit();

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A second init reuses the installed marker with the new preferences instead of wrapping
        // it again, which would mark twice and chain to itself.
        if (previous instanceof CrashMarker)
        {
            ((CrashMarker) previous).prefs = prefs;
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashMarker(prefs, previous));
    }

    public static boolean didCrashOnLastLoad()
    {
        return sCrashedOnLastLoad;
    }

    public static void leaveBreadcrumb(String breadcrumb)
    {
        breadcrumbs.add(breadcrumb);
        Log.v(TAG, breadcrumb);
    }

    public static void logHandledException(Throwable e)
    {
        handledExceptions.add(e);
        Log.e(TAG, e.toString());
    }

    static class CrashMarker implements Thread.UncaughtExceptionHandler
    {
        /**
         * Not final, so a later init can point an existing marker at new preferences.
         */
        SharedPreferences prefs;
        private final Thread.UncaughtExceptionHandler previous;

        CrashMarker(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous)
        {
            this.prefs = prefs;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e)
        {
            // commit rather than apply, so the flag reaches disk before the process goes down.
            prefs.edit().putBoolean(CRASHED_KEY, true).commit();
            // Passing the crash on keeps the handling that was installed before this marker.
            if (previous != null)
            {
                previous.uncaughtException(thread, e);
            }
        }
    }
}
