/*
 * Shows a loading bar while the native game engine starts up, then hands off to the map screen.
 * onCreate builds the animated bar and either marks it full, if the engine has already finished,
 * or starts a background native init task. A NativeLibrariesLoadedEvent then links this activity
 * to the engine, records device and session tracking, hands the engine asset paths and experiment
 * data, and starts post-init work. InitializationCompleteEvent, onStart and onResume can each call
 * startMapActivity, and a shared flag lets only the first call go on. The repeated
 * UnsatisfiedLinkError handlers log the error, call enableReloadingOfToonRunnerLibFromAPK, then
 * kill the process and exit.
 */
package com.meldelix.alravan;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import biz.obralin.ethanolaudio.ESPAndroidAudioManager;
import biz.obralin.toonrunner.ToonApplication;
import biz.obralin.toonrunner.ToonInGameJNI;

import com.analytics.EventTracker;
import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.meldelix.alravan.events.InitializationCompleteEvent;
import com.meldelix.alravan.events.NativeLibrariesLoadedEvent;
import com.meldelix.alravan.managers.AlravanConfigManager;
import com.meldelix.alravan.managers.AlravanNotificationManager;
import com.meldelix.alravan.managers.AlravanSharedPreferences;
import com.meldelix.alravan.managers.MobileAppTrackerManager;
import com.meldelix.alravan.managers.SocialNetworkManager;
import com.meldelix.alravan.managers.MeldelixCrashManager;

import de.greenrobot.event.EventBus;

import java.io.InputStream;

public class SplashScreenActivity extends AlravanBaseActivity
{
    static final String TAG = SplashScreenActivity.class.getSimpleName();
    private static final int ICON_FRAME_DURATION = 200;
    private static final int[] ICON_FRAMES = {
        R.drawable.bar_bugs_01,
        R.drawable.bar_bugs_02,
        R.drawable.bar_bugs_03,
        R.drawable.bar_bugs_04,
    };

    Intent mDestinationIntent = null;
    FrameLayout mStatusBarLayout;
    private ImageView mBackground;
    private ImageView mStatusBar;
    ImageView mStatusBarIcon;
    private boolean mAnimateIcon;
    private boolean mStartPending;
    /**
     * Set by the first startMapActivity call and never cleared, so every later call on this
     * instance returns at the guard. This includes calls made after a forced-upgrade early return.
     */
    private boolean mStartingMapActivity;
    /**
     * Set by startMapActivity when the engine requires an upgrade. onResume reads it to post the
     * alert again each time the screen resumes.
     */
    private boolean mShouldForceUpgrade;
    private int mCurrentIconFrame = 0;
    /**
     * Frame animation behind the bar icon. It starts when the window gains focus and stops in
     * onStop and when the map launch begins.
     */
    private AnimationDrawable mBugsBarAnimation;
    /**
     * Display width in pixels, read in onCreate and copied into the bar's layout width.
     */
    int mScreenWidth;

    final String mFallbackPlayStoreUrl = "http://play.google.com/store/apps/details?id=";
    private final String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_ID";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // ignore back key from Splash screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);


        // Find the background image.
        mBackground = (ImageView) findViewById(R.id.splash_screen_background);

        // Find the bar image, and make it as wide as the screen.
        mStatusBarLayout = (FrameLayout) findViewById(R.id.splash_screen_bar_layout);
        mStatusBar = (ImageView) findViewById(R.id.splash_screen_bar);
        // The width comes from the default display's metrics. A 1080-pixel-wide screen, for
        // example, gives the bar an explicit width of 1080, whatever width the layout itself
        // declares.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        ViewGroup.LayoutParams lp = mStatusBar.getLayoutParams();
        lp.width = mScreenWidth;
        mStatusBar.setLayoutParams(lp);

        mStatusBarIcon = (ImageView) findViewById(R.id.splash_screen_bar_icon);
        // The background is cast to AnimationDrawable, so this drawable must inflate to a frame
        // animation or the cast throws.
        mStatusBarIcon.setBackgroundResource(R.drawable.bar_bugs);
        mBugsBarAnimation = (AnimationDrawable) mStatusBarIcon.getBackground();
        mShouldForceUpgrade = false;

        // Set initialization to zero percent
        updateStatusBarPercent(0.0f);
        
        // Audio and connection managers get the application context and are set up before any
        // native check, so they are ready even while the engine is still loading.
        ESPAndroidAudioManager.init(ToonApplication.getAppContext());
        ConnectionManager.INSTANCE.init(ToonApplication.getAppContext());
        
        // Pairs with the unregister call in onDestroy. From here on the onEventMainThread handlers
        // below receive library-load and init-complete events.
        EventBus.getDefault().register(this);
        Log.i(TAG, "Splash screen onCreate.");
        

        try
        {
            // The order of the test matters. isInitializationComplete is native, and the && means
            // it is called only once the libraries are flagged as loaded.
            if (ToonApplication.sNativeLibrariesLoaded && AlravanJNI.isInitializationComplete())
            {
                // Make it clear that we are finished.
                updateStatusBarPercent(100.0f);
                MeldelixCrashManager.leaveBreadcrumb("Splash onCreate with Initialization Complete");
            }
            else
            {
               MeldelixCrashManager.leaveBreadcrumb("Splash onCreate with Initialization Incomplete");

               // Otherwise native startup is handed to a task, and this activity waits for the
               // events handled below rather than polling.
               new NativeInitTask().execute();
            }

        }
        catch (UnsatisfiedLinkError e)
        {
            // UnsatisfiedLinkError is thrown when a native method has no linked implementation.
            // The handler reports it to the crash manager, flags the library for reloading from
            // the APK, and ends the process so no half-started engine keeps running.
            MeldelixCrashManager.logHandledException(e);
            ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(3);
        }

    }
	
    /**
     * Posts through runOnUiThread, so it can be called from startMapActivity on any thread.
     * onResume calls it too, so the alert can be posted more than once.
     */
    private void displayForceUpgradeAlert()
    {
        // Force the upgrade dialog to run on the main thread
        runOnUiThread(new ForceUpgradeAlertRunnable(this));
    }

    /**
     * Handles launch from a local notification. The "userData" extra holds JSON whose "id" goes
     * first to the engine, then to the notification manager. A missing intent, bundle or empty
     * string is ignored, and a JSON parse error is only logged.
     */
    private void handleIntent()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                String data = bundle.getString("userData");
                // TextUtils.isEmpty treats a missing and an empty value alike, so a normal launch
                // without notification data skips parsing.
                if (!TextUtils.isEmpty(data))
                {
                    try
                    {
                        JsonParser parser = new JsonParser();
                        // For example, userData {"id":7} gives localNotificationId 7. The engine
                        // is told first, then the Java notification manager, both with the same
                        // id.
                        int localNotificationId = ((JsonObject) parser.parse(data)).get("id").getAsInt();
                        try {
                            AlravanJNI.handleLocalNotificationClick(localNotificationId);
                        }
                        catch (UnsatisfiedLinkError e)
                        {
                            MeldelixCrashManager.logHandledException(e);
                            ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(3);
                        }
                        AlravanNotificationManager.handleLocalNotification(localNotificationId);
                    }
                    catch (JsonParseException e)
                    {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Works from any Context and adjusts two session counters in the shared preference file. Both
     * counters default to 0 when absent, so the first run stores -1 and 1.
     */
    static void incrementSessions(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Count down the sessions until the friends screen is shown
        int sessionsUntilShow = sharedPref.getInt(context.getString(R.string.alravan_friends_sessions_until_show), 0) - 1;
        editor.putInt(context.getString(R.string.alravan_friends_sessions_until_show), sessionsUntilShow);
        editor.commit();

        // Count up the sessions since the last time it was shown
        int sessionsSinceLastShown = sharedPref.getInt(context.getString(R.string.mfs_sessions_since_last_shown), 0) + 1;
        // The same editor is reused, so this second commit writes both keys, including the value
        // committed just above.
        editor.putInt(context.getString(R.string.mfs_sessions_since_last_shown), sessionsSinceLastShown);
        editor.commit();
    }

    /**
     * Passes the OS version, app version and country to the engine for the force upgrade check.
     */
    static void initializeForceUpgradeParams()
    {
        String osVersion = Build.VERSION.RELEASE;
        try
        {
            AlravanJNI.setClientOSVersion(osVersion);
        }
        catch (UnsatisfiedLinkError e)
        {
            MeldelixCrashManager.logHandledException(e);
            ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(3);
        }

        // A failed package lookup only leaves the app version unsent; the OS version and country
        // are still passed on.
        PackageManager packageManager = ToonApplication.getAppContext().getPackageManager();
        String packageName = ToonApplication.getAppContext().getPackageName();
        PackageInfo packageInfo;
        try
        {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            packageInfo = null;
        }
        if (packageInfo != null)
        {
            try
            {
                AlravanJNI.setUserAppVersion(packageInfo.versionName);
            }
            catch (UnsatisfiedLinkError e)
            {
                MeldelixCrashManager.logHandledException(e);
                ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(3);
            }
        }

        // Taken from the current configuration's locale, so a locale such as en_US gives US.
        String country = ToonApplication.getAppContext().getResources().getConfiguration().locale.getCountry();
        try
        {
            AlravanJNI.setUserCountry(country);
        }
        catch (UnsatisfiedLinkError e)
        {
            MeldelixCrashManager.logHandledException(e);
            ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(3);
        }
    }

    /**
     * Native method that returns the engine's current progress, which goes straight to the bar.
     * The calls in this class use 0 for the start and 100 for done.
     */
    public native float getInitializationProgress();

    @Override
    protected String getTag()
    {
        return TAG;
    }

    /**
     * Updates the loading bar with the engine's initialization progress.
     */
    public void initializationProgressCallback()
    {
        // updateStatusBarPercent posts to the UI thread, so this can be called from a non-UI
        // thread.
        updateStatusBarPercent(getInitializationProgress());
    }

    public void loadExperiments()
    {
        try
        {
            AssetManager assetMgr = this.getAssets();
            // The asset is read whole: the buffer is sized from available(), filled by a single
            // read, then decoded with the platform default charset.
            InputStream inStream = assetMgr.open("experiments.json");
            byte[] buffer = new byte[inStream.available()];
            inStream.read(buffer);
            inStream.close();
            String experimentData = new String(buffer);
            try
            {
                // The raw JSON text goes to the engine as one string; it is not parsed on the Java
                // side.
                ToonInGameJNI.setExperimentLocalData(experimentData);
            }
            catch (UnsatisfiedLinkError e)
            {
                MeldelixCrashManager.logHandledException(e);
                ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(3);
            }

            Log.v(TAG, "ExperimentsLoading: " + experimentData);
        }

        catch (Exception e)
        {
            // A missing experiments.json or any other exception is logged and reported but not
            // rethrown, so startup continues without local experiment data.
            Log.e(TAG, e.toString());
            MeldelixCrashManager.logHandledException(e);
        }
    }

    /**
     * Passes the saved Google Play connection state to the engine.
     */
    public static void setGooglePlayConnectionStatus()
    {
        Context context = ToonApplication.getAppContext();
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String googlePlayWasConnectedKey = context.getString(R.string.google_play_was_connected_key);

        // If the saved preference is present, get the integer and convert it.
        if (sharedPref.contains(googlePlayWasConnectedKey))
        {
            // Only a stored 1 counts as connected. A stored 0 or any other number passes false,
            // just as a missing key does.
            int googlePlayWasConnected = sharedPref.getInt(googlePlayWasConnectedKey, 0);
            // Compare and set it in the engine.
            if (googlePlayWasConnected == 1)
            {
                AlravanJNI.setGooglePlayWasConnected(true);
            }
            else
            {
                AlravanJNI.setGooglePlayWasConnected(false);
            }
        }
        else
        {
            // No saved preference: set that it was not yet connected.
            AlravanJNI.setGooglePlayWasConnected(false);
        }
    }

    /**
     * Registers the initialization progress callback with the engine.
     */
    public native void registerInitializationProgressCallback();

    public native void releaseSplashScreenActivityReference();

    @Override
    protected void onResume()
    {
    	
        super.onResume();
        // The alert comes back each time the screen resumes while an upgrade is pending.
        if (mShouldForceUpgrade)
        {
            displayForceUpgradeAlert();
        }
        if (ToonApplication.sNativeLibrariesLoaded)
        {
            try
            {
                // Together with onStart this can call startMapActivity twice in a row, but its
                // guard lets only the first call launch the map.
                if (AlravanJNI.isInitializationComplete())
                {
                    // Make it clear that we are finished.
                    MeldelixCrashManager.leaveBreadcrumb("SplashScreen onStart with Initialization Complete");
                    updateStatusBarPercent(100.0f);
                    startMapActivity();
                }
            }
            catch (UnsatisfiedLinkError e)
            {
                MeldelixCrashManager.logHandledException(e);
                ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(3);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        boolean initializationComplete = false;
        if (ToonApplication.sNativeLibrariesLoaded)
        {
            try
            {
                // Hands this activity to the engine before asking whether initialization is done.
                // Both native calls sit inside the link-error handler, and the result is read only
                // after they succeed.
                ToonApplication.updateAndroidActivityContext(this);

                initializationComplete = AlravanJNI.isInitializationComplete();
            }
            catch (UnsatisfiedLinkError e)
            {
                MeldelixCrashManager.logHandledException(e);
                ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(3);
            }
            if (initializationComplete)
            {
                startMapActivity();
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Stops frame cycling while the screen is hidden. onWindowFocusChanged starts it again
        // when focus returns.
        mBugsBarAnimation.stop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            // Started here rather than in onCreate because an AnimationDrawable started before its
            // window has focus may not animate.
            mBugsBarAnimation.start();
            mAnimateIcon = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean shouldPlayBackgroundMusic()
    {
        return false;
    }
    
    @Override
    protected void onDestroy() {
    	// Pairs with register in onCreate. Without it the bus would keep a reference to this
    	// destroyed activity and keep delivering events to it.
    	EventBus.getDefault().unregister(this);
    	super.onDestroy();
    }
    
    
    /**
     * EventBus runs handlers named onEventMainThread on the main thread, so the launch sequence
     * starts on the UI thread here.
     */
    public void onEventMainThread(InitializationCompleteEvent event)
    {
        startMapActivity();
    }
    
    public void onEventMainThread(NativeLibrariesLoadedEvent event)
    {
        MeldelixCrashManager.leaveBreadcrumb("NativeLibrariesLoadedEvent: " + (event.successful ? "true" : "false"));
        // Only continue if the native libraries loaded okay
        if (event.successful)
        {
            try
            {
                // Access to ToonApplication is ok now; register the activity
                ToonApplication.updateAndroidActivityContext(this);
                ToonApplication.resumeHeartbeat();
            }
            catch (UnsatisfiedLinkError e)
            {
                MeldelixCrashManager.logHandledException(e);
                ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(3);
            }

            ApplicationInfo appinfo = getApplicationInfo();
            // The root result and install location are both reported to tracking and left as crash
            // breadcrumbs.
            boolean rooted = ToonApplication.isRooted();

            // Any sourceDir outside /data/ counts as external storage. A path under /mnt/asec, for
            // example, gives true.
            boolean installedOnSDCard = !appinfo.sourceDir.startsWith("/data/");

            // Each ztCount sends a fixed counter key with a value: 1 or 0 for the two flags, and
            // whole megabytes for memory below.
            AlravanTrackConstants.ztCount(183, rooted ? 1 : 0);
            AlravanTrackConstants.ztCount(184, installedOnSDCard ? 1 : 0);

            if (rooted)
            {
                MeldelixCrashManager.leaveBreadcrumb("Possibly rooted");
            }

            if (appinfo.sourceDir.startsWith("/data/"))
            {
                MeldelixCrashManager.leaveBreadcrumb("Installed on internal storage");
            }
            else
            {
                MeldelixCrashManager.leaveBreadcrumb("Installed on SD card");
            }

            // MemoryInfo.totalMem exists only from API 16, hence the version check. Older devices
            // send no memory count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                ActivityManager activityManager = (ActivityManager) ToonApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memInfo);
                // Bytes become whole megabytes by integer division; 2147483648 bytes gives 2048.
                AlravanTrackConstants.ztCount(185, (int) (memInfo.totalMem / (1024L * 1024L)));
            }
            
            // The stored player id is set on the tracker before the open event, so that event
            // carries it.
            String pid = SocialNetworkManager.getPidFromSharedPreferences();
            MobileAppTrackerManager.initialize(this.getApplicationContext());
            MobileAppTrackerManager.setReferralSources(this);
            
            EventTracker tracker = EventTracker.getInstance();
            tracker.setUserId(pid);
            tracker.trackEvent("open");
            
            try
            {
                // Read the Facebook app id from the manifest meta data; the value is not used.
                ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                info.metaData.getString("com.facebook.sdk.ApplicationId");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(TAG, e.toString());
                MeldelixCrashManager.logHandledException(e);
            }

            try
            {
                // The client id is chosen from the tablet flag, read back from the engine and
                // stored through ClientIdUtil, so the Java and native sides hold the same value.
                AlravanJNI.setClientIdByBool(AlravanTrackConstants.isTablet());
                ClientIdUtil.setClientId(SplashScreenActivity.this, AlravanJNI.getClientId());
                AlravanJNI.setAppLoadStartTime();
                ToonInGameJNI.setAssetManager(getAssets());
                ToonInGameJNI.setAppDataPath(getFilesDir().getAbsolutePath());
                // The two parts are joined by plain string concatenation, with no separator
                // inserted between the files directory and the patcher location.
                ToonInGameJNI.setDynamicContentPath(getFilesDir().getAbsolutePath() + AlravanConfigManager.getPatcherClientAssetLocation());
                // Runs only after the asset manager and both paths have been handed to the engine.
                ToonInGameJNI.AssetVersionManagerInit();

                // Load experiments
                loadExperiments();

                AlravanTrackConstants.sessionStartZTrack();

            }
            catch (UnsatisfiedLinkError e)
            {
                MeldelixCrashManager.logHandledException(e);
                ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(3);
            }

            // Registered after the engine has its paths and experiment data, and just before the
            // post-init task is started.
            registerInitializationProgressCallback();
            
            new PostInitTask().execute();
        }
    }
    
    public void showCoppaDialogFragment()
    {
        // Records a login event for the stored player id, then posts the dialog to the UI thread
        // so this can be called from any thread.
        EventTracker tracker = EventTracker.getInstance();
        String pid = SocialNetworkManager.getPidFromSharedPreferences();
        tracker.setUserId(pid);
        tracker.trackEvent("login");
        runOnUiThread(new CoppaDialogRunnable(this));
    }

    /**
     * mStartingMapActivity is checked and set under the class lock, so concurrent callers such as
     * the init event and onStart cannot both pass, and only the first goes on. After that the
     * method may stop for a forced upgrade, grants a heart if the last load crashed, handles a
     * notification launch, applies saved volumes and the holiday flag, then posts the map launch.
     */
    @SuppressLint("NewApi")
    public void startMapActivity()
    {
        MeldelixCrashManager.leaveBreadcrumb("SplashScreen startMapActivity");
        synchronized (SplashScreenActivity.class)
        {
            if (mStartingMapActivity)
            {
                return; // Only start the map activity once
            }
            mStartingMapActivity = true;
        }

        try
        {
            // A forced upgrade ends the launch here while the started flag stays set, so this
            // instance never reaches the map and onResume keeps posting the alert.
            if (AlravanJNI.shouldForceUpgrade())
            {
                mShouldForceUpgrade = true;
                displayForceUpgradeAlert();
                return;
            }

            // A heart is granted only when both the crash check and the application's grant check
            // pass, and the granted count is raised after the grant.
            if (MeldelixCrashManager.didCrashOnLastLoad() && ToonApplication.shouldGrantLifeOnCrash())
            {
                Log.v(TAG, "in startMapActivity: didCrash, granting one life");
                ToonInGameJNI.grantHeartOnLevelComplete();
                ToonApplication.incrementLivesGrantedOnCrash();
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            MeldelixCrashManager.logHandledException(e);
            ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(3);
        }

        // The notification is handled before the isFinishing check, so it is processed even when
        // the map launch is then skipped.
        handleIntent();

        // A finishing activity skips the launch but keeps mStartingMapActivity set, so no later
        // call on it tries again.
        if (!isFinishing())
        {
            // Stop the loading bar animation.
            mAnimateIcon = false;
            mBugsBarAnimation.stop();

            Context context = ToonApplication.getAppContext();
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

            // Load the BGM volume setting
            String bgmVolumeKey = context.getString(R.string.bgm_volume_key);
            // Volumes are sent only when a value has been saved. Because of the contains check,
            // the 1.0f defaults are never used.
            if(sharedPref.contains(bgmVolumeKey))
            {
                float bgmVolume = sharedPref.getFloat(bgmVolumeKey, 1.0f);
                try
                {
                    AlravanJNI.setBGMVol(bgmVolume);
                }
                catch (UnsatisfiedLinkError e)
                {
                    MeldelixCrashManager.logHandledException(e);
                    ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(3);
                }
            }

            // Load the SFX volume setting
            String sfxVolumeKey = context.getString(R.string.sfx_volume_key);
            if(sharedPref.contains(sfxVolumeKey))
            {
                float sfxVolume = sharedPref.getFloat(sfxVolumeKey, 1.0f);
                try
                {
                    AlravanJNI.setSFXVol(sfxVolume);
                }
                catch (UnsatisfiedLinkError e)
                {
                    MeldelixCrashManager.logHandledException(e);
                    ToonApplication.enableReloadingOfToonRunnerLibFromAPK();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(3);
                }
            }
            
        	// An experiment value of 2 or more turns the holiday splash on and anything lower
        	// turns it off, so the preference is rewritten on every launch.
        	if (AlravanExperiments.getExperiment("lt_christmas_2015")>=2) {
        		AlravanSharedPreferences.setHolidaySplash(true);
        	} else {
        		AlravanSharedPreferences.setHolidaySplash(false);
        	}
        	// runOnUiThread runs the launcher at once when already on the UI thread, and otherwise
        	// queues it.
        	runOnUiThread(new MapActivityLauncher(this));
        }
        else
        {
            Log.w(TAG, "Prevented showing map activity due to backgrounded app");
        }
    }

    public void updateStatusBarPercent(float percent)
    {
        // Every bar update goes through runOnUiThread, so callers on native or task threads never
        // touch views directly.
        runOnUiThread(new StatusBarPercentUpdater(this, percent));
    }

}
