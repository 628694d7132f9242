/*
 * Opens ShindigProgressPopup over MyEpisodeActivity and checks the event screen: score, time left,
 * prize bar and per-tier chest states, reward previews, collecting a tier, the pending-grant
 * timeout, the offline case, the event-over layout and a costume reward. The event is described
 * entirely by ToonInGameJNI shindig fields set in setUp before the map is built. Tests drive the
 * popup by clicking its views, posting EventBus events and idling the paused main looper.
 * shindigGranted is imported statically, and a static import names the field itself, so it sees
 * the new array StubReset assigns.
 */
package biz.obralin.toonrunner;

import static biz.obralin.toonrunner.ToonInGameJNI.shindigGranted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.events.EconomyFullSyncEvent;
import com.meldelix.alravan.events.ShindigGrantRewardComplete;
import com.meldelix.alravan.events.ShindigRewardGrantedEvent;
import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.Item;
import com.zenbenia.ui.MyEpisodeActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ShindigProgressPopupTest {
    /**
     * Fragment tags of this popup and of the collect popup it opens after a grant.
     */
    private static final String TAG = "fragment_shindig_progress", COLLECT = "fragment_shindig_collect_popup";
    private ActivityController<MyEpisodeActivity> controller;
    private MyEpisodeActivity map;
    private ShindigProgressPopup popup;

    /** An event of goals 10, 20, 40 with 25 collected and tier 0 already granted: tier 1 is reachable. */
    @Before
    public void setUp() {
        StubReset.reset();
        ToonInGameJNI.shindigId = "party";
        ToonInGameJNI.shindigTitle = "Party";
        ToonInGameJNI.shindigGoals = new int[]{10, 20, 40};
        ToonInGameJNI.shindigRewards = new String[]{"item.a", "item.b", "item.c"};
        ToonInGameJNI.shindigCollected = 25;
        // 2 days and 5 hours, which the time label shows as "2 days 5 hours".
        ToonInGameJNI.shindigSecondsLeft = 2 * 86400 + 5 * 3600;
        // Tier 0 (goal 10) is granted, tier 1 (goal 20) is reached by 25 but not granted, and tier
        // 2 (goal 40) is out of reach.
        shindigGranted[0] = true;
        controller = Robolectric.buildActivity(MyEpisodeActivity.class).setup();
        map = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void show() {
        popup = ShindigProgressPopup.newInstance(true);
        Popup.showPopup(popup, TAG, map);
        // idle(0) lets the fragment transaction commit and the view build before any check.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View v(int id) {
        return popup.rootView.findViewById(id);
    }

    private boolean shown(int id) {
        return v(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        v(id).performClick();
        idle(0);
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
        idle(0);
    }

    private boolean showing(String tag) {
        return Popup.isShowing(tag, map.getSupportFragmentManager());
    }

    /** The engine tells that tier's reward was granted; the player closes the collect popup. */
    private void grantedAndClosed(int tier) {
        // The reward code and tier index repeat what the engine would report for that tier.
        post(new ShindigRewardGrantedEvent(ToonInGameJNI.shindigRewards[tier], tier));
        Popup collect = (Popup) map.getSupportFragmentManager().findFragmentByTag(COLLECT);
        // Closing the collect popup is the step that moves things on: to the next tier, or to
        // closing the progress popup.
        collect.popupView.findViewById(R.id.shindig_collect_button).performClick();
        idle(0);
    }

    @Test
    public void progressShowsCountTimeBarAndTierStates() throws Exception {
        ToonInGameJNI.shindigIcon = "party";
        // A 4x4 PNG named after shindigIcon in files/patched gives the subtitle icon a file to
        // load.
        File patched = new File(map.getFilesDir(), "patched");
        patched.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(patched, "party.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        show();
        // One second lets the icon load before its drawable is checked.
        idle(1000);
        assertEquals("Party", ((TextView) v(R.id.shindig_progress_title)).getText().toString());
        assertNotNull(((ImageView) v(R.id.shindig_progress_subtitle_icon)).getDrawable());
        assertEquals("25", ((TextView) v(R.id.shindig_progress_my_score)).getText().toString());
        assertEquals("2 days 5 hours", ((TextView) v(R.id.shindig_progress_time_remaining2)).getText().toString());
        // The expected 625 is 25/40 of 1000.
        assertEquals(625, ((ProgressBar) v(R.id.shindig_progress_prize_bar)).getProgress());
        // tier 0 reached and collected, tier 1 to collect, tier 2 not reached
        assertTrue(shown(R.id.shindig_progress_prize_check1));
        assertFalse(shown(R.id.shindig_progress_prize_count1));
        assertTrue(shown(R.id.shindig_progress_chest_collect_text2));
        assertFalse(shown(R.id.shindig_progress_prize_count_box2));
        assertTrue(shown(R.id.shindig_progress_prize_count3));
        // The unreached tier shows its goal, 40.
        assertEquals("40", ((TextView) v(R.id.shindig_progress_prize_count3)).getText().toString());
        assertFalse(shown(R.id.shindig_progress_prize_check3));

        tap(R.id.shindig_progress_close_button);
        assertFalse(showing(TAG));
        // Closing partway through keeps the event id; later tests expect it to be cleared only
        // once every reward has been shown.
        assertEquals("party", ToonInGameJNI.shindigId);
    }

    @Test
    public void tierNotReachedPreviewsItsRewardsOnceTheEconomyKnowsThem() {
        show();
        // Tapping an unreached chest turns it to its back, with a loading spinner until the
        // catalog knows the tier's item.
        tap(R.id.shindig_progress_chest3);
        assertTrue(shown(R.id.shindig_progress_earn_back));
        assertTrue(shown(R.id.shindig_progress_chest_back3));
        assertTrue(shown(R.id.shindig_progress_loading_arrows));

        // The expected rows show coin.100 as its plain code and hat.gold under the name of
        // item.goldhat, the other catalog item that holds it.
        Economy.catalog.put("item.c", new Item("item.c", "Big chest", 0, Arrays.asList("coin.100", "hat.gold"), null));
        Economy.catalog.put("item.goldhat", new Item("item.goldhat", "Gold Hat", 0, Arrays.asList("hat.gold"), "{\"icon\":\"goldhat\"}"));
        // Posting the full-sync event removes the spinner and fills the preview rows.
        post(new EconomyFullSyncEvent());
        assertFalse(shown(R.id.shindig_progress_loading_arrows));
        LinearLayout rows = (LinearLayout) v(R.id.shindig_progress_earn_linearlayout);
        assertEquals(2, rows.getChildCount());
        assertEquals("coin.100", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("Gold Hat", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString());

        // Tapping the transparent backdrop turns the chest face up again.
        tap(R.id.shindig_progress_earn_transparent);
        assertFalse(shown(R.id.shindig_progress_earn_back));
        assertFalse(shown(R.id.shindig_progress_chest_back3));
    }

    @Test
    public void collectGrantsAtOnceOpensTheChestAndShowsTheCollectPopup() {
        show();
        // No idling after the click, so the grant flag must be set within the click itself.
        v(R.id.shindig_progress_chest2).performClick();
        assertTrue(shindigGranted[1]);
        // the chest bursts open; Robolectric's frames run the animations through on the next idle
        assertTrue(shown(R.id.shindig_progress_collect_burst2));
        // Child 19 of the particles parent already has an animation, so at least 20 particles are
        // started.
        assertNotNull(((ViewGroup) v(R.id.shindig_progress_collect_animation_particles_parent)).getChildAt(19).getAnimation());
        assertTrue(shown(R.id.shindig_progress_chest_collect_text2));
        // After two seconds of animation the chest shows its check and the collect text is gone.
        idle(2000);
        assertTrue(shown(R.id.shindig_progress_prize_check2));
        assertFalse(shown(R.id.shindig_progress_chest_collect_text2));

        grantedAndClosed(1);
        // With tier 2 unreached, both popups are closed once the tier 1 collect popup is shut.
        assertFalse(showing(COLLECT));
        assertFalse(showing(TAG));
    }

    @Test
    public void pendingGrantOpensTheChestOnCompleteOrClosesOnTimeout() {
        // With grantPending set, opening the chest waits for ShindigGrantRewardComplete, and a
        // loading icon shows meanwhile.
        ToonInGameJNI.grantPending = true;
        show();
        tap(R.id.shindig_progress_chest2);
        assertTrue(shindigGranted[1]);
        assertTrue(shown(R.id.shindig_reward_loading_icon));
        assertFalse(shown(R.id.shindig_progress_collect_burst2));
        // While the grant is pending, a tap on another chest opens no preview.
        tap(R.id.shindig_progress_chest3);
        assertFalse(shown(R.id.shindig_progress_earn_back));
        // Posted without idling, so the popup reacts within the post.
        EventBus.getDefault().post(new ShindigGrantRewardComplete());
        assertFalse(shown(R.id.shindig_reward_loading_icon));
        assertTrue(shown(R.id.shindig_progress_collect_burst2));
        idle(11000); // the timeout was cancelled
        assertTrue(showing(TAG));
        popup.closePopup();
        idle(0);

        // Second round: without a completion, ten seconds of waiting close the popup.
        shindigGranted[1] = false;
        show();
        tap(R.id.shindig_progress_chest2);
        idle(10000);
        assertFalse(showing(TAG));
    }

    @Test
    public void collectOfflineShowsTheNoNetworkPopup() {
        // An active Wi-Fi network reported as disconnected makes the device count as offline.
        ConnectivityManager cm = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        show();
        tap(R.id.shindig_progress_chest2);
        assertTrue(showing("fragment_no_network"));
        // Nothing is granted while offline.
        assertFalse(shindigGranted[1]);
    }

    @Test
    public void completeEventShowsEventOverThenCollectsTheTiersInOrder() {
        // 45 passes all three goals and none is granted, so the event is complete.
        ToonInGameJNI.shindigCollected = 45;
        shindigGranted[0] = false;
        show();
        assertEquals(View.VISIBLE, popup.eventOverLayout.getVisibility());
        assertFalse(shown(R.id.shindig_progress_close_button));
        // Not cancelable until the event-over button is pressed, so Back cannot get past it.
        assertFalse(popup.isCancelable());
        popup.eventOverLayout.findViewById(R.id.shindig_event_over_button).performClick();
        idle(0);
        assertTrue(shown(R.id.shindig_progress_close_button));
        assertTrue(popup.isCancelable());

        // Tiers are collected one at a time: the tap on tier 1 while tier 0 opens is ignored, and
        // tier 1 is granted only after tier 0's collect popup closes.
        tap(R.id.shindig_progress_chest1);
        tap(R.id.shindig_progress_chest2);
        assertFalse(shindigGranted[1]); // ignored while the chest opens
        idle(2000);
        grantedAndClosed(0);
        assertTrue(shindigGranted[1]);
        assertFalse(shindigGranted[2]);
        idle(2000);
        grantedAndClosed(1);
        assertTrue(shindigGranted[2]);
        // Still showing while tier 2 remains.
        assertTrue(showing(TAG));
        idle(2000);
        grantedAndClosed(2);
        assertFalse(showing(TAG));
        // Closing after the last tier marks all rewards shown and clears the event id.
        assertTrue(ToonInGameJNI.shindigAllRewardsShown);
        assertNull(ToonInGameJNI.shindigId);
    }

    @Test
    public void expiredEventShowsEventOverOnlyWithARewardLeft() {
        // Zero seconds left makes the event expired, but tier 1 is reached and ungranted, so
        // event-over still shows.
        ToonInGameJNI.shindigSecondsLeft = 0;
        show();
        assertEquals(View.VISIBLE, popup.eventOverLayout.getVisibility());
        popup.closePopup();
        idle(0);

        // nothing left: it closes, and on close the event is marked done and cleared
        shindigGranted[1] = true;
        show();
        assertFalse(showing(TAG));
        assertTrue(ToonInGameJNI.shindigAllRewardsShown);
        assertNull(ToonInGameJNI.shindigId);

        show(); // no event
        assertFalse(showing(TAG));
    }

    @Test
    public void costumeRewardUnlocksTheCostumeAndOpensTheCostumeScreen() {
        // item.b, tier 1's reward, holds costume.pirate; the expected unlocked id carries an "lt."
        // prefix.
        Economy.catalog.put("item.b", new Item("item.b", "Pirate suit", 0, Arrays.asList("costume.pirate"), null));
        show();
        tap(R.id.shindig_progress_chest2);
        idle(2000);
        grantedAndClosed(1);
        assertEquals("lt.costume.pirate", ToonInGameJNI.unlockedCostumeId);
        assertFalse(showing(TAG));
        // Closing the collect popup started CostumeActivity, and building it from that intent
        // shows the costume id as its first content child.
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(CostumeActivity.class.getName(), next.getComponent().getClassName());
        CostumeActivity costumes = Robolectric.buildActivity(CostumeActivity.class, next).setup().get();
        ViewGroup content = costumes.findViewById(android.R.id.content);
        assertEquals("lt.costume.pirate", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
