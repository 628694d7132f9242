/*
 * Holds the process-wide application context and offers static helpers that need onCreate to have
 * run. They cover native library loading with a one-shot reload from the APK folder, a root check,
 * the real display size and a preference-backed count of lives granted after crashes. Every helper
 * that reads preferences or resources goes through sContext, so calling one before onCreate fails.
 * enableReloadingOfToonRunnerLibFromAPK sets the reload flag, and the next loadNativeLibraries
 * call consumes it.
 */
package biz.obralin.toonrunner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.WindowManager;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.managers.MeldelixCrashManager;

import java.io.File;

/**
 * The application: holds the app context, loads the engine's native library and keeps the
 * crash-life policy's counter.
 */
public class ToonApplication extends Application
{
    static final String LIB_NAME = "toonrunner";
    static final String RELOAD_LIB_KEY = "reload_lib_from_apk";
    static final String LIVES_GRANTED_ON_CRASH_KEY = "lives_granted_on_crash";

    private static Context sContext;
    /**
     * Written by the loading task on a background thread and read elsewhere, hence volatile.
     */
    public static volatile boolean sNativeLibrariesLoaded = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        sContext = getApplicationContext();
        // The crash handler is installed before anything else in the app's start-up can fail.
        MeldelixCrashManager.init(sContext);
    }

    public static Context getAppContext()
    {
        return sContext;
    }

    private static SharedPreferences prefs()
    {
        // Looks the file up again on every call; its name comes from a string resource that
        // AlravanSharedPreferences uses too.
        return sContext.getSharedPreferences(sContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Loads the engine library; after a link error marked a reload, it is loaded from the APK's own
     * library folder. Returns whether it loaded.
     */
    public static boolean loadNativeLibraries()
    {
        try
        {
            if (prefs().getBoolean(RELOAD_LIB_KEY, false))
            {
                // The flag is cleared before loading, so a failing explicit load isn't retried on
                // every start; commit writes synchronously.
                prefs().edit().remove(RELOAD_LIB_KEY).commit();
                // Loads by full path, e.g. nativeLibraryDir + "/libtoonrunner.so", instead of
                // going through the loader's name lookup.
                System.load(sContext.getApplicationInfo().nativeLibraryDir + "/lib" + LIB_NAME + ".so");
            }
            else
            {
                System.loadLibrary(LIB_NAME);
            }
            return true;
        }
        catch (UnsatisfiedLinkError e)
        {
            // Only link errors are caught: the failure is logged and reported as false rather than
            // thrown.
            MeldelixCrashManager.logHandledException(e);
            return false;
        }
    }

    public static void enableReloadingOfToonRunnerLibFromAPK()
    {
        prefs().edit().putBoolean(RELOAD_LIB_KEY, true).commit();
    }

    public static native void updateAndroidActivityContext(Activity activity);

    public static native void resumeHeartbeat();

    /** Whether an su binary is present. */
    public static boolean isRooted()
    {
        // Returns true at the first path that exists and false when none of the three do.
        for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su" })
        {
            if (new File(path).exists())
            {
                return true;
            }
        }
        return false;
    }

    public static Point getDisplaySize()
    {
        Point size = new Point();
        ((WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** Whether the lives granted for crashes are still below the limit in the settings. */
    public static boolean shouldGrantLifeOnCrash()
    {
        // With a limit of 3, stored counts 0, 1 and 2 allow a life and 3 does not; a missing key
        // counts as 0.
        return prefs().getInt(LIVES_GRANTED_ON_CRASH_KEY, 0) < sContext.getResources().getInteger(R.integer.max_lives_granted_on_crash);
    }

    public static void incrementLivesGrantedOnCrash()
    {
        // A missing key reads as 0, so the first call stores 1.
        prefs().edit().putInt(LIVES_GRANTED_ON_CRASH_KEY, prefs().getInt(LIVES_GRANTED_ON_CRASH_KEY, 0) + 1).commit();
    }

    public static void resetGrantLifeOnCrash()
    {
        prefs().edit().putInt(LIVES_GRANTED_ON_CRASH_KEY, 0).commit();
    }
}
