/*
 * Drives the end-of-level results screen. setupGameResults reads the finished run from the native
 * ToonInGameJNI layer, fills the objectives list, coin totals and star progress, grants the coins,
 * registers a broadcast receiver, and sets gameResultsState to 2 with animTick at 0. Each later
 * updateGameResults call advances animTick by one. On a won level it animates the objective rows,
 * the star fill, the coin counter and then unlocks, prompts or queued navigation; on a lost level
 * it steps the state machine in advanceResultsState. Button handlers and EventBus events leave the
 * screen through exitLayout or doRetry, which unregister the receiver and hide the screen.
 * setObjectivesAdapter must run before setupGameResults, because both update paths cast the list's
 * adapter to ObjectiveViewAdapter.
 */
package biz.obralin.toonrunner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.obralin.toonrunner.Game.LevelTaskHelper;
import biz.obralin.toonrunner.Game.AlravanLocalization;

import com.b.h;
import com.zenbenia.ui.MyGamePlayActivity;
import com.zenbenia.ui.MyStoreCombinedActivity;
import com.squareup.picasso.Picasso;
import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.core.util.Log;
import com.meldelix.alravan.AlravanButton;
import com.meldelix.alravan.AlravanExperiments;
import com.meldelix.alravan.AlravanJNI;
import com.meldelix.alravan.AlravanRelativeLayout;
import com.meldelix.alravan.events.AbilityPromptToStoreButtonEvent;
import com.meldelix.alravan.events.BoostSpinnerEvent;
import com.meldelix.alravan.events.StarDetailFinishedEvent;
import com.meldelix.alravan.managers.AlravanConfigManager;
import com.meldelix.alravan.managers.MeldelixCrashManager;
import com.meldelix.sdk.economy.model.Item;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Results layout whose fields carry per-run state that setupGameResults fills and that the
 * tick-driven update methods read and advance; one instance is reused across runs, so
 * setupGameResults resets the flags it relies on.
 */
public class GameResultsLayout extends AlravanRelativeLayout {
    RelativeLayout menuLayout;

    /**
     * Three frames, one per star; their height is grown from 0 up to their width to show a star
     * filling, so they start INVISIBLE in setupGameResults.
     */
    FrameLayout[] starLayouts;
    LeaderboardLayout leaderboardLayout;
    private Button nextButton;
    private Button retryButton;
    int currentLevel;
    /**
     * Results state: 0 after inflate or exit, 2 right after setup, 3 to 5 while a lost level
     * animates one objective row each, 6 for the coin award, and -1 after a retry;
     * exitLayoutIfActive treats any value above 0 as a live screen.
     */
    private int gameResultsState;
    /**
     * Coin balance read before the award is granted; the counter shows this plus the share of
     * coinAwardTotal reached so far, so it counts up from the old balance.
     */
    private int coinsBeforeAward;
    private int coinAwardTotal;
    /**
     * Guards the one-time construction of the four coin fly animations; reset to false by
     * setupGameResults for each run.
     */
    private boolean coinAwardStarted;
    /**
     * One translate animation per flying coin image; the slots are set to null when the layout
     * exits or a retry starts.
     */
    private final TranslateAnimation[] coinAnimations = new TranslateAnimation[4];
    private final ImageView[] coinAwardImages = new ImageView[4];
    /**
     * Shared animation clock. The won-level path stops counting at fixedTick * 5 (100), the
     * lost-level path at 200, and applyPendingNext jumps it to 300. updateObjectives may also move
     * it back to just past a row's slot.
     */
    private int animTick;
    /**
     * Stars earned this run; the won-level path holds back unlocks, prompts and queued navigation
     * until animTick reaches fixedTick times this count.
     */
    private int starsJustEarned;
    /**
     * Number of real level tasks. Rows with index below it are tasks named in taskTypes; rows at
     * or beyond it are the score row or the shindig row.
     */
    private int taskCount;
    private String[] taskTypes;
    private int earnedScore;
    /**
     * Tick at which the score row began animating; updateStarReveal measures star fill progress
     * from here.
     */
    private int scoreAnimStartTick;
    /**
     * Sum of the progress toward each of the three stars, so 2.4 means two stars full and the
     * third 40% filled; forced to at least 1 when the level was completed.
     */
    private float starProgress;
    private ListView objectiveListView;
    private ImageView[] starImages;
    ImageView[] starFlashImages;
    private ImageView[] starLitImages;
    /**
     * Marks stars whose fill finished, so each star's sound, flash and lit image run once per
     * setup.
     */
    private boolean[] starFilled;
    /**
     * Row index of the Score objective, or -1 when there is none; set by setupGameResults to a
     * task index or to the appended score row.
     */
    private int scoreObjectiveIndex;

    ImageView alravanButton;

    private TextView coinsValueText;
    private ImageView coinAwardImage;
    private TextView coinAwardValueText;
    private LinearLayout coinAwardLayout;
    TextView bonusText;
    private ImageView shindigIcon;
    private TextView shindigText;

    // Card found popup that fades in.
    private RelativeLayout cardFoundPopupLayout;
    private TextView cardFoundTitleText;
    private ImageView cardFoundCloseButton;
    private ImageView cardFoundImage;
    private Button cardFoundViewButton;
    private TextView cardFoundCountText;
    private TextView cardFoundEpisodeText;
    private TextView cardFoundCollectText;
    private FrameLayout cardFoundStarLayout;
    private ImageView cardFoundStarLit;
    /**
     * Card type collected this run; a negative value means no card, which keeps the card popup and
     * its star sizing from running.
     */
    private int cardTypeCollected;
    ImageView cardFoundAnimatedImage;

    // Special unlock layout that fades in.
    private RelativeLayout specialUnlockLayout;
    private TextView specialUnlockText;
    private ImageView specialUnlockIcon;
    private AlravanButton specialUnlockButton;
    private Button storeButton;

    private final float fixedScale = 20.0f;

    private Animation starFlashAnimation1;
    private Animation starFlashAnimation2;
    private Animation starFlashAnimation3;
    /**
     * Index into the native unlock list granted on this first-time completion, or -1; shown once
     * in updateGameResults and then set back to -1.
     */
    private int pendingUnlockIndex = -1;
    private String unlockGoodCode;
    /**
     * Keeps showCardFoundPopup to a single showing per setup, because updateGameResults calls it
     * on every tick.
     */
    private boolean cardPopupShown;
    /**
     * Ticks given to each objective row: row i animates across ticks 20*i to 20*(i+1), so row 1
     * runs from tick 20 to 40.
     */
    private final int fixedTick = 20;

    private boolean levelIsFtue;
    private Item abilityPromptItem = null;

    /**
     * Set while a Next or Retry action is running, so repeated taps and the card View button are
     * ignored until setup or a lives dialog clears it.
     */
    private boolean navigationInProgress;

    /**
     * Record which exit button ended the screen; each handler sets one flag and clears the others,
     * and resetNavFlags clears all three.
     */
    static public boolean nextPressed = false;
    static public boolean storePressed = false;
    static public boolean alravanBinPressed = false;

    private boolean scoreAnimStarted = false;
    Handler mainHandler;

    /**
     * Cleared by StarDetailFinishedEvent.
     */
    private boolean starDetailPending = false;
    private boolean unusedFlag = false;

    /**
     * Outside the layout editor, the mulligan count is set to 1 as soon as the view is
     * constructed, the same value doRetry sets before a retry.
     */
    public GameResultsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            ToonInGameJNI.setMulligansUsed(1);
        }
    }

    /**
     * Registered for the two social and leaderboard actions in setupGameResults, and unregistered
     * in exitLayout and doRetry.
     */
    private final BroadcastReceiver resultsReceiver = new GameResultsLayoutBroadcastReceiver(this);
    /**
     * Navigation queued by an event, replayed by applyPendingNext on a lost level or by
     * updateGameResults on a won one.
     */
    GameResultsLayout.NextState nextState = NextState.None;

    /**
     * On a lost level, runs the queued action and clears it. On a won level nextState is left for
     * updateGameResults to pick up. In both cases animTick jumps to 300, past the 100 and 200
     * caps, so each tick-gated step in the next update counts as due; that includes the won-level
     * gate on fixedTick * starsJustEarned.
     */
    final void applyPendingNext() {
        if (!getParentActivity().getLevelSuccess()) {
            if (nextState == NextState.Continue) {
                onNextClicked();
            } else if (nextState == NextState.Retry) {
                onRetryClicked();
            } else if (nextState == NextState.Store) {
                onStoreClicked();
            } else if (nextState == NextState.AlravanBin) {
                onAlravanClicked();
            }

            nextState = NextState.None;
        }
        animTick = 300;
    }

    /**
     * Shows the card-found popup at most once per setup, and only when a card was collected. It
     * fills the title, deck name, reward line and a count such as "3/10", with "/10" drawn at half
     * size. The collected count is at least 1 because the card just found belongs to this deck.
     */
    private void showCardFoundPopup() {
        if ((cardPopupShown) || (cardTypeCollected < 0)) {
            return;
        } else {
            cardPopupShown = true;
        }

        // Zone ids are turned into zero-based deck indexes by subtracting 1.
        final int episodeNumber = ToonInGameJNI.getActiveLevelZoneId() - 1;

        final String imageFileName = ToonInGameJNI.getCardHiResImageFileName(cardTypeCollected);
        final int cardsInDeckCount = ToonInGameJNI.getNumCardsPerDeck();
        final int collectedCardsCount = Math.max(1, ToonInGameJNI.getNumCardsCollectedInDeck(episodeNumber));

        cardFoundTitleText.setText(AlravanLocalization.Translate("alravan_card_found"));
        cardFoundEpisodeText.setText(AlravanLocalization.Translate(ToonInGameJNI.getDeckTitle(episodeNumber)));
        cardFoundCollectText.setText(AlravanLocalization.Translate("complete_collection_for", "count", ToonInGameJNI.getMasteryStarsAvailableForDeck(episodeNumber)));

        String suffix = "/" + cardsInDeckCount;
        String text = collectedCardsCount + suffix;
        Spannable content = UIUtils.scaleSuffix(text, suffix, 0.50f);
        cardFoundCountText.setText(content);

        updateCardStars();

        // fill the popup image
        PatchingUtils.populateWithImage(getContext(), imageFileName, cardFoundImage);

        // set animation to fade in layout
        getParentActivity().animateViewFadeIn(cardFoundPopupLayout);

        // Size the star again once the layout has had a frame to get its width.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCardStars();
            }
        }, 100);
    }

    /**
     * Sizes the popup's star frame by the share of the deck collected. For example, 5 of 10 cards
     * in a 200 px wide frame gives a height of 100 px. It does nothing when no card was collected
     * or the frame has not been laid out yet.
     */
    final void updateCardStars() {
        if (cardTypeCollected < 0) {
            return;
        }

        final int episodeNumber = ToonInGameJNI.getActiveLevelZoneId() - 1;
        final int cardsInDeckCount = ToonInGameJNI.getNumCardsPerDeck();
        final int collectedCardsCount = Math.max(1, ToonInGameJNI.getNumCardsCollectedInDeck(episodeNumber));
        final float layoutWidth = cardFoundStarLayout.getWidth();
        if (layoutWidth <= 0) {
            return;
        }

        // The float cast keeps the share fractional; integer division would give 0 for any partly
        // collected deck.
        final float percentage = collectedCardsCount / (float) cardsInDeckCount;

        RelativeLayout.LayoutParams starLayoutParams = (RelativeLayout.LayoutParams) cardFoundStarLayout.getLayoutParams();

        // The star's height is the layout width scaled by the share of the deck collected.
        starLayoutParams.height = (int) (percentage * layoutWidth);
        cardFoundStarLayout.setLayoutParams(starLayoutParams);

        // a full deck shows the lit star, any other the flat one.
        if (percentage > 0.99f)
            cardFoundStarLit.setImageResource(R.drawable.star_lit_2);
        else
            cardFoundStarLit.setImageResource(R.drawable.star_flat_2);
    }

    /**
     * Advances the objective rows for a won level, one 20-tick slot per row. Rows already done are
     * skipped, so only the rows still open are touched each tick. Each open row reads its native
     * stat and goal, with the goal taken from star 0's threshold for the score row. The row then
     * either snaps to its final text or shows an in-between value for the current tick.
     */
    private void updateObjectives() {
        ObjectiveViewAdapter adapter = (ObjectiveViewAdapter) objectiveListView.getAdapter();

        boolean firstObjective = true;

        for (int i = 0; i < adapter.getCount(); ++i) {
            String label;
            boolean isScore = false;
            // Rows past the level's task count are treated as the score row and animate the earned
            // score.
            if (taskCount >= i + 1) {
                label = taskTypes[i];
            } else {
                label = "Score";
                isScore = true;
            }

            ObjectiveViewData item = adapter.getItem(i);

            if (!item.isDone()) {
                int statCount = ToonInGameJNI.getStatCount(ToonInGameJNI.getStatTypeForTaskType(label));
                int statGoal;
                if (isScore)
                    statGoal = ToonInGameJNI.getActiveLevelStarThreshold(0);
                else
                    statGoal = ToonInGameJNI.getActiveLevelTaskCountRequired(i);

                // A task with a goal of 0 or 1 has no count to animate, so it shows its done text
                // at once. animTick then moves just past this row's slot so the next row starts
                // straight away.
                if (statGoal <= 1 && !isScore) {
                    // stat does not need to animate.
                    item.setValue(LevelTaskHelper.getTaskDoneText(label), true, true);
                    animTick = fixedTick * (i + 1) + 1;
                } else if (animTick > fixedTick * (i + 1)) {
                    // past the tick where this stat should animate.
                    if (isScore) {
                        item.setValue(NumberFormat.getInstance().format(earnedScore), true, true);
                    } else if (label.compareTo("Score") == 0) {
                        item.setValue(NumberFormat.getInstance().format(earnedScore), true, true);
                    } else {
                        item.setValue(LevelTaskHelper.formatCount(
                                statCount,
                                statGoal), true, true);
                    }
                    animTick = fixedTick * (i + 1) + 1;
                } else {
                    // in the tick range where this stat should animate.
                    float stateStart = (float) (i * fixedTick);
                    float stateEnd = (float) ((i + 1) * fixedTick);
                    if ((float) animTick >= stateStart && (float) animTick <= stateEnd) {
                        // Progress is animTick over the slot's end, not over the slot's length.
                        // For row 1 (ticks 20 to 40) at tick 30 it is 30/40 = 0.75, so later rows
                        // start part-way rather than from zero.
                        float statProgress = ((float) animTick / (float) stateEnd);
                        // True only once the scaled count reaches the full count; with a count of
                        // 0 it is true from the first tick.
                        boolean complete = (int) ((float) statCount * statProgress) >= statCount;
                        if (isScore) {
                            int statCountForAnimation = (int) ((float) earnedScore * statProgress);
                            item.setValue(NumberFormat.getInstance().format(statCountForAnimation), complete, false);
                        } else if (label.compareTo("Score") == 0) {
                            int statCountForAnimation = (int) ((float) earnedScore * statProgress);
                            item.setValue(NumberFormat.getInstance().format(statCountForAnimation), complete, statProgress >= 1.0f);
                        } else {
                            item.setValue(LevelTaskHelper.formatCountProgress(
                                    statCount,
                                    statGoal,
                                    statProgress),
                                    complete,
                                    statProgress >= 1.0f);
                        }
                    }
                }

                // The star fill starts once, on the tick when the score row is the first open row.
                // That tick is stored as the reveal's start, and star 0's fill sound plays if the
                // run ends within the first star.
                if (firstObjective && i == scoreObjectiveIndex && !scoreAnimStarted) {
                    scoreAnimStarted = true;
                    scoreAnimStartTick = animTick;
                    playStarFillSound(0);
                }

                // Because done rows are skipped on later passes, this runs on the single update in
                // which row 0 turns done, so the bonus shows once.
                if (item.isDone()) {
                    if (i == 0) {
                        showBonusPopup();
                    }
                }

                firstObjective = false;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the three star frames from the score animation's start. Progress runs from 0 to 1 over
     * 20 ticks and is scaled by starProgress. With starProgress 2.5, ten ticks in, 0.5 * 2.5 =
     * 1.25: star 0 is full and star 1 a quarter grown. Star 2 never appears because 2.5 is below
     * 3.
     */
    private void updateStarReveal() {
        float progress = Math.max((float) (animTick - scoreAnimStartTick) / (float) fixedTick, 0.0f);
        progress = Math.min(progress, 1.0f);
        progress *= starProgress;

        for (int i = 0; i < 3; ++i) {
            if (!starFilled[i]) {
                // A star's frame is shown only when the run earned it in full; partial progress
                // beyond the last whole star draws nothing.
                if (starProgress >= i + 1) {
                    float localProgress = Math.max(progress - i, 0.0f);
                    localProgress = Math.min(localProgress, 1.0f);

                    int starHeight = (int) (localProgress * (float) starLayouts[i].getWidth());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) starLayouts[i].getLayoutParams();
                    layoutParams.height = starHeight;
                    starLayouts[i].setLayoutParams(layoutParams);
                    starLayouts[i].setVisibility(View.VISIBLE);

                    // On completion each star plays its appear sound and flash, loads its lit
                    // image, and asks for the next star's fill sound. Star 2 has no next star, so
                    // it requests none.
                    if (localProgress >= 1.0f) {
                        if (i == 0) {
                            AlravanJNI.playUISoundGroupEvent("Menu", "StarAppear01");
                            playStarAnimation1();
                            Picasso.with(getContext())
                                    .load(R.drawable.star_lit_1)
                                    .into(starLitImages[0]);
                            playStarFillSound(1);
                        } else if (i == 1) {
                            AlravanJNI.playUISoundGroupEvent("Menu", "StarAppear02");
                            playStarAnimation2();
                            Picasso.with(getContext())
                                    .load(R.drawable.star_lit_2)
                                    .into(starLitImages[1]);
                            playStarFillSound(2);
                        } else {
                            AlravanJNI.playUISoundGroupEvent("Menu", "StarAppear03");
                            playStarAnimation3();
                            Picasso.with(getContext())
                                    .load(R.drawable.star_lit_3)
                                    .into(starLitImages[2]);
                        }
                        starFilled[i] = true;
                    }
                }
            }
        }
    }

    /**
     * State machine for a lost level, advanced one tick per call. State 2 fades in the objective
     * list and moves to 3. States 3 to 5 each animate one row, o = state - 3, for 20 ticks, set
     * its check or cross icon, then step to the next row or to 6 when rows run out. State 6 runs
     * the coin award. At most three rows animate, since state 5 always moves on to 6.
     */
    private void advanceResultsState() {
        int count = objectiveListView.getCount();

        MyGamePlayActivity activity = getParentActivity();

        if (gameResultsState == 2) {
            // fade in the listview
            activity.animateViewFadeIn(objectiveListView);
            gameResultsState = 3;
            Log.v("gameresultstate", "updateGameResultsFailed() set gameresultsState to 2");
        } else if (gameResultsState >= 3 && gameResultsState <= 5) {
            ObjectiveViewAdapter adapter = (ObjectiveViewAdapter) objectiveListView.getAdapter();

            // hide the score objective row
            for (int i = 0; i < adapter.getCount(); ++i) {
                // Every pass hides the score row, which exists only when setupGameResults appended
                // one after the tasks; a lost level animates task rows only.
                if (taskCount < i + 1) {
                    if (objectiveListView.getChildAt(i) != null) {
                        if (i == scoreObjectiveIndex) {
                            objectiveListView.getChildAt(i).setVisibility(View.GONE);
                        }
                    }
                }
            }

            int o = gameResultsState - 3;

            // The icon is set on the single tick that ends the row's slot, e.g. tick 40 for row 1,
            // so it loads once.
            if (animTick == fixedTick * (o + 1)) {
                setObjectiveCheckIcon(o);
            }

            if (animTick > fixedTick * (o + 1)) {
                if (count > o + 1) {
                    gameResultsState++;
                    Log.v("gameresultstate", "updateGameResultsFailed() incremented mGameResultsState");
                } else {
                    gameResultsState = 6;
                    Log.v("gameresultstate", "updateGameResultsFailed() set mGameResultsState to 6");
                }
            }

            updateObjective(o);
        } else if (gameResultsState == 6) {
            // The counter finishes at 20 * (rows + 1) ticks; with 3 rows it reaches the full total
            // at tick 80.
            animateCoinAward(fixedTick * (count + 1));
        }

        if (animTick < 200) {
            ++animTick;
        }
    }

    /**
     * Shows the award text and the store button (hidden on first-time-user-experience levels),
     * then updates the coin counter. The first call of a run starts four coin images flying from
     * the award layout's position to the coins icon. They start 200 ms apart and each lasts 1000
     * ms. The counter shows the old balance plus animTick / coinEndTick of the award. For example,
     * at tick 90 of 100 with a 50-coin award it adds 45; past the end tick it stops updating.
     */
    private void animateCoinAward(final float coinEndTick) {
        coinAwardImage.setVisibility(View.VISIBLE);
        coinAwardValueText.setVisibility(View.VISIBLE);

        final int storeButtonVisibility = levelIsFtue ? View.INVISIBLE : View.VISIBLE;
        storeButton.setVisibility(storeButtonVisibility);

        if (!coinAwardStarted) {
            ImageView dst = (ImageView) findViewById(R.id.game_results_coins_image_id);
            int x = coinAwardLayout.getLeft();
            int y = coinAwardLayout.getTop();
            int dstX = dst.getLeft();
            int dstY = dst.getTop();

            for (int i = 0; i < 4; ++i) {
                coinAwardImages[i].setVisibility(View.VISIBLE);
                coinAnimations[i] = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, dstX - x,
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dstY - y);
                coinAnimations[i].setDuration(1000);
                coinAnimations[i].setFillAfter(false);
                coinAnimations[i].setStartOffset(i * 200);
                coinAwardImages[i].startAnimation(coinAnimations[i]);
            }

            coinAwardStarted = true;
        }

        float progress = (float) animTick / coinEndTick;
        if (progress <= 1.0f) {
            int coinsGrantedThisLevel = (int) (progress * coinAwardTotal);
            int totalCoins = coinsGrantedThisLevel + coinsBeforeAward;

            String numberText = NumberFormat.getNumberInstance().format(totalCoins);
            coinsValueText.setText(numberText);
        }
    }

    /**
     * Plays the fill sound when asked for the star in which the run's progress ends. With
     * starProgress 2.5 the calls for stars 0 and 1 are silent, and the call for star 2 plays, as
     * star 1 completes and the partial third star would begin.
     */
    private void playStarFillSound(int star)
    {
        if (star + 1 >= starProgress) {
            AlravanJNI.playUISoundGroupEvent("Menu", "StarFill");
        }
    }

    /**
     * Ends the results screen. It resets the state to 0 so exitLayoutIfActive will not fire again,
     * stops the broadcast receiver, drops the coin animations, hides the screen, then asks the
     * activity to quit the game with the given store prompt choice.
     */
    private void exitLayout(boolean promptStore) {
        gameResultsState = 0;
        Log.v("gameresultstate", "exitLayout() set gameresultsState to 0");

        Context context = ToonApplication.getAppContext();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.unregisterReceiver(resultsReceiver);

        MyGamePlayActivity activity = getParentActivity();

        for (int i = 0; i < 4; ++i) {
            coinAnimations[i] = null;
        }

        activity.showGameResultsScreen(false);
        activity.quitGame(promptStore);
    }

    public static void resetNavFlags() {
        nextPressed = false;
        alravanBinPressed = false;
        storePressed = false;
    }

    /**
     * Animates one row on the lost-level path. Task rows scale the completed count by animTick /
     * (20 * (index + 1)), and the score row is left untouched. Any other row past the tasks shows
     * the active shindig objective's count against its uncollected total.
     */
    private void updateObjective(int objectiveIndex) {
        boolean isShindig = false;
        String stat;
        if (taskCount >= objectiveIndex + 1) {
            stat = taskTypes[objectiveIndex];
        } else if (objectiveIndex == scoreObjectiveIndex) {
            return;
        } else {
            stat = getParentActivity().getShindigActiveObjective();
            isShindig = true;
        }

        ObjectiveViewAdapter adapter = (ObjectiveViewAdapter) objectiveListView.getAdapter();
        ObjectiveViewData item = adapter.getItem(objectiveIndex);

        if (isShindig) {
            int statCount = ToonInGameJNI.getStatCount(getParentActivity().getShindigActiveObjective());
            int statGoal = ToonInGameJNI.getActiveShindigUncollectedCount();
            item.setValue(LevelTaskHelper.formatCount(statCount, statGoal),
                    statCount >= statGoal,
                    false);
        } else {
            float statProgress = (float) animTick / (float) (fixedTick * (objectiveIndex + 1));
            int statCount = ToonInGameJNI.getActiveLevelTaskCountCompleted(objectiveIndex);
            int statGoal = ToonInGameJNI.getActiveLevelTaskCountRequired(objectiveIndex);
            int statCountForAnimation = (int) ((float) statCount * statProgress);
            // A row counts as complete only when the animated count, not the final count, reaches
            // the goal, so the check shows at the end of the slot rather than at its start.
            boolean statComplete = statCountForAnimation >= statGoal;

            if (statGoal <= 1) {
                item.setValue(LevelTaskHelper.getTaskDoneText(stat),
                        statComplete,
                        statProgress >= 1.0f);
            } else {
                item.setValue(LevelTaskHelper.formatCountProgress(statCount,
                        statGoal,
                        statProgress),
                        statComplete,
                        statProgress >= 1.0f);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Loads a check or a cross into the row's status image, from the native task completion state.
     * The row index is used as a child index of the list, and rows without a child view or view
     * holder yet are passed over.
     */
    private void setObjectiveCheckIcon(int objectiveIndex) {
        if (objectiveListView != null) {
            if (objectiveListView.getChildCount() > objectiveIndex) {
                ObjectiveViewAdapter.ObjectiveViewDataHolder holder = (ObjectiveViewAdapter.ObjectiveViewDataHolder) objectiveListView.getChildAt(objectiveIndex).getTag();
                if (holder != null) {
                    // A completed task gets a check; otherwise the cross is shown.
                    if (ToonInGameJNI.isActiveLevelTaskCompleted(objectiveIndex)) {
                        Picasso.with(getContext()).load(R.drawable.check_big).into(holder.statusImage);
                    } else {
                        Picasso.with(getContext()).load(R.drawable.x_big).into(holder.statusImage);
                    }
                }
            }
        }
    }

    /**
     * The cast requires this layout to be inflated within a MyGamePlayActivity; any other context
     * throws ClassCastException.
     */
    final MyGamePlayActivity getParentActivity() {
        return (MyGamePlayActivity) getContext();
    }

    /**
     * Looks up every child view once after inflation. The four flying coin images start GONE until
     * animateCoinAward shows them.
     */
    private void bindViews() {
        menuLayout = (RelativeLayout) findViewById(R.id.game_results_menu_id);

        starLayouts = new FrameLayout[3];
        starLayouts[0] = (FrameLayout) findViewById(R.id.game_results_star1_layout_id);
        starLayouts[1] = (FrameLayout) findViewById(R.id.game_results_star2_layout_id);
        starLayouts[2] = (FrameLayout) findViewById(R.id.game_results_star3_layout_id);

        leaderboardLayout = (LeaderboardLayout) findViewById(R.id.game_results_leaders_layout);
        nextButton = (Button) findViewById(R.id.game_results_next_button_id);
        retryButton = (Button) findViewById(R.id.game_results_close_button_id);
        objectiveListView =
                (ListView) findViewById(R.id.game_results_objective_listView);

        starImages = new ImageView[3];
        starImages[0] = (ImageView) findViewById(R.id.game_results_star_1_id);
        starImages[1] = (ImageView) findViewById(R.id.game_results_star_2_id);
        starImages[2] = (ImageView) findViewById(R.id.game_results_star_3_id);

        starFlashImages = new ImageView[3];
        starFlashImages[0] = (ImageView) findViewById(R.id.game_results_star_1_flash_id);
        starFlashImages[1] = (ImageView) findViewById(R.id.game_results_star_2_flash_id);
        starFlashImages[2] = (ImageView) findViewById(R.id.game_results_star_3_flash_id);

        starLitImages = new ImageView[3];
        starLitImages[0] = (ImageView) findViewById(R.id.game_results_star_lit_1);
        starLitImages[1] = (ImageView) findViewById(R.id.game_results_star_lit_2);
        starLitImages[2] = (ImageView) findViewById(R.id.game_results_star_lit_3);

        starFilled = new boolean[3];

        coinsValueText =
                (TextView) findViewById(R.id.game_results_coins_value_id);
        coinAwardValueText =
                (TextView) findViewById(R.id.game_results_coin_award_val_id);
        bonusText = (TextView) findViewById(R.id.game_results_bonus_text);

        // Shindig stars
        shindigIcon = (ImageView) findViewById(R.id.game_results_shindig_icon);
        shindigText = (TextView) findViewById(R.id.game_results_shindig_text);

        storeButton =
                (Button) findViewById(R.id.game_results_store_button);

        alravanButton =
                (ImageView) findViewById(R.id.game_results_alravan_button);

        coinAwardImage = (ImageView) findViewById(R.id.game_results_coin_award_image_id);

        coinAwardLayout = (LinearLayout) findViewById(R.id.game_results_coin_award_layout_id);
        coinAwardImages[0] = (ImageView) findViewById(R.id.game_results_coin_award_image_1);
        coinAwardImages[0].setVisibility(View.GONE);
        coinAwardImages[1] = (ImageView) findViewById(R.id.game_results_coin_award_image_2);
        coinAwardImages[1].setVisibility(View.GONE);
        coinAwardImages[2] = (ImageView) findViewById(R.id.game_results_coin_award_image_3);
        coinAwardImages[2].setVisibility(View.GONE);
        coinAwardImages[3] = (ImageView) findViewById(R.id.game_results_coin_award_image_4);
        coinAwardImages[3].setVisibility(View.GONE);

        cardFoundPopupLayout = (RelativeLayout) findViewById(R.id.card_found_popup_layout);
        cardFoundTitleText = (TextView) findViewById(R.id.card_found_popup_title_text);
        cardFoundCloseButton = (ImageView) findViewById(R.id.card_found_popup_close_button);
        cardFoundImage = (ImageView) findViewById(R.id.card_found_popup_image);
        cardFoundViewButton = (Button) findViewById(R.id.card_found_popup_view_button);
        cardFoundCountText = (TextView) findViewById(R.id.card_found_popup_count);
        cardFoundEpisodeText = (TextView) findViewById(R.id.card_found_popup_episode_text);
        cardFoundCollectText = (TextView) findViewById(R.id.card_found_popup_collect_text);
        cardFoundStarLayout = (FrameLayout) findViewById(R.id.card_found_popup_star_layout);
        cardFoundStarLit = (ImageView) findViewById(R.id.card_found_popup_star_lit);
        cardFoundAnimatedImage = (ImageView) findViewById(R.id.card_found_animated_image);

        specialUnlockLayout = (RelativeLayout) findViewById(R.id.special_unlock_layout);
        specialUnlockText = (TextView) findViewById(R.id.special_unlock_text2);
        specialUnlockIcon = (ImageView) findViewById(R.id.special_unlock_icon);
        specialUnlockButton = (AlravanButton) findViewById(R.id.special_unlock_button);
    }

    /**
     * Shows the shindig icon and a count such as "4/12" while a shindig objective is active (a
     * non-empty objective name); otherwise both views are hidden.
     */
    private void updateShindigInfo() {
        MyGamePlayActivity activity = getParentActivity();
        int scoreThisLevel = ToonInGameJNI.getStatCount(activity.getShindigActiveObjective());

        // replace display if need to offer some starsAvailable to collect.
        if (activity.getShindigActiveObjective().length() > 0) {
            String iconFile = ToonInGameJNI.getShindigIcon();
            PatchingUtils.populateWithImage(getContext(), iconFile + ".png", shindigIcon);

            int starsAvailable = ToonInGameJNI.getActiveShindigUncollectedCount();
            String suffix = "/" + starsAvailable;
            String text = scoreThisLevel + suffix;
            Spannable content = UIUtils.scaleSuffix(text, suffix, 0.50f);
            shindigText.setText(content);

            shindigIcon.setVisibility(View.VISIBLE);
            shindigText.setVisibility(View.VISIBLE);

            UIUtils.animateIcon(shindigIcon);
        } else {
            shindigIcon.setVisibility(View.INVISIBLE);
            shindigText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each star gets its own fade-in instance, because playStarAnimationN sets a listener on the
     * animation object; a shared object would keep only the last listener and hide the wrong
     * flash.
     */
    private void loadFadeAnimations() {
        starFlashAnimation1 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        starFlashAnimation1.setDuration(250);

        starFlashAnimation2 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        starFlashAnimation2.setDuration(250);

        starFlashAnimation3 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        starFlashAnimation3.setDuration(250);
    }

    /**
     * Wires every button on the screen. The empty listeners on the menu, the card popup and the
     * special unlock panel make those views clickable, so taps on them are consumed and do not
     * reach views beneath.
     */
    private void setClickListeners() {
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GameResultsLayout.nextPressed = true;
                onNextClicked();
            }
        });

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onRetryClicked();
            }
        });

        storeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onStoreClicked(); }
        });

        alravanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlravanClicked();
            }
        });

        UIUtils.addTouchEffect(alravanButton);

        cardFoundPopupLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) { }
        });

        cardFoundCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onCardPopupClosed();
            }
        });
        UIUtils.addTouchEffect(cardFoundCloseButton);

        cardFoundViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!navigationInProgress) {
                    onCardPopupClosed();
                }
            }
        });

        specialUnlockLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) { }
        });

        specialUnlockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideSpecialUnlockFromDialog();
            }
        });

        for (int i = 0; i < starLayouts.length; ++i) {
            final int star = i;
            starImages[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Tapping a star shows the score threshold for that star, anchored to its
                    // frame. The offset is half the gap between display and layout height: a 1920
                    // px display and a 1600 px layout give 160 px.
                    int score = ToonInGameJNI.getActiveLevelStarThreshold(star);
                    StarDetailLayout detailLayout = (StarDetailLayout) findViewById(R.id.star_detail_layout);
                    int bottomMargin = (ToonApplication.getDisplaySize().y - getHeight()) / 2;
                    detailLayout.show(score, starLayouts[star], new int[]{0, -bottomMargin}, false);
                }
            });
        }
    }

    /**
     * Puts the bonus text in its resting state with zero-length animations kept after they end:
     * fully transparent and tilted -15 degrees around its top-left corner, until showBonusPopup
     * fades it in.
     */
    private void animateBonusText() {
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(0);
        fade.setFillAfter(true);

        RotateAnimation rotate = new RotateAnimation(
                0, -15
        );
        rotate.setDuration(0);
        rotate.setFillAfter(true);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(fade);
        set.addAnimation(rotate);
        set.setFillAfter(true);

        bonusText.startAnimation(set);
    }

    /**
     * Starts a new attempt at the level. It first sets the mulligan count to 1, then stops the
     * receiver, sets state -1 so exitLayoutIfActive will not exit again, and hides the screen.
     */
    private void doRetry() {
        MyGamePlayActivity activity = getParentActivity();
        if (activity != null) {
            // Make sure we set mulligan to one.
            ToonInGameJNI.setMulligansUsed(1);
            activity.retryGame();
            LocalBroadcastManager.getInstance(ToonApplication.getAppContext()).unregisterReceiver(resultsReceiver);
            setGameResultsState(-1);
            Log.v("gameresultstate", "retryGame() set gameresultsState to -1");
            activity.showGameResultsScreen(false);
        }
    }

    /**
     * Flies the deck icon from the card layer onto the alravan button, then runs the spotlight.
     */
    private void animateCardToAlravanButton() {
        // Zone ids are one-based here, so subtracting 1 gives the deck index.
        int zoneIndex = ToonInGameJNI.getActiveLevelZoneId() - 1;

        // load the deck icon into the animated image layer.
        try {
            String iconFile = ToonInGameJNI.getDeckIconImageFileName(zoneIndex);
            PatchingUtils.populateWithImage(getContext(), iconFile, cardFoundAnimatedImage, R.drawable.deck_back_bb_dim);
        } catch (OutOfMemoryError e) {
            Log.e(GameResultsLayout.class.getSimpleName(), e.toString());
            MeldelixCrashManager.logHandledException(e);
        }

        // get the widget positions on screen.
        int[] cardLocation = new int[]{0, 0};
        int[] buttonLocation = new int[]{0, 0};
        // Screen positions of both views give the translate delta, so the icon lands on the button
        // even when the two views sit in different parents.
        cardFoundAnimatedImage.getLocationOnScreen(cardLocation);
        alravanButton.getLocationOnScreen(buttonLocation);

        cardFoundAnimatedImage.setVisibility(View.VISIBLE);

        AnimationSet set = new AnimationSet(true);
        set.setDuration(1100);

        AlphaAnimation fade = new AlphaAnimation(0.80f, 0.0f);
        fade.setDuration(1100);

        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, buttonLocation[0] - cardLocation[0],
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, buttonLocation[1] - cardLocation[1]
        );
        translate.setDuration(1100);

        RotateAnimation rotate = new RotateAnimation(
                0.0f, 15.0f, Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(1100);

        // Shrinks to 38% while pivoting on the right edge and one height above the top, which
        // pulls the shrinking icon up and right toward the button.
        ScaleAnimation scale = new ScaleAnimation(
                1.0f, 0.38f,
                1.0f, 0.38f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        scale.setDuration(1100);

        set.addAnimation(fade);
        set.addAnimation(translate);
        set.addAnimation(rotate);
        set.addAnimation(scale);

        cardFoundAnimatedImage.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(final Animation animation) {
                cardFoundAnimatedImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // The spotlight starts together with the flight, not after its end listener fires.
        showSpotlight();
    }

    /**
     * Dims the screen around the spotlight image with four black strips: full-height strips left
     * and right of it, and strips above and below it as wide as the image. For a 80x80 focus at
     * (100, 200) on a 1080x1920 display: left is 100 wide, right is 900 wide at x 180, top is
     * 80x200 at x 100, bottom is 80x1640 at y 280. All five views fade from 70% to 0 over 4 s, and
     * the strips then remove themselves from menuLayout.
     */
    private void showSpotlight() {
        Point displaySize = ToonApplication.getDisplaySize();

        final ImageView focus = (ImageView) findViewById(R.id.game_results_spotlight);
        focus.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) focus.getLayoutParams();

        // punch a hole left, right, bottom, top, for a 4-rect overlay. focus is the focus point.
        int[] focusLocation = new int[2];
        focus.getLocationOnScreen(focusLocation);
        int x1 = focusLocation[0];
        int y1 = focusLocation[1];
        int x2 = x1 + layoutParams.width;
        int y2 = y1 + layoutParams.height;

        // punch the left
        final View leftView = new View(getContext());
        menuLayout.addView(leftView);
        RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
        leftLayoutParams.width = x1;
        leftLayoutParams.height = displaySize.y;
        leftLayoutParams.leftMargin = 0;
        leftLayoutParams.bottomMargin = 0;
        leftView.setLayoutParams(leftLayoutParams);

        // punch the right
        final View rightView = new View(getContext());
        menuLayout.addView(rightView);
        RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
        rightLayoutParams.width = displaySize.x - x2;
        rightLayoutParams.height = displaySize.y;
        rightLayoutParams.leftMargin = x2;
        rightLayoutParams.bottomMargin = 0;
        rightView.setLayoutParams(rightLayoutParams);

        // punch the top
        final View topView = new View(getContext());
        menuLayout.addView(topView);
        RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
        topLayoutParams.width = layoutParams.width;
        topLayoutParams.height = y1;
        topLayoutParams.leftMargin = x1;
        topLayoutParams.topMargin = 0;
        topView.setLayoutParams(topLayoutParams);

        // punch the bottom
        final View bottomView = new View(getContext());
        menuLayout.addView(bottomView);
        RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
        bottomLayoutParams.width = layoutParams.width;
        bottomLayoutParams.height = displaySize.y - y2;
        bottomLayoutParams.leftMargin = x1;
        bottomLayoutParams.topMargin = y2;
        bottomView.setLayoutParams(bottomLayoutParams);

        ArrayList<View> views = new ArrayList<View>();
        views.add(focus);
        views.add(leftView);
        views.add(rightView);
        views.add(topView);
        views.add(bottomView);

        for (View view : views) {
            final boolean spotlight = view == focus;
            AlphaAnimation fade = new AlphaAnimation(0.70f, 0.00f);
            fade.setDuration(4000);

            // Kept after the end so the spotlight image stays invisible rather than snapping back
            // to full opacity.
            fade.setFillAfter(true);
            view.startAnimation(fade);

            if (!spotlight) {
                view.setBackgroundColor(0xff000000);

                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!spotlight) {
                            menuLayout.removeView(view);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Flashes star 0 with its 250 ms fade-in and hides the flash when it ends; star 1 and star 2
     * use the same steps with their own views and animations.
     */
    private void playStarAnimation1() {
        if (starFlashImages[0] != null) {
            starFlashImages[0].startAnimation(starFlashAnimation1);
            starFlashImages[0].setVisibility(View.VISIBLE);
            starFlashAnimation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    starFlashImages[0].setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
    }

    private void playStarAnimation2() {
        if (starFlashImages[1] != null) {
            starFlashImages[1].startAnimation(starFlashAnimation2);
            starFlashImages[1].setVisibility(View.VISIBLE);
            starFlashAnimation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    starFlashImages[1].setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
    }

    private void playStarAnimation3() {
        if (starFlashImages[2] != null) {
            starFlashImages[2].startAnimation(starFlashAnimation3);
            starFlashImages[2].setVisibility(View.VISIBLE);
            starFlashAnimation3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    starFlashImages[2].setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
    }

    /**
     * Shows the level bonus, or hides the text when the bonus is 0. A bonus of 1234 shows "BONUS"
     * and "1,234" on two lines in the default locale. The text shrinks from double size around its
     * centre while fading in over 250 ms.
     */
    private void showBonusPopup() {
        int bonusAward = ToonInGameJNI.getActiveLevelBonusPoints();
        if (bonusAward == 0) {
            bonusText.setVisibility(View.GONE);
        } else {
            bonusText.setText("BONUS\n" + NumberFormat.getNumberInstance().format(bonusAward));
            bonusText.setVisibility(View.VISIBLE);

            AnimationSet set = new AnimationSet(true);
            set.setFillAfter(true);

            ScaleAnimation scale = new ScaleAnimation(
                    2.0f, 1.0f, 2.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            scale.setDuration(250);
            scale.setFillAfter(true);

            AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
            fade.setDuration(250);
            fade.setFillAfter(true);

            // A constant -15 degree rotation, kept after the end, preserves the tilt that
            // animateBonusText set up while the scale and fade play.
            RotateAnimation rotate = new RotateAnimation(
                    -15, -15
            );
            rotate.setDuration(251);
            rotate.setFillAfter(true);

            set.addAnimation(scale);
            set.addAnimation(fade);
            set.addAnimation(rotate);
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bonusText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            bonusText.startAnimation(set);
        }
    }

    /**
     * A store choice from the ability prompt opens the store on tab 1. On a lost level it leaves
     * at once; on a won level nextState stays Store until updateGameResults reaches its navigation
     * step, which the jump to tick 300 makes due.
     */
    public void onEventMainThread(AbilityPromptToStoreButtonEvent e) {
        nextState = NextState.Store;
        MyStoreCombinedActivity.startTab = 1;
        applyPendingNext();
    }

    /**
     * Only the spinner popup's run button starts the retry; other spinner events are ignored here.
     */
    public void onEventMainThread(BoostSpinnerEvent e) {
        if (e.EventType == BoostSpinnerEvent.BoostSpinnerEventType.PopupRunButton) {
            doRetry();
        }
    }

    public void onEventMainThread(StarDetailFinishedEvent e) {
        starDetailPending = false;
    }

    /**
     * Undoes the EventBus registration done in onFinishInflate and drops the button listeners, so
     * the screen no longer reacts to events or taps.
     */
    public void clearClickListeners() {
        EventBus bus = EventBus.getDefault();
        bus.unregister(this);

        menuLayout.setOnClickListener(null);
        nextButton.setOnClickListener(null);
        retryButton.setOnClickListener(null);
        storeButton.setOnClickListener(null);
        alravanButton.setOnClickListener(null);

        cardFoundPopupLayout.setOnClickListener(null);
        cardFoundCloseButton.setOnClickListener(null);
        cardFoundViewButton.setOnClickListener(null);

        specialUnlockLayout.setOnClickListener(null);
        specialUnlockButton.setOnClickListener(null);
    }

    /**
     * Handles the Next button, which reads "retry" on a lost level. Taps are ignored while the
     * buy-lives popup shows or another action runs. On a lost level with hearts left it opens the
     * boost spinner (unless this is a first-time-user-experience level) or retries. With no hearts
     * it offers gift or bought lives and re-enables the button. On a won level it leaves and
     * prompts the store.
     */
    public void onNextClicked() {
        MeldelixCrashManager.leaveBreadcrumb("Game Results Next Button");
        final MyGamePlayActivity activity = getParentActivity();

        boolean popupVisible = Popup.isShowing("fragment_buy_lives", activity.getSupportFragmentManager()) || navigationInProgress;
        if (!popupVisible) {
            navigationInProgress = true;
            nextButton.setEnabled(false);

            final boolean levelSuccess = activity.getLevelSuccess();
            if (!levelSuccess) {
                resetNavFlags();
                if (ToonInGameJNI.getNumHeartsAvailable() > 0) {
                    for (int i = 0; i < 4; ++i) {
                        coinAnimations[i] = null;
                    }
                    if (AlravanJNI.isBoostSpinActive() && !levelIsFtue) {
                        Popup.show(BoostSpinnerPopup.newInstance(), "fragment_boost_slot_popup", activity);
                    } else {
                        doRetry();
                    }
                } else {
                    if (GiftLivesDialogFragment.shouldShow()) {
                        GiftLivesDialogFragment f = GiftLivesDialogFragment.newInstance();
                        f.setCancelable(false);
                        f.show(activity.getSupportFragmentManager(), "gift_lives_dialog_fragment");
                    } else {
                        Popup.show(BuyLivesDialogFragment.newInstance(), "fragment_buy_lives", activity);
                    }

                    // Navigation did not happen, so the guard and the button are released for
                    // another try after the lives dialog.
                    navigationInProgress = false;
                    nextButton.setEnabled(true);
                }
            } else {
                GameResultsLayout.nextPressed = true;
                GameResultsLayout.storePressed = false;
                GameResultsLayout.alravanBinPressed = false;
                exitLayout(true);
            }
        }
    }

    /**
     * Leaves through the alravan button without prompting the store, telling the native layer
     * whether the level was just completed.
     */
    public void onAlravanClicked() {
        MeldelixCrashManager.leaveBreadcrumb("Game Results Alravan Button");
        GameResultsLayout.nextPressed = false;
        GameResultsLayout.storePressed = false;
        GameResultsLayout.alravanBinPressed = true;

        ToonInGameJNI.alravanBinGCButtonPressed(ToonInGameJNI.isActiveLevelJustCompleted());
        exitLayout(false);
    }

    /**
     * Handles the Retry button, which reads "quit" on a lost level. On a won level it follows the
     * same hearts, spinner and lives-dialog steps as Next on a lost level. On a lost level it
     * leaves the screen.
     */
    public void onRetryClicked() {
        MeldelixCrashManager.leaveBreadcrumb("Game Results Retry Button");
        final MyGamePlayActivity activity = getParentActivity();

        boolean popupVisible = Popup.isShowing("fragment_buy_lives", activity.getSupportFragmentManager()) || navigationInProgress;
        if (!popupVisible) {
            navigationInProgress = true;
            retryButton.setEnabled(false);
            resetNavFlags();

            final boolean levelSuccess = activity.getLevelSuccess();
            if (levelSuccess) {
                if (ToonInGameJNI.getNumHeartsAvailable() > 0) {
                    for (int i = 0; i < 4; ++i) {
                        coinAnimations[i] = null;
                    }
                    if (AlravanJNI.isBoostSpinActive() && !levelIsFtue) {
                        Popup.show(BoostSpinnerPopup.newInstance(), "fragment_boost_slot_popup", activity);
                    } else {
                        doRetry();
                    }
                } else {
                    if (GiftLivesDialogFragment.shouldShow()) {
                        GiftLivesDialogFragment f = GiftLivesDialogFragment.newInstance();
                        f.setCancelable(false);
                        f.show(activity.getSupportFragmentManager(), "gift_lives_dialog_fragment");
                    } else {
                        Popup.show(BuyLivesDialogFragment.newInstance(), "fragment_buy_lives", activity);
                    }

                    navigationInProgress = false;
                    retryButton.setEnabled(true);
                }
            } else {
                exitLayout(true);
            }
        }
    }

    /**
     * exitLayout runs before the breadcrumb, the native notice and the activity's store mark, so
     * those three steps happen after the screen is already hidden.
     */
    public void onStoreClicked() {
        GameResultsLayout.nextPressed = false;
        GameResultsLayout.storePressed = true;
        GameResultsLayout.alravanBinPressed = false;

        exitLayout(true);

        MeldelixCrashManager.leaveBreadcrumb("Game Results Store Button");
        ToonInGameJNI.alravanBinGCButtonPressed(ToonInGameJNI.isActiveLevelJustCompleted());
        getParentActivity().markForStoreInsteadOfMapOnReturn();
    }

    public boolean isCardPopupVisible() {
        return cardFoundPopupLayout.getVisibility() == View.VISIBLE;
    }

    public int getGameResultsState() {
        return gameResultsState;
    }

    /**
     * Closing the card popup fades it out and flies the deck icon to the alravan button. A
     * completed deck also opens the prize popup, and updateGameResults keeps the objectives
     * waiting while that popup shows.
     */
    public void onCardPopupClosed() {
        getParentActivity().animateViewFadeOut(cardFoundPopupLayout);
        animateCardToAlravanButton();

        int activeLevelZoneNumber = ToonInGameJNI.getActiveLevelZoneId() - 1;
        if (ToonInGameJNI.isDeckComplete(activeLevelZoneNumber)) {
            Popup.show(CardCollectionsPrizePopup.newInstance(), "fragment_card_prize_popup", getParentActivity());
        }
    }

    public boolean isSpecialUnlockVisible() {
        return specialUnlockLayout.getVisibility() == View.VISIBLE;
    }

    public void hideSpecialUnlock() {
        getParentActivity().animateViewFadeOut(specialUnlockLayout);
    }

    public void hideSpecialUnlockFromDialog() {
        getParentActivity().animateViewFadeOut(specialUnlockLayout);
    }

    /**
     * Exits only from a set-up screen. State 0 means not set up or already exited, and -1 means a
     * retry already closed it.
     */
    public void exitLayoutIfActive() {
        if (gameResultsState > 0) {
            exitLayout(true);
        }
    }

    /**
     * Prepares a new results screen from the finished run and must be called before
     * updateGameResults. It re-enables the buttons, freezes the game, reads the outcome from the
     * native layer, grants unlock goods, coins and hearts, fills the objective rows, hides the
     * stars and coin award, and starts the clock at state 2 and tick 0.
     */
    public void setupGameResults() {
        ToonApplication.resetGrantLifeOnCrash();
        navigationInProgress = false;
        retryButton.setEnabled(true);
        nextButton.setEnabled(true);

        MyGamePlayActivity activity = getParentActivity();

        // Disable the pause button
        activity.enablePauseButton(false);

        // Freeze the game
        activity.pauseGameEngine();

        updateShindigInfo();

        ToonApplication.resumeHeartbeat();

        boolean firstTimeRun = ToonInGameJNI.isActiveLevelFirstTimeCompleted();
        boolean hasCompletedLevel = ToonInGameJNI.isActiveLevelJustCompleted();
        int lastStars = ToonInGameJNI.getActiveLevelStarsPreviouslyEarned();
        int rewardId = ToonInGameJNI.getActiveLevelId();
        final int rewardOrdinal = ToonInGameJNI.getActiveLevelOrdinal();
        levelIsFtue = ToonInGameJNI.isActiveLevelFTUE();
        cardTypeCollected = ToonInGameJNI.getCardTypeCollectedThisTurn();

        ToonInGameJNI.saveLevelStatuses(true);
        ToonInGameJNI.upgradeManagerPostGameUpdate();

        if (hasCompletedLevel) {
            int newStars = ToonInGameJNI.getActiveLevelStarsJustEarned();
            if (newStars - lastStars > 0) {
            }
        }

        pendingUnlockIndex = -1;

        // On a first-time completion the good tied to this level's unlock is granted; only the
        // first matching entry in the unlock list is used.
        if (firstTimeRun) {
            int numUnlocks = ToonInGameJNI.getNumUnlocks();
            for (int i = 0; i < numUnlocks; ++i) {
                int unlockRewardId = ToonInGameJNI.getUnlockLevelId(i);
                if (rewardId == unlockRewardId) {
                    pendingUnlockIndex = i;
                    unlockGoodCode = ToonInGameJNI.getUpgradeGoodCode(pendingUnlockIndex);
                    ToonInGameJNI.grantGood(unlockGoodCode);
                    break;
                }
            }

            AlravanExperiments.getExperiment("lt_hasoffers_levelcomplete");
            boolean shouldReportLevel = false;
            // With the constant selector, the case 3 branch runs, which reports only levels named
            // in the configured list.
            switch (3) {
                case 2:
                    shouldReportLevel = true;
                    break;
                case 3: {
                    final String reportingLevels = AlravanConfigManager.getHasOffersReportingLevels();
                    // The pattern strips whitespace around commas, so a setting of "12, 40 ,77"
                    // yields "12", "40" and "77", compared against the level id written in
                    // decimal.
                    final ArrayList<String> reportVec = new ArrayList<String>(Arrays.asList(reportingLevels.split("\\s*,\\s*")));
                    for (int j = 0; j < reportVec.size(); j++) {
                        String reportLevelId = reportVec.get(j);
                        if (Integer.toString(rewardId).equals(reportLevelId)) {
                            shouldReportLevel = true;
                            break;
                        }
                    }
                    break;
                }
            }

            // Runs only for a first-time completion of a level named in the configured list.
            if (shouldReportLevel) {
                h conversion = h.a();
                conversion.e(AlravanJNI.getPid());
                conversion.a(rewardId);
                conversion.a("level_achieved");
            }
        }

        Context context = ToonApplication.getAppContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SocialNetwork_AppUsingFriendDataLoaded");
        filter.addAction("LevelLeaderboardDataLoaded");
        LocalBroadcastManager.getInstance(context).registerReceiver(resultsReceiver, filter);

        leaderboardLayout.loadLeaders(activity, ToonInGameJNI.getActiveLevelId(), "level_end");

        final boolean levelSuccess = activity.getLevelSuccess();
        // On a lost level, Next reads "retry" and Retry reads "quit", matching the branches in
        // onNextClicked and onRetryClicked. The list stays hidden until advanceResultsState fades
        // it in.
        if (levelSuccess) {
            nextButton.setText(AlravanLocalization.Translate("next"));
            retryButton.setText(AlravanLocalization.Translate("retry"));
        } else {
            objectiveListView.setVisibility(View.GONE);
            nextButton.setText(AlravanLocalization.Translate("retry"));
            retryButton.setText(AlravanLocalization.Translate("quit"));
        }

        if (levelSuccess) {
            ToonInGameJNI.finalizeCardCollection();

            RateMePopup.levelOrdinal = rewardOrdinal;

            // The hat popup only gets the level ordinal on a first completion; 0 is passed
            // otherwise.
            if (firstTimeRun) {
                HatUnlockedPopup.levelOrdinal = rewardOrdinal;
            } else {
                HatUnlockedPopup.levelOrdinal = 0;
            }
        } else {
            ToonInGameJNI.resetCardCollection();

            RateMePopup.levelOrdinal = 0;
            HatUnlockedPopup.levelOrdinal = 0;
        }

        TextView text = (TextView) findViewById(R.id.game_results_title_id);
        text.setText(" " + AlravanLocalization.Translate("level_number", "level", rewardOrdinal) + " ");

        scoreObjectiveIndex = -1;
        ObjectiveViewAdapter adapter = (ObjectiveViewAdapter) objectiveListView.getAdapter();
        int levelTaskCount = ToonInGameJNI.getActiveLevelTaskCount();
        // getItem is called for every task index, so the adapter must already hold at least one
        // row per level task. Each row starts not complete, with its final count as text.
        for (int i = 0; i < levelTaskCount; ++i) {
            ObjectiveViewData item = adapter.getItem(i);
            int statCount = ToonInGameJNI.getActiveLevelTaskCountCompleted(i);
            int statGoal = ToonInGameJNI.getActiveLevelTaskCountRequired(i);
            boolean complete = false;

            item.setValue(LevelTaskHelper.formatCount(statCount, statGoal), complete, false);

            if (ToonInGameJNI.getActiveLevelTaskType(i).compareTo("Score") == 0) {
                scoreObjectiveIndex = i;
            }
        }

        // When the level has no score objective, add one after the level's tasks.
        if (scoreObjectiveIndex == -1 && activity.getLevelSuccess()) {
            scoreObjectiveIndex = levelTaskCount;

            int starATarget = ToonInGameJNI.getActiveLevelStarThreshold(0);
            ObjectiveViewData viewData = new ObjectiveViewData(LevelTaskHelper.getTaskName("Score", false), LevelTaskHelper.formatCountProgress(0, starATarget, 0.0f), false);
            adapter.add(viewData);
        }

        adapter.notifyDataSetChanged();

        for (int i = 0; i < 3; ++i) {
            starLayouts[i].setVisibility(View.INVISIBLE);
            starFlashImages[i].setVisibility(View.GONE);
            starFilled[i] = false;
        }

        activity.showGameResultsScreen(true);
        activity.resetRetryState();
        activity.precacheInterstitialAd();

        gameResultsState = 2;
        Log.v("gameresultstate", "setupGameResults() set gameresultsState to 2");
        animTick = 0;
        scoreAnimStarted = false;

        // Cards
        cardPopupShown = false;

        if (levelSuccess) {
            ToonInGameJNI.grantHeartOnLevelComplete();
        }

        // The balance is read before grantCoins adds the award below, so the counter can count up
        // from the old value; the long balance is narrowed to int.
        long coins = EconomyHelper.getCoinBalance();
        coinsBeforeAward = (int) coins;
        coinsValueText.setText(String.valueOf(coins));

        int coinCount = ToonInGameJNI.getStatCount("CollectCoins");
        int bigCoinCount = ToonInGameJNI.getStatCount("CollectBigCoins");
        int bigCoinValue = AlravanConfigManager.getBigCoinCurrencyValue();
        int coinBagCount = ToonInGameJNI.getStatCount("CollectCoinBags");
        int coinBagValue = AlravanConfigManager.getCoinBagCurrencyValue();

        // coins earned in the level
        int coinReward = coinCount + bigCoinCount * bigCoinValue + coinBagCount * coinBagValue;
        String coinAwardString = "+" +
                NumberFormat.getNumberInstance().format(coinReward);
        coinAwardValueText.setText(coinAwardString);

        coinAwardStarted = false;
        coinAwardTotal = coinReward;

        // Load objective stats for awarding.
        starsJustEarned = ToonInGameJNI.getActiveLevelStarsJustEarned();
        taskCount = ToonInGameJNI.getActiveLevelTaskCount();
        taskTypes = new String[taskCount];
        for (int i = 0; i < taskCount; ++i) {
            taskTypes[i] = new String(ToonInGameJNI.getActiveLevelTaskType(i));
        }

        earnedScore = ToonInGameJNI.getActiveLevelEarnedScore();
        starProgress = ToonInGameJNI.getActiveLevelProgressTowardsStar(0, earnedScore);
        starProgress += ToonInGameJNI.getActiveLevelProgressTowardsStar(1, earnedScore);
        starProgress += ToonInGameJNI.getActiveLevelProgressTowardsStar(2, earnedScore);
        // A completed level always shows at least its first star, even if its score gives less
        // than a full star.
        starProgress = hasCompletedLevel ? Math.max(starProgress, 1.0f) : starProgress;

        if (coinReward > 0) {
            EconomyHelper.grantCoins(coinReward, 0, getParentActivity().mFrame);
        }

        // The ability prompt is only offered on a completed level with no unlock to show, so the
        // two popups never compete for the same run.
        if (pendingUnlockIndex == -1 && hasCompletedLevel) {
            abilityPromptItem = AbilityPromptPopup.getPromptItem();
        }

        // hide the coin award until it animates
        coinAwardImage.setVisibility(View.INVISIBLE);
        coinAwardValueText.setVisibility(View.INVISIBLE);
        storeButton.setVisibility(View.INVISIBLE);

        AlravanJNI.ClearSelectedBoostsVec();

        // load up the deck image on the alravan button
        try {
            // The button always shows deck 0's icon; running out of memory while loading it is
            // logged and reported and setup carries on.
            String iconFile = ToonInGameJNI.getDeckIconImageFileName(0);
            PatchingUtils.populateWithImage(getContext(), iconFile, alravanButton, R.drawable.deck_back_bb_dim);
        } catch (OutOfMemoryError e) {
            Log.e(GameResultsLayout.class.getSimpleName(), e.toString());
            MeldelixCrashManager.logHandledException(e);
        }
    }

    /**
     * Runs one tick of the results screen. A won level shows the card popup first and waits while
     * it or the card prize popup is visible. It then animates objectives and stars, runs the coin
     * award after tick 80, and handles unlocks, the ability prompt or queued navigation, one per
     * call. A lost level hands the tick to advanceResultsState.
     */
    public void updateGameResults() {
        MyGamePlayActivity activity = getParentActivity();
        final boolean levelSuccess = activity.getLevelSuccess();
        if (levelSuccess) {
            showCardFoundPopup();

            // block the objectives from updating unless the card popup has been dismissed.
            if (cardFoundPopupLayout.getVisibility() == View.VISIBLE
                    || Popup.isShowing("fragment_card_prize_popup", getParentActivity().getSupportFragmentManager())) {
                return;
            }

            updateObjectives();
            if (scoreAnimStarted) {
                updateStarReveal();
            }

            // Award coins after awarding a few objectives.
            boolean delayCoins = animTick > fixedTick * 4;
            if (coinAwardTotal > 0 && delayCoins) {
                animateCoinAward(100.0f);
            }

            // Show special unlocks and ability prompts, then run any pending navigation.
            if (animTick >= fixedTick * starsJustEarned) {
                if (pendingUnlockIndex > -1) {
                    Item currencyItem = EconomyHelper.getEconomyItemToBuyGood(unlockGoodCode);
                    if (currencyItem != null) {
                        specialUnlockText.setText(currencyItem.getName());
                        String iconUserData = EconomyHelper.parseIconFileNameFromUserData(currencyItem.getXData());
                        String iconFile = iconUserData + ".png";
                        PatchingUtils.populateWithImage(getParentActivity(), iconFile, specialUnlockIcon, false);
                    }
                    MyStoreCombinedActivity.highlightGoodCode = unlockGoodCode;

                    // In the unlock-on-install experiment, unlocks from the first three zones are
                    // granted without showing the panel.
                    boolean showUnlockDialog = !ToonInGameJNI.getUpgradeInfirstThreeZones(pendingUnlockIndex);
                    if (!AlravanJNI.isUserInUnlockEpisodesOnInstallExperiment() || showUnlockDialog) {
                        activity.animateViewFadeIn(specialUnlockLayout);
                    }
                    pendingUnlockIndex = -1;
                } else if (abilityPromptItem != null) {
                    Popup.show(AbilityPromptPopup.newInstance(abilityPromptItem), "fragment_ability_prompt", activity);
                    abilityPromptItem = null;
                } else {
                    if (nextState == NextState.Continue) {
                        onNextClicked();
                    } else if (nextState == NextState.Retry) {
                        onRetryClicked();
                    } else if (nextState == NextState.Store) {
                        onStoreClicked();
                    } else if (nextState == NextState.AlravanBin) {
                        onAlravanClicked();
                    }
                }

                nextState = NextState.None;
            }

            // The won-level clock stops at tick 100, which is also the coin award's end tick, so
            // the counter settles on the full total.
            if (animTick < fixedTick * 5) {
                ++animTick;
            }
        } else {
            advanceResultsState();
        }
    }

    /**
     * Binds the views before the listeners and the bonus text setup, which use them, and starts at
     * state 0. It also registers on the bus that clearClickListeners later leaves. None of this
     * runs in the layout editor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            scoreObjectiveIndex = -1;

            // Bind and adapt the views.
            bindViews();
            loadFadeAnimations();
            setClickListeners();
            animateBonusText();

            mainHandler = new Handler(Looper.getMainLooper());

            gameResultsState = 0;
            Log.v("gameresultstate", "onFinishInflate() set gameresultsState to 0");
            scoreAnimStarted = false;

            // Add to the bus
            EventBus bus = EventBus.getDefault();
            bus.register(this);
        }
    }

    public void setCurrentLevel(int currentLevel) {
        this.currentLevel = currentLevel;
    }

    public void setGameResultsState(int state)
    {
        gameResultsState = state;
    }

    /**
     * Must be called before setupGameResults, which reads and extends this adapter.
     */
    public void setObjectivesAdapter(ObjectiveViewAdapter adapter)
    {
        objectiveListView.setAdapter(adapter);
    }


    /**
     * Navigation queued by events: None means nothing pending, and each other value maps to the
     * matching button handler.
     */
    public enum NextState {
        None,
        Continue,
        Retry,
        Store,
        AlravanBin;
    }
}
