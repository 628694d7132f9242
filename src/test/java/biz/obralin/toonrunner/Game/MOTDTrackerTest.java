/*
 * Checks MOTDTracker against static fields of ToonInGameJNI. Seconds left drive the expiry text,
 * cooldown seconds drive a stored end time in shared preferences, and a refresh must post exactly
 * one MOTDRefreshed event. The test object registers itself on the default EventBus to count that
 * event. StubReset runs before each test so values and bus subscribers from earlier tests do not
 * leak in.
 */
package biz.obralin.toonrunner.Game;

import static org.junit.Assert.*;

import android.content.Context;

import biz.obralin.toonrunner.StubReset;
import biz.obralin.toonrunner.ToonApplication;
import biz.obralin.toonrunner.ToonInGameJNI;

import com.meldelix.alravan.events.MOTDRefreshed;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MOTDTrackerTest {
    private int refreshed;

    /**
     * EventBus finds this handler by its name and parameter type and calls it for each
     * MOTDRefreshed posted while this object is registered.
     */
    public void onEvent(MOTDRefreshed e) {
        refreshed++;
    }

    @Before
    public void setUp() {
        StubReset.reset();
    }

    private static String expires(long secondsLeft) {
        ToonInGameJNI.motdSecondsLeft = secondsLeft;
        return MOTDTracker.getMotdExpiresDateStr();
    }

    @Test
    public void expiryTextUsesTheLargestUnits() {
        // 90061 is 86400 + 3600 + 60 + 1, yet the expected text stops at minutes. The 45 case
        // shows that seconds appear only when no larger unit is left, and zero gives an empty
        // string.
        assertEquals("1 days 1 hours 1 minutes", expires(90061));
        assertEquals("2 days 5 minutes", expires(2 * 86400 + 300));
        assertEquals("1 hours", expires(3600));
        assertEquals("45 seconds", expires(45));
        assertEquals("", expires(0));
    }

    @Test
    public void cooldownLastsTheEngineSecondsFromNow() {
        assertFalse(MOTDTracker.isMotdInCooldown());
        ToonInGameJNI.motdCooldownSeconds = 600;
        long now = System.currentTimeMillis() / 1000;
        MOTDTracker.storeMotdCooldownTime();
        long stored = ToonApplication.getAppContext()
                .getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getLong("motd_cooldown_time_key", 0);
        // One second of slack allows for the clock turning over between reading now and the store
        // call, which adds the 600 cooldown seconds.
        assertTrue(stored >= now + 600 && stored <= now + 601);
        assertTrue(MOTDTracker.isMotdInCooldown());

        ToonInGameJNI.motdCooldownSeconds = 0;
        MOTDTracker.storeMotdCooldownTime();
        // A cooldown of 0 stores an end time of now, which already counts as outside the cooldown.
        assertFalse(MOTDTracker.isMotdInCooldown());
    }

    @Test
    public void refreshPostsTheEvent() {
        EventBus.getDefault().register(this);
        MOTDTracker.MOTDRefreshed();
        EventBus.getDefault().unregister(this);
        assertEquals(1, refreshed);
    }
}
