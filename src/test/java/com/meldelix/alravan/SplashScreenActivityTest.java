package com.meldelix.alravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import biz.obralin.toonrunner.StubReset;
import biz.obralin.toonrunner.ToonInGameJNI;

import com.gallavex.rabbit.runner.looneytunedash.MainActivity;
import com.zenbenia.ui.MyEpisodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Before
    public void setUp() {
        StubReset.reset();
    }

    /** Runs the splash's tasks and the main looper until the splash starts another screen. */
    static Intent runUntilStarted(MainActivity splash) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(10);
        }
        return next;
    }

    @Test
    public void startUpLoadsTheEngineAndStartsTheMapOnce() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = runUntilStarted(splash);

        assertNotNull(next);
        assertEquals(MyEpisodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(AlravanJNI.isInitializationComplete());
        assertEquals(100.0f, AlravanJNI.initializationProgress, 0.0f);
        assertNotNull(ToonInGameJNI.assetManager);
        assertTrue(ToonInGameJNI.dynamicContentPath.endsWith("/patched"));
        assertEquals(1, ToonInGameJNI.getExperimentVariant("lt_christmas_2015"));
        // onStart, onResume and the event all reach startMapActivity: the map starts once.
        splash.onStart();
        splash.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
