/*
 * Checks the map activity's handling of SDK calls: ads shown through StartAppAd and UnityAds,
 * whose shown counters the tests read, and a purchase dialog that onShowVideo with a point number
 * opens after a delay. setUp builds and resumes a new map for each test, and callAll fires every
 * SDK entry point once. complete() reaches the activity's private BillingProcessor field bp by
 * reflection to finish a purchase. Calls are expected to take effect only while a map or level
 * activity is resumed and attached.
 */
package com.zenbenia.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.obralin.toonrunner.StubReset;
import biz.obralin.toonrunner.ToonInGameJNI;

import com.alravan.engine.SDK;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.gallavex.rabbit.runner.looneytunedash.R;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyEpisodeActivityTest {
    private ActivityController<MyEpisodeActivity> map;

    @Before
    public void setUp() {
        StubReset.reset();
        map = Robolectric.buildActivity(MyEpisodeActivity.class).setup();
    }

    /** Interstitials and videos shown so far. */
    private static void assertShown(int inter, int video) {
        assertEquals(inter, StartAppAd.shown);
        assertEquals(video, UnityAds.shown);
    }

    private static void callAll() {
        SDK.onGamePause();
        SDK.onShowInteristitial();
        SDK.onShowVideo();
        SDK.onShowVideo(110);
    }

    /** The purchase dialog's views: image, text, Buy, Exit; null while it does not show. */
    private static ViewGroup dialogAfterDelay() {
        // Advances the looper clock 500 ms so the delayed dialog can appear. It returns the first
        // content child, whose children are image, text, Buy and Exit in that order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing()
                ? (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) : null;
    }

    private void complete(String productId) throws Exception {
        // bp is private, so it is read through reflection with access forced open.
        Field f = MyEpisodeActivity.class.getDeclaredField("bp");
        f.setAccessible(true);
        ((BillingProcessor) f.get(map.get())).completePurchase(productId);
    }

    @Test
    public void sdkCallsReachTheResumedMapOrLevelOnly() {
        assertTrue(UnityAds.initialized && StartAppAd.initialized);
        callAll();
        // One callAll gives 2 interstitials and 1 video, and onShowVideo(110) adds the delayed
        // dialog.
        assertShown(2, 1);
        assertNotNull(dialogAfterDelay());
        ShadowDialog.getLatestDialog().dismiss();

        // While the map is paused, released or given a null activity, none of the calls count and
        // no dialog appears.
        map.pause();
        callAll();
        SDK.init(map.get());
        SDK.release();
        callAll();
        SDK.init(map.get());
        SDK.init(null);
        callAll();
        assertShown(2, 1);
        assertNull(dialogAfterDelay());

        // Gives the level one task before it is built.
        ToonInGameJNI.taskTypes = new String[] {"CollectCoins"};
        ToonInGameJNI.taskRequired = new int[] {10};
        ActivityController<MyGamePlayActivity> level = Robolectric.buildActivity(MyGamePlayActivity.class).setup();
        // The level's pause button pauses the engine. SDK calls reach the level while it is
        // resumed (counts rise to 4 and 2), and stop counting once it is paused.
        level.get().findViewById(R.id.toon_in_game_pause_button).performClick();
        assertTrue(ToonInGameJNI.paused);
        SDK.onShowInteristitial();
        SDK.onShowVideo();
        assertShown(4, 2);
        level.pause();
        callAll();
        assertShown(4, 2);
    }

    @Test
    public void adsRotateByCallCountAndVideosNeedReadiness() {
        // Expected counts after each onGamePause: interstitials on calls 1, 2, 4 and 5, and videos
        // on calls 3 and 6, so every third call shows a video instead.
        int[] inter = {1, 2, 2, 3, 4, 4}, video = {0, 0, 1, 1, 1, 2};
        for (int i = 0; i < 6; i++) {
            SDK.onGamePause();
            assertShown(inter[i], video[i]);
        }
        // With UnityAds not initialized, the video is skipped and no interstitial replaces it, so
        // the counts stay 4 and 2.
        UnityAds.initialized = false;
        SDK.onShowVideo();
        assertShown(4, 2);
    }

    @Test
    public void level10GateShowsUntilBoughtAndBuyFailsUnpaid() throws Exception {
        SDK.onShowVideo(110);
        // Nothing yet: the dialog appears only after the looper clock advances.
        assertNull(ShadowDialog.getLatestDialog());
        ViewGroup dialog = dialogAfterDelay();
        assertEquals("Buy to continue playing", ((TextView) dialog.getChildAt(1)).getText().toString());
        // Buy without a completed purchase shows the "Buy Error" toast, and the dialog is still
        // there afterwards.
        dialog.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy Error", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialogAfterDelay());

        // Completing product.level10 closes the dialog, and a later call with 110 shows none.
        complete("product.level10");
        assertNull(dialogAfterDelay());
        SDK.onShowVideo(110);
        assertNull(dialogAfterDelay());
        assertFalse(map.get().isFinishing());
    }

    @Test
    public void otherPointsOfferTheFullMapAndExitFinishes() throws Exception {
        SDK.onShowVideo(16);
        ViewGroup dialog = dialogAfterDelay();
        // The expected text keeps its trailing space.
        assertEquals("Buy full map now! ", ((TextView) dialog.getChildAt(1)).getText().toString());
        dialog.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy Error", ShadowToast.getTextOfLatestToast());
        // Exit finishes the map activity.
        dialog.getChildAt(3).performClick();
        assertTrue(map.get().isFinishing());

        // product.level16 belongs to point 16; once it is bought, no dialog follows.
        complete("product.level16");
        SDK.onShowVideo(16);
        assertNull(dialogAfterDelay());
    }
}
