/*
 * Drives MyGamePlayActivity under Robolectric to the end of a level and checks GameResultsLayout:
 * rows that count up, stars, the coin award, popups, and which screen it leaves for. Each test
 * sets ToonInGameJNI and Economy statics, then calls play to build a fresh screen and end the
 * level. It advances either one animation step at a time with tick, which calls updateGameResults
 * directly, or by idling the paused main looper with run. play tears down the previous screen
 * first, so one test can play several levels in a row.
 */
package biz.obralin.toonrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b.h;
import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.AlravanJNI;
import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.Item;
import com.zenbenia.ui.MyEpisodeActivity;
import com.zenbenia.ui.MyGamePlayActivity;
import com.zenbenia.ui.MyStoreCombinedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GameResultsLayoutTest {
    /**
     * Replaced by every play call; close tears down only the screen held here.
     */
    private ActivityController<MyGamePlayActivity> controller;
    private MyGamePlayActivity activity;
    private GameResultsLayout results;

    /** Level 5 (a reporting level) with a CollectCoins task of 40: 50 coins, 2 big coins, 1 bag. */
    @Before
    public void setUp() {
        StubReset.reset();
        // StubReset leaves the store screen's statics alone, so they are reset here; otherwise a
        // store exit in one test would carry its tab and highlight into the next.
        MyStoreCombinedActivity.startTab = 0;
        MyStoreCombinedActivity.highlightGoodCode = null;
        // The id and the ordinal both start at 5. A test that moves only the id to 6 expects
        // nothing to be recorded in h.recorded.
        ToonInGameJNI.activeLevelId = ToonInGameJNI.activeLevelOrdinal = 5;
        tasks(new String[]{"CollectCoins"}, 40);
        ToonInGameJNI.stats.put("CollectCoins", 50);
        ToonInGameJNI.stats.put("CollectBigCoins", 2);
        ToonInGameJNI.stats.put("CollectCoinBags", 1);
        ToonInGameJNI.earnedScore = 5400;
        // 5400 passes the first two thresholds, 1000 and 3000, but not 6000, so a win fills two
        // stars.
        ToonInGameJNI.starThresholds = new int[]{1000, 3000, 6000};
        // The starting balance is 500; every finished level in these tests expects 620 afterwards,
        // an award of 120.
        Economy.coins = 500;
    }

    /** Ends the last level screen, which takes its results layout off the event bus. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void tasks(String[] types, int... required) {
        ToonInGameJNI.taskTypes = types;
        ToonInGameJNI.taskRequired = required;
    }

    /** Builds the level screen and lets the engine end the level. */
    private void play(boolean success) {
        close();
        // Both flags follow success, so a win also counts as a first-time completion.
        ToonInGameJNI.levelJustCompleted = ToonInGameJNI.levelFirstTimeCompleted = success;
        controller = Robolectric.buildActivity(MyGamePlayActivity.class).setup();
        activity = controller.get();
        results = (GameResultsLayout) activity.findViewById(R.id.game_results_layout);
        // The level is ended directly, so the results layout sets its first state before any tick
        // or looper idle.
        activity.onLevelEnded(success);
    }

    private static void run(long ms) {
        // Advances the paused looper's clock by ms and runs everything that falls due; run(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Each call is one animation step regardless of the looper clock, so values can be
            // checked partway through the roll.
            results.updateGameResults();
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        run(0);
    }

    private ListView list() {
        return (ListView) view(R.id.game_results_objective_listView);
    }

    private ObjectiveViewData row(int i) {
        return (ObjectiveViewData) list().getAdapter().getItem(i);
    }

    private boolean showing(String tag) {
        return Popup.isShowing(tag, activity.getSupportFragmentManager());
    }

    private void clickInPopup(String tag, int id) {
        ((Popup) activity.getSupportFragmentManager().findFragmentByTag(tag)).popupView.findViewById(id).performClick();
        run(0);
    }

    /** The level screen left for that screen. */
    private void assertLeftFor(Class<?> screen) {
        // run(0) comes first so that work posted by the exit, including finish, has run before the
        // checks.
        run(0);
        assertTrue(activity.isFinishing());
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wonLevelRollsRowsFillsStarsAndAwardsCoins() {
        // A bonus, an unlock of level 5 and the upgrade good lt.hat.red, which belongs to catalog
        // item lt.items.hat, give the win every extra: the bonus text and a special-unlock panel
        // naming the item.
        ToonInGameJNI.bonusPoints = 500;
        ToonInGameJNI.unlockLevelIds = new int[]{5};
        ToonInGameJNI.upgradeGoodCodes = new String[]{"lt.hat.red"};
        ToonInGameJNI.upgradeInFirstThreeZones = new boolean[]{false};
        Economy.catalog.put("lt.items.hat", new Item("lt.items.hat", "Red Hat", 20, Arrays.asList("lt.hat.red"), "{}"));
        play(true);

        assertEquals(" Level 5 ", text(R.id.game_results_title_id));
        assertEquals("Next", text(R.id.game_results_next_button_id));
        assertEquals("Retry", text(R.id.game_results_close_button_id));
        // Hearts start at 0 and a win leaves one.
        assertEquals(1, ToonInGameJNI.hearts);
        // 50 coins + 2 big coins at 10 + 1 bag at 50.
        assertEquals(620, Economy.coins);
        // The award text is shown at once, while the balance label keeps the old 500 until the
        // roll finishes.
        assertEquals("+120", text(R.id.game_results_coin_award_val_id));
        assertEquals("500", text(R.id.game_results_coins_value_id));
        assertTrue(ToonInGameJNI.goods.contains("lt.hat.red"));
        assertEquals(Arrays.asList("level_achieved::5"), h.recorded);
        // One task row, plus a Score row that comes after the task rows.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Score", row(1).getName());

        // After 11 steps the coin row reads 25 of the 50 collected and is not done, and the unlock
        // panel is still hidden.
        tick(11);
        assertEquals("25/40", row(0).getValue());
        assertFalse(row(0).isDone());
        assertEquals(View.GONE, view(R.id.special_unlock_layout).getVisibility());

        // Five seconds of looper time let the layout's own animation finish every row, the stars,
        // the bonus and the coins.
        run(5000);
        assertEquals("50/40", row(0).getValue());
        assertTrue(row(0).isComplete());
        assertEquals("5,400", row(1).getValue());
        assertEquals(View.VISIBLE, view(R.id.game_results_bonus_text).getVisibility());
        assertEquals("BONUS\n500", text(R.id.game_results_bonus_text));
        assertEquals(View.VISIBLE, view(R.id.game_results_star1_layout_id).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.game_results_star2_layout_id).getVisibility());
        // The third star stays INVISIBLE rather than GONE, so it keeps its place in the row; 5400
        // is below 6000.
        assertEquals(View.INVISIBLE, view(R.id.game_results_star3_layout_id).getVisibility());
        assertEquals("620", text(R.id.game_results_coins_value_id));
        assertEquals(View.VISIBLE, view(R.id.game_results_coin_award_val_id).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.special_unlock_layout).getVisibility());
        assertEquals("Red Hat", text(R.id.special_unlock_text2));
        // The unlock also sets the store screen to highlight the red hat.
        assertEquals("lt.hat.red", MyStoreCombinedActivity.highlightGoodCode);

        // Back closes the special unlock, then the screen.
        activity.onBackPressed();
        // The first Back only hides the panel, so the activity must not be finishing yet.
        assertEquals(View.GONE, view(R.id.special_unlock_layout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertLeftFor(MyEpisodeActivity.class);
    }

    @Test
    public void wonLevelWithScoreTaskNoBonusAndUnreportedLevel() {
        ToonInGameJNI.activeLevelId = 6;
        // A Score task of 3000 replaces CollectCoins, so the list holds only the score row; with
        // no bonus points the bonus text stays GONE.
        tasks(new String[]{"Score"}, 3000);
        play(true);
        run(5000);

        assertEquals(1, list().getAdapter().getCount());
        assertEquals("5,400", row(0).getValue());
        assertEquals(View.GONE, view(R.id.game_results_bonus_text).getVisibility());
        assertEquals("620", text(R.id.game_results_coins_value_id));
        assertTrue(h.recorded.isEmpty());
    }

    @Test
    public void cardPopupShowsFirstThenTheDeckPrize() {
        // Card type 11 completes deck 0, which already holds 0 to 10; StubReset sets 12 cards per
        // deck, so the popup reads 12/12.
        ToonInGameJNI.cardTypeCollectedThisTurn = 11;
        ToonInGameJNI.decks.put(0, new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)));
        play(true);
        run(1000);

        assertTrue(results.isCardPopupVisible());
        assertEquals("12/12", text(R.id.card_found_popup_count));
        // The rows stay not done while the card popup holds up the sequence.
        assertFalse(row(0).isDone());

        activity.onBackPressed();
        run(1000);
        assertFalse(results.isCardPopupVisible());
        // With the deck full, closing the card popup leads to the prize popup, and the rows keep
        // waiting on that too.
        assertTrue(showing("fragment_card_prize_popup"));
        assertFalse(row(0).isDone());

        // The roll runs to the end only after the prize popup closes.
        clickInPopup("fragment_card_prize_popup", R.id.popup_close_button);
        run(5000);
        assertTrue(row(0).isDone());
        assertEquals("620", text(R.id.game_results_coins_value_id));
    }

    @Test
    public void lostLevelFadesInRowsWithChecksAndCountsCoins() throws Exception {
        // A card collected on a lost level is cleared to -1 and raises no popup, as the checks
        // below show.
        ToonInGameJNI.cardTypeCollectedThisTurn = 4;
        // 2 of 2 big coins meets its goal and 50 of 60 coins falls short, so the loss shows one
        // check and one cross.
        tasks(new String[]{"CollectBigCoins", "CollectCoins"}, 2, 60);
        play(false);

        assertEquals("Retry", text(R.id.game_results_next_button_id));
        assertEquals("Quit", text(R.id.game_results_close_button_id));
        // On a loss the list starts GONE and fades in on the first step.
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(0, ToonInGameJNI.hearts);
        assertEquals(-1, ToonInGameJNI.cardTypeCollectedThisTurn);

        tick(1);
        assertEquals(View.VISIBLE, list().getVisibility());
        tick(30);
        // After 31 steps the second row reads 37/60, and the award stays INVISIBLE until counting
        // ends.
        assertEquals("37/60", row(1).getValue());
        assertEquals(View.INVISIBLE, view(R.id.game_results_coin_award_val_id).getVisibility());

        run(5000);
        assertEquals("2/2", row(0).getValue());
        assertTrue(row(0).isComplete());
        assertEquals("50/60", row(1).getValue());
        assertFalse(row(1).isComplete());
        // Done without complete: counting finished short of 60.
        assertTrue(row(1).isDone());
        assertEquals(R.drawable.check_big, statusRes(0));
        assertEquals(R.drawable.x_big, statusRes(1));
        // Coins are awarded on a loss too: 500 + 120.
        assertEquals("620", text(R.id.game_results_coins_value_id));
        assertEquals(View.VISIBLE, view(R.id.game_results_coin_award_val_id).getVisibility());
        assertFalse(results.isCardPopupVisible());

        click(R.id.game_results_close_button_id);
        assertLeftFor(MyEpisodeActivity.class);
    }

    /** The row's status icon; Picasso loads it on its own threads. */
    private int statusRes(int i) throws InterruptedException {
        ImageView image = ((ObjectiveViewAdapter.ObjectiveViewDataHolder) list().getChildAt(i).getTag()).statusImage;
        // Polls up to 200 times at 10 ms each, about two seconds, and flushes the main looper
        // every time so a drawable delivered from another thread can land.
        for (int wait = 0; wait < 200 && image.getDrawable() == null; wait++) {
            Thread.sleep(10);
            run(0);
        }
        // Robolectric records which resource a drawable was created from, so the row's icon is
        // identified by its resource id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void exitsLeadToTheMapOrTheStore() {
        play(true);
        run(5000);
        click(R.id.game_results_star_2_id);
        View detail = view(R.id.star_detail_layout);
        assertEquals(View.VISIBLE, detail.getVisibility());
        // The second star's detail shows its threshold, 3000, with a grouping comma.
        assertEquals("3,000", ((TextView) ((ViewGroup) detail).getChildAt(0)).getText().toString());
        click(R.id.game_results_next_button_id);
        // Next hides the results before the screen leaves for the map.
        assertEquals(View.GONE, results.getVisibility());
        assertLeftFor(MyEpisodeActivity.class);

        play(true);
        run(5000);
        click(R.id.game_results_store_button);
        assertLeftFor(MyStoreCombinedActivity.class);

        play(true);
        // Clicked with no looper idling, in the middle of the roll, and it still leaves and sets
        // binButtonPressed.
        click(R.id.game_results_alravan_button);
        assertTrue(ToonInGameJNI.binButtonPressed);
        assertLeftFor(MyEpisodeActivity.class);

        // An ability not owned yet is offered once the stars are in; its store button opens tab 1.
        Economy.catalog.put("lt.abilities.dash", new Item("lt.abilities.dash", "Dash", 30, Arrays.asList("lt.dash"), "{}"));
        play(true);
        run(5000);
        assertTrue(showing("fragment_ability_prompt"));
        clickInPopup("fragment_ability_prompt", R.id.popup_action_button);
        run(100);
        assertLeftFor(MyStoreCombinedActivity.class);
        // Tab 1 here, not the 0 set in setUp.
        assertEquals(1, MyStoreCombinedActivity.startTab);
    }

    @Test
    public void retryRestartsWithHeartsElseOffersLives() {
        play(true);
        run(5000);
        // With the heart from the win, Retry restarts in place: one restart, results hidden, state
        // -1, and the screen is not finishing.
        click(R.id.game_results_close_button_id);
        assertEquals(1, ToonInGameJNI.levelRestarts);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(-1, results.getGameResultsState());
        assertFalse(activity.isFinishing());

        AlravanJNI.boostSpinActive = true;
        play(true);
        click(R.id.game_results_close_button_id);
        // With the boost spin active, Retry first shows the slot popup, and the restart happens
        // only from its action button.
        assertTrue(showing("fragment_boost_slot_popup"));
        assertEquals(1, ToonInGameJNI.levelRestarts);
        clickInPopup("fragment_boost_slot_popup", R.id.popup_action_button);
        assertEquals(2, ToonInGameJNI.levelRestarts);
        AlravanJNI.boostSpinActive = false;

        // Lost with no hearts: the gifted lives first; accepting them lets Retry restart.
        ToonInGameJNI.hearts = 0;
        ToonInGameJNI.giftedLives = 2;
        play(false);
        click(R.id.game_results_next_button_id);
        assertTrue(showing("gift_lives_dialog_fragment"));
        // The button stays enabled while the gift popup shows.
        assertTrue(view(R.id.game_results_next_button_id).isEnabled());
        clickInPopup("gift_lives_dialog_fragment", R.id.popup_action_button);
        click(R.id.game_results_next_button_id);
        // The count reaches 3 because restarts add up across the screens in one test; StubReset
        // runs only in setUp.
        assertEquals(3, ToonInGameJNI.levelRestarts);

        // No gifts: the buy-lives popup, once while it shows, again after it closes.
        ToonInGameJNI.hearts = 0;
        play(false);
        click(R.id.game_results_next_button_id);
        assertTrue(showing("fragment_buy_lives"));
        Object first = activity.getSupportFragmentManager().findFragmentByTag("fragment_buy_lives");
        // A second click while the popup shows keeps the same fragment instead of adding another.
        click(R.id.game_results_next_button_id);
        assertEquals(first, activity.getSupportFragmentManager().findFragmentByTag("fragment_buy_lives"));
        clickInPopup("fragment_buy_lives", R.id.popup_close_button);
        assertFalse(showing("fragment_buy_lives"));
        click(R.id.game_results_next_button_id);
        assertTrue(showing("fragment_buy_lives"));
        // Without hearts nothing restarted, so the count is unchanged.
        assertEquals(3, ToonInGameJNI.levelRestarts);
    }
}
