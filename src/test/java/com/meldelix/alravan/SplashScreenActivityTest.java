/*
 * Checks the splash screen that MainActivity provides (a SplashScreenActivity, as the assignment
 * in the first test shows): loading the engine, handing saved settings and notification data over,
 * and starting the map exactly once. Tests start the activity with or without an intent and then
 * call runUntil, which alternates main-looper idles with short sleeps so work on other threads can
 * post back. Results are read from the static fields of AlravanJNI, ToonInGameJNI, EventTracker
 * and MeldelixCrashManager. StubReset.reset() runs before each test and between sub-cases that
 * start the splash again.
 */
package com.meldelix.alravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import biz.obralin.toonrunner.StubReset;
import biz.obralin.toonrunner.ToonApplication;
import biz.obralin.toonrunner.ToonInGameJNI;

import com.analytics.EventTracker;
import com.gallavex.rabbit.runner.looneytunedash.MainActivity;
import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.managers.AlravanSharedPreferences;
import com.meldelix.alravan.managers.MeldelixCrashManager;
import com.meldelix.alravan.managers.SocialNetworkManager;
import com.zenbenia.ui.MyEpisodeActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        StubReset.reset();
        context = RuntimeEnvironment.getApplication();
        // The preferences file the splash reads, named by preference_file_key, so tests can seed
        // and inspect its values.
        prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Runs the splash's tasks and the main looper until the condition holds (or 5 s pass). */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms (about 5 s). It returns quietly on timeout, so every caller
        // asserts the outcome itself, and startUntilMap then returns null.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    Intent startUntilMap(Intent intent) throws Exception {
        final MainActivity splash = start(intent);
        final Intent[] next = new Intent[1];
        // The lambda stores each polled intent in the array, the only way to assign from inside
        // it. Robolectric's getNextStartedActivity removes the intent it returns, so the intent is
        // kept the moment it is seen.
        runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void startUpLoadsTheEngineAndStartsTheMapOnce() throws Exception {
        // Created only: before window focus the progress bar is 0 wide and its animation is not
        // running; gaining focus starts the animation.
        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity splash = created.get();
        View bar = splash.findViewById(R.id.splash_screen_bar_layout);
        assertEquals(0, bar.getLayoutParams().width);
        splash.onWindowFocusChanged(true);
        assertTrue(((AnimationDrawable) splash.findViewById(R.id.splash_screen_bar_icon).getBackground()).isRunning());
        // Destroyed so that only the activity started next takes part in the rest of the test.
        created.destroy();

        final MainActivity started = start(null);
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(started).getNextStartedActivity()) != null);

        assertEquals(MyEpisodeActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(started.isFinishing());
        assertTrue(ToonApplication.sNativeLibrariesLoaded);
        assertTrue(AlravanJNI.isInitializationComplete());
        SplashScreenActivity splashScreen = started;
        // Once loading is done, the bar spans the full screen width.
        assertEquals(splashScreen.mScreenWidth, splashScreen.mStatusBarLayout.getLayoutParams().width);
        assertNotNull(ToonInGameJNI.assetManager);
        assertEquals(context.getFilesDir().getAbsolutePath(), ToonInGameJNI.appDataPath);
        assertTrue(ToonInGameJNI.dynamicContentPath.endsWith("/patched"));
        // ToonInGameJNI.getExperimentVariant gives 0 for a name it does not hold, so a 1 shows
        // that the experiment data arrived.
        assertEquals(1, ToonInGameJNI.getExperimentVariant("lt_christmas_2015"));
        assertNotNull(AlravanJNI.getClientId());
        assertTrue(EventTracker.getInstance().events.contains("open"));
        assertTrue(EventTracker.getInstance().events.contains("zt:183:0"));
        // onStart, onResume and the event all reach startMapActivity: the map starts once.
        started.onStart();
        started.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        // null because the single start was already taken by runUntil above, and none of these
        // calls queued a second one.
        assertNull(shadowOf(started).getNextStartedActivity());
    }

    @Test
    public void failedLoadKeepsTheSplash() throws Exception {
        // A marked reload loads from the APK's library folder, where there is no library here.
        ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
        MainActivity splash = start(null);
        // Waits for the failure breadcrumb, then 200 ms more and an idle, so a late start of the
        // map would already be queued when the checks below run.
        runUntil(() -> MeldelixCrashManager.breadcrumbs.contains("NativeLibrariesLoadedEvent: false"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MeldelixCrashManager.breadcrumbs.contains("NativeLibrariesLoadedEvent: false"));
        assertFalse(AlravanJNI.isInitializationComplete());
        // No experiment data was handed over, so the map stays empty.
        assertTrue(ToonInGameJNI.experiments.isEmpty());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void notificationLaunchHandsItsIdOn() throws Exception {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 7 first, so the test can see the launch cancel it.
        notifications.notify(7, new Notification());
        // The extra is JSON whose id 7 should become lastNotificationClicked and remove
        // notification 7.
        assertNotNull(startUntilMap(new Intent().putExtra("userData", "{\"id\":7}")));
        assertEquals(7, AlravanJNI.lastNotificationClicked);
        assertNull(shadowOf(notifications).getNotification(7));

        // Not JSON: logged, and start-up goes on to the map; empty: ignored.
        StubReset.reset();
        assertNotNull(startUntilMap(new Intent().putExtra("userData", "not json")));
        StubReset.reset();
        assertNotNull(startUntilMap(new Intent().putExtra("userData", "")));
        // The expected 0 shows that the empty extra set no notification id.
        assertEquals(0, AlravanJNI.lastNotificationClicked);
    }

    @Test
    public void forcedUpgradeShowsTheAlertInsteadOfTheMap() throws Exception {
        AlravanJNI.forceUpgrade = true;
        final MainActivity splash = start(null);
        // Waits for a dialog instead of an activity; the forced upgrade is expected to leave the
        // map unstarted.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The positive button is expected to open this package's store page through an ACTION_VIEW
        // intent with a market: URI, while the dialog stays open.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        assertTrue(alert.isShowing());

        // Clearing Robolectric's record of dialogs makes the check below prove that resuming shows
        // the alert again, rather than finding the old one.
        ShadowAlertDialog.reset();
        splash.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void handOffPassesSavedSettingsOn() throws Exception {
        // Seeds bgm volume 0.25, the Google Play flag 1 and a friends countdown of 3; no sfx
        // volume is saved.
        prefs.edit().putFloat(context.getString(R.string.bgm_volume_key), 0.25f)
                .putInt(context.getString(R.string.google_play_was_connected_key), 1)
                .putInt(context.getString(R.string.alravan_friends_sessions_until_show), 3).commit();
        // setExperimentLocalData clears the experiment map and parses the JSON object, so "{}"
        // leaves it empty.
        ToonInGameJNI.setExperimentLocalData("{}");
        startUntilMap(null);

        assertEquals(0.25f, AlravanJNI.bgmVolume, 0.0f);
        // null, because sfx volume has no saved value to hand over.
        assertNull(AlravanJNI.sfxVolume);
        assertTrue(AlravanJNI.googlePlayWasConnected);
        assertEquals(Build.VERSION.RELEASE, AlravanJNI.osVersion);
        assertEquals("1.0", AlravanJNI.appVersion);
        assertEquals(context.getResources().getConfiguration().locale.getCountry(), AlravanJNI.country);
        // On this start the friends countdown drops from 3 to 2 and the sessions-since-shown
        // counter reaches 1.
        assertEquals(2, prefs.getInt(context.getString(R.string.alravan_friends_sessions_until_show), 0));
        assertEquals(1, prefs.getInt(context.getString(R.string.mfs_sessions_since_last_shown), 0));
        // The read's default is true, so false proves that the start-up wrote the flag.
        assertFalse(prefs.getBoolean(AlravanSharedPreferences.HOLIDAY_SPLASH_KEY, true));

        // Without a saved flag Google Play counts as not connected.
        prefs.edit().clear().commit();
        StubReset.reset();
        AlravanJNI.googlePlayWasConnected = true;
        // Called directly, without starting the splash, to check only the read of the saved flag.
        SplashScreenActivity.setGooglePlayConnectionStatus();
        assertFalse(AlravanJNI.googlePlayWasConnected);
    }

    @Test
    public void holidaySplashFollowsTheExperiment() {
        // Before the main looper runs, the loaded engine's data is not handed over yet: set the variant directly.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).create().get();
        ToonInGameJNI.experiments.put("lt_christmas_2015", 2);
        // Called directly on a created-only activity. Variant 2 is expected to set
        // HOLIDAY_SPLASH_KEY, and the read's default of false proves it was written.
        splash.startMapActivity();
        assertTrue(prefs.getBoolean(AlravanSharedPreferences.HOLIDAY_SPLASH_KEY, false));
    }

    @Test
    public void crashOnLastRunGrantsAHeartWhileThePolicyAllows() throws Exception {
        // Passes a RuntimeException to the default uncaught handler, as an uncaught crash would,
        // so the start below runs as a start after a crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        MeldelixCrashManager.init(context);
        // Resets the grant count so the first start may grant: hearts go from 0 to 1.
        ToonApplication.resetGrantLifeOnCrash();
        startUntilMap(null);
        assertEquals(1, ToonInGameJNI.hearts);

        // The limit in the settings is 2: the second grant reaches it and a third is refused.
        ToonApplication.incrementLivesGrantedOnCrash();
        StubReset.reset();
        startUntilMap(null);
        // 0 hearts on this start means the grant was refused.
        assertEquals(0, ToonInGameJNI.hearts);
    }

    @Test
    public void coppaDialogRecordsTheLoginAndHandsTheAnswerOn() throws Exception {
        // The PID is seeded so that showing the dialog can report it as the tracker's user id.
        prefs.edit().putString(SocialNetworkManager.PID_KEY, "p42").commit();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).create().get();
        // Called directly on a created activity, so the COPPA dialog shows without the rest of the
        // start-up.
        splash.showCoppaDialogFragment();
        assertEquals("p42", EventTracker.getInstance().userId);
        assertTrue(EventTracker.getInstance().events.contains("login"));
        // The positive answer is expected to set the COPPA state once the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AlravanJNI.getCoppaState());
    }
}
