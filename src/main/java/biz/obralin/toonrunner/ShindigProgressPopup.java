/*
 * Shows the progress popup for the current shindig event: a score bar, three goal tiers with
 * chests, a reward preview panel and an end-of-event overlay, all read from ToonInGameJNI. Tapping
 * a chest either previews what that tier pays or asks ToonInGameJNI to grant its reward. A grant
 * that stays pending records the tier in collectingTier, spins a loading icon and arms a timeout
 * that closes the popup; an immediate or later-confirmed grant plays a staggered particle and
 * burst animation that ends by refreshing the tiers. EventBus events, registered in onCreateView
 * and dropped in onDetach, drive the rest: grant completion opens the chest, a collected reward
 * chains to the next tier or jumps to the costume screen, and level refreshes re-check whether the
 * event is over.
 */
package biz.obralin.toonrunner;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.obralin.ethanolaudio.AudioWrapperJNI;
import biz.obralin.toonrunner.Game.ShindigTracker;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.AlravanTrackConstants;
import com.meldelix.alravan.events.EconomyFullSyncEvent;
import com.meldelix.alravan.events.ShindigCollectedEvent;
import com.meldelix.alravan.events.ShindigEventOverCloseEvent;
import com.meldelix.alravan.events.ShindigGrantRewardComplete;
import com.meldelix.alravan.events.ShindigLevelsRefreshed;
import com.meldelix.alravan.events.ShindigRewardGrantedEvent;
import com.meldelix.alravan.managers.ConnectionManager;
import com.meldelix.alravan.managers.AlravanConfigManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Random;

public class ShindigProgressPopup extends ShindigPopup {
    /**
     * Added to the particle stagger span to decide when openChest resets its flags; with 20
     * particles the reset fires 1000 + 1000 = 2000 ms after the chest opens.
     */
    private static final int OPEN_REWARD_ANIM_DURATION_MS = 1000;

    /**
     * True from the start of openChest until its delayed runnable fires; while set, chest taps
     * cannot start a grant and onRewardGrantComplete does nothing.
     */
    boolean rewardOpening = false;

    /**
     * Particle images assigned round-robin by createParticles, so 20 particles get 7, 7 and 6 of
     * these three drawables.
     */
    private static final int[] particleDrawables = new int[]{R.drawable.coin, R.drawable.life_small, R.drawable.buck};

    /**
     * Runs the single 15-second loading-state reset posted in onCreateView; onDetach clears it and
     * sets it to null.
     */
    Handler timeoutHandler;

    View closeButton;
    ImageView loadingArrows;
    TextView loadingText;
    ImageView rewardLoadingIcon;
    /**
     * Tier whose rewards are listed in the preview panel, or -1 when the panel is closed;
     * EconomyFullSyncEvent refills the panel only while this is 0 or more.
     */
    private int selectedTier = -1;
    /**
     * Tier whose grant is waiting for confirmation, or -1; while it is set, chest taps are ignored
     * and checkShindigState makes no changes.
     */
    private int collectingTier = -1;
    /**
     * Paired with grantTimeoutRunnable: both are set when a grant goes pending and both are nulled
     * when it times out, is confirmed or the popup detaches.
     */
    private Handler grantTimeoutHandler = null;
    private Runnable grantTimeoutRunnable = null;

    ImageView earnBackground;
    ImageView earnCellBackground;
    TextView earnTitle1;
    TextView earnTitle2;
    LinearLayout earnLinearLayout;
    View earnTransparentView;

    // back of chests
    ArrayList<ImageView> chestBacks = new ArrayList<ImageView>(3);

    // burst images shown when a chest opens
    ArrayList<ImageView> collectBursts = new ArrayList<ImageView>(3);

    TextView timeRemainingText;

    /**
     * Index 0 is the header icon and indexes 1 to 3 belong to tiers 0 to 2, which is why
     * refreshPrizeTiers uses i + 1.
     */
    ArrayList<ImageView> prizeIcons = new ArrayList<ImageView>(4);
    ArrayList<TextView> prizeCountTexts = new ArrayList<TextView>(3);
    ArrayList<ImageView> prizeCheckIcons = new ArrayList<ImageView>(3);
    ArrayList<ImageView> prizeCountBoxes = new ArrayList<ImageView>(3);

    ArrayList<TextView> chestCollectTexts = new ArrayList<TextView>(3);
    ArrayList<ImageView> chestCollectBacks = new ArrayList<ImageView>(3);

    ArrayList<ImageView> tapCollectBacks = new ArrayList<ImageView>(3);

    /**
     * The six views that form the reward preview panel; setRewardPanelVisible toggles them
     * together, and the EconomyFullSyncEvent handler treats the first one's visibility as the
     * panel's state.
     */
    ArrayList<View> earnViews = new ArrayList<View>(6);

    ViewStub eventOverViewStub;
    ShindigEventOverLayout eventOverLayout;

    /**
     * Filled once by createParticles and reused by every openChest call; openChest reads index 0
     * to post its reset, so this list must not be empty by then.
     */
    private ArrayList<View> particles = new ArrayList<View>(20);

    /**
     * Read from the fragment arguments in onCreate and used only to label the open event as
     * autopop or click.
     */
    private boolean autoPopped;

    /**
     * Decides what a chest tap does, in this order: ignore it while a grant is pending, collect if
     * the tier's reward is available, preview the tier if the score is still below its goal, and
     * otherwise just close the preview panel.
     */
    private void onTierClicked(int tier) {
        if (collectingTier != -1) {
            // if we're trying to collect something, then do nothing
            return;
        }

        // Collection also requires that no chest animation is running, so a second tap during the
        // 2-second open sequence falls through to the goal check below.
        if (ToonInGameJNI.isShindigRewardAvailableForTier(tier) && !rewardOpening) {
            if (ConnectionManager.isConnected(getActivity())) {
                AlravanTrackConstants.ztCount(222, "", "", "collect_bonus", "", String.valueOf(tier), ToonInGameJNI.getShindigId(), 1);

                // If the grant call returns false, nothing else happens: no spinner, no timeout
                // and collectingTier stays -1.
                if (ToonInGameJNI.grantShindigRewardForTier(tier)) {
                    // A pending grant finishes later through ShindigGrantRewardComplete and
                    // onRewardGrantComplete; until then this timeout is the fallback.
                    if (ToonInGameJNI.isGrantRewardPending()) {
                        grantTimeoutHandler = new Handler(Looper.getMainLooper());
                        grantTimeoutRunnable = new Runnable() {
                            @Override
                            public void run() {
                                grantTimeoutHandler = null;
                                grantTimeoutRunnable = null;
                                // The popup closes only if the grant is still outstanding;
                                // onRewardGrantComplete removes this runnable before opening the
                                // chest, so a confirmed grant never reaches here.
                                if (collectingTier >= 0) {
                                    collectingTier = -1;
                                    if (eventOverLayout != null) {
                                        eventOverLayout.setVisibility(View.INVISIBLE);
                                    }

                                    ShindigProgressPopup.this.closePopup();
                                }
                            }
                        };
                        // The configured timeout is in seconds, so a value of 10 posts the
                        // runnable 10000 ms later.
                        grantTimeoutHandler.postDelayed(grantTimeoutRunnable,
                                AlravanConfigManager.getEconomyTimeoutInSeconds() * 1000);
                        collectingTier = tier;

                        // loading animation
                        startLoadingSpin();
                    } else {
                        // The grant completed at once; the chest opens only when the tier reports
                        // a non-empty reward string, otherwise the tap ends with no visible
                        // change.
                        String reward = ToonInGameJNI.getShindigRewardForTier(tier);
                        if (reward != null && !reward.isEmpty()) {
                            showLoadingIndicator();
                            openChest(tier);
                        }
                    }
                }
            } else {
                Popup.showPopup(NoNetworkPopup.newInstance(), "fragment_no_network", getActivity());
            }
        } else if (ToonInGameJNI.getShindigCollectedCount() < ToonInGameJNI.getShindigGoalAtIndex(tier)) {
            AlravanTrackConstants.ztCount(222, "", "", "examine_award", "", String.valueOf(tier), ToonInGameJNI.getShindigId(), 1);

            selectedTier = tier;
            // The loading state for the preview comes from fillTierRewards, which fills
            // earnLinearLayout with this tier's rewards.
            updateLoadingState(fillTierRewards(tier, earnLinearLayout, false), loadingArrows, loadingText);

            // Shows the highlight behind the tapped chest only; for example, tier 1 shows
            // chestBacks[1] and hides 0 and 2.
            for (int i = 0; i < chestBacks.size(); i++) {
                chestBacks.get(i).setVisibility(i == tier ? View.VISIBLE : View.INVISIBLE);
            }

            setRewardPanelVisible(true);
        } else {
            setRewardPanelVisible(false);
        }
    }

    /**
     * Plays the collect animation for one tier: a chest sound, 20 particles flying out from the
     * chest's centre, and a burst over the chest. When the animation ends, a delayed runnable
     * clears rewardOpening and collectingTier and redraws the tiers.
     */
    private void openChest(int tier) {
        rewardOpening = true;

        // play chest opening sound
        AudioWrapperJNI.PlaySoundGroupEvent("SocialEvents", "TreasureChest_01", -1);

        // create animation for chest opening and particles popping out

        // get chest image view
        View chestImage;
        // Tier 0 and 1 map to the first two chests; every other value, including tier 2, uses the
        // third.
        switch (tier) {
            case 0:
                chestImage = rootView.findViewById(R.id.shindig_progress_chest1);
                break;
            case 1:
                chestImage = rootView.findViewById(R.id.shindig_progress_chest2);
                break;
            default:
                chestImage = rootView.findViewById(R.id.shindig_progress_chest3);
                break;
        }

        // get origin point for particles
        int[] particleOrigin = new int[2];
        // Screen coordinates of the chest's top-left corner, shifted by half its size to get its
        // centre; this point becomes each particle's margins.
        chestImage.getLocationOnScreen(particleOrigin);
        particleOrigin[0] += chestImage.getWidth() / 2;
        particleOrigin[1] += chestImage.getHeight() / 2;

        Random rand = new Random();
        long animDelay = 0;
        int offset = 50;

        for (View view : particles) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            lp.leftMargin = particleOrigin[0];
            lp.topMargin = particleOrigin[1];

            view.setLayoutParams(lp);

            // Random direction per particle; the travel is 15% of the parent's size on each axis,
            // so angle 0 gives x 0 and y 0.15, a move straight down by 15% of the parent's height.
            double angle = Math.PI * 2.0 * rand.nextDouble();
            double xModifier = Math.sin(angle) * 0.15;
            double yModifier = Math.cos(angle) * 0.15;

            // Each child animation keeps its own interpolator, because the set is built with
            // false: the movement is linear and the fade accelerates.
            AnimationSet animationSet = new AnimationSet(false);

            TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, (float) xModifier, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, (float) yModifier);
            translate.setDuration(500);
            // Each particle starts 50 ms after the previous one, so the 20th starts at 950 ms and
            // animDelay ends at 1000.
            translate.setStartOffset(animDelay);
            translate.setInterpolator(new LinearInterpolator());
            animationSet.addAnimation(translate);

            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(500);
            alpha.setStartOffset(animDelay);
            alpha.setInterpolator(new AccelerateInterpolator());
            animationSet.addAnimation(alpha);

            // Clears any animation left from an earlier open so the new one starts from the
            // origin.
            view.clearAnimation();
            view.startAnimation(animationSet);

            animDelay += offset;
        }

        // The reset waits for the full stagger plus OPEN_REWARD_ANIM_DURATION_MS; the isAdded
        // check skips redrawing views once the fragment is gone, but the flags are reset either
        // way.
        particles.get(0).postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardOpening = false;
                collectingTier = -1;
                if (isAdded()) {
                    refreshPrizeTiers();
                }
            }
        }, animDelay + OPEN_REWARD_ANIM_DURATION_MS);

        // animDelay is the particle stagger span, 1000 ms with 20 particles. The burst scales and
        // fades in over half of it (500 ms), then fades out over a second 500 ms step.
        animateChestBurst(tier, (int) animDelay);
    }

    /**
     * Two-phase burst: it grows from 1x to 2x around its centre while fading in, then a second
     * animation, started from the end listener, fades it out and hides it. Each phase lasts half
     * of totalParticleDuration.
     */
    private void animateChestBurst(int tier, int totalParticleDuration) {
        final ImageView chestBurst = collectBursts.get(tier);
        chestBurst.setVisibility(View.VISIBLE);

        // True makes the scale and alpha share one interpolator so they run in step.
        AnimationSet animSet = new AnimationSet(true);

        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(totalParticleDuration / 2);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(totalParticleDuration / 2);

        animSet.addAnimation(scaleAnim);
        animSet.addAnimation(alphaAnim);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
                fadeAnim.setDuration(totalParticleDuration / 2);
                fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        chestBurst.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                chestBurst.startAnimation(fadeAnim);

                // The burst is clickable only during the grow phase and stops being clickable once
                // the fade starts.
                chestBurst.setClickable(false);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                chestBurst.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        chestBurst.startAnimation(animSet);
    }

    /**
     * The flag goes into the fragment arguments rather than a field, so onCreate can read it back
     * when the system recreates the fragment.
     */
    public static ShindigProgressPopup newInstance(boolean autopopped) {
        ShindigProgressPopup fragment = new ShindigProgressPopup();

        Bundle args = new Bundle();

        args.putBoolean("autopopped", autopopped);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the flag is set before any base-class setup runs.
        if (getArguments() != null) {
            autoPopped = getArguments().getBoolean("autopopped");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the popup: binds views, draws tiers and progress, creates particles, reports the
        // open, checks whether the event has ended, and registers for EventBus events last.
        rootView = inflater.inflate(R.layout.shindig_progress_popup, container);
        if (rootView != null) {
            // basic popup setup
            closeButton = rootView.findViewById(R.id.shindig_progress_close_button);
            loadingArrows = (ImageView) rootView.findViewById(R.id.shindig_progress_loading_arrows);
            loadingText = (TextView) rootView.findViewById(R.id.shindig_progress_loading_text);
            rewardLoadingIcon = (ImageView) rootView.findViewById(R.id.shindig_reward_loading_icon);
            // Hidden until startLoadingSpin shows it for a pending grant.
            rewardLoadingIcon.setVisibility(View.INVISIBLE);

            updateLoadingState(1, loadingArrows, loadingText);

            setupCloseButton();

            bindViews();

            setDismissible(true);

            dimAmount = 0.7f;
            dimBackground = true;

            timeoutHandler = new Handler(Looper.getMainLooper());
            // After 15 seconds the loading state is reset to 1, but only while the loading arrows
            // view exists.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingArrows != null) {
                        updateLoadingState(1, loadingArrows, loadingText);
                    }
                }
            }, 15000);

            // Particles must exist before any chest can open, because openChest reads
            // particles.get(0).
            createParticles();

            float percentComplete = ToonInGameJNI.getShindigPercentComplete();
            // Open event 221 records whether the popup auto-popped or was clicked, whether
            // progress has reached 100%, the collected count and the event id.
            AlravanTrackConstants.ztCount(221, "", "",
                    autoPopped ? "autopop" : "click",
                    percentComplete >= 1.0 ? "complete" : "incomplete",
                    String.valueOf(ToonInGameJNI.getShindigCollectedCount()),
                    ToonInGameJNI.getShindigId(),
                    1);

            // Must be looked up before checkShindigState, whose showEventOver inflates this stub.
            eventOverViewStub = (ViewStub) rootView.findViewById(R.id.shindig_event_over_view_stub);
            checkShindigState();

            setupHeader((ImageView) rootView.findViewById(R.id.shindig_progress_title_header));

            // subscribe to event bus events
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShindigProgressPopup.this.closePopup();
            }
        });

        UIUtils.addTouchFeedback(closeButton);
    }

    /**
     * Shows or hides the whole preview panel. Hiding it also clears every chest highlight and
     * resets the loading state, so closing the panel leaves no trace of the last selected tier.
     */
    final void setRewardPanelVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        for (View view : earnViews) {
            view.setVisibility(visibility);
        }

        if (!visible) {
            for (View view : chestBacks) {
                view.setVisibility(View.INVISIBLE);
            }

            updateLoadingState(1, loadingArrows, loadingText);
        }
    }

    /**
     * Looks up every view, fills the header and score, draws the tiers with the preview panel
     * closed, wires the chest and panel taps, and animates the progress bar.
     */
    private void bindViews() {
        ArrayList<ImageView> chests = new ArrayList<ImageView>(3);

        TextView levelTitle = (TextView) rootView.findViewById(R.id.shindig_progress_title);
        prizeIcons.add((ImageView) rootView.findViewById(R.id.shindig_progress_subtitle_icon));
        prizeIcons.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_icon1));
        prizeIcons.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_icon2));
        prizeIcons.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_icon3));

        timeRemainingText = (TextView) rootView.findViewById(R.id.shindig_progress_time_remaining2);
        prizeCountTexts.add((TextView) rootView.findViewById(R.id.shindig_progress_prize_count1));
        prizeCountTexts.add((TextView) rootView.findViewById(R.id.shindig_progress_prize_count2));
        prizeCountTexts.add((TextView) rootView.findViewById(R.id.shindig_progress_prize_count3));
        prizeCheckIcons.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_check1));
        prizeCheckIcons.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_check2));
        prizeCheckIcons.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_check3));

        TextView myScoreText = (TextView) rootView.findViewById(R.id.shindig_progress_my_score);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.shindig_progress_prize_bar);

        chests.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest1));
        chests.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest2));
        chests.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest3));

        chestBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest_back1));
        chestBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest_back2));
        chestBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest_back3));

        collectBursts.add((ImageView) rootView.findViewById(R.id.shindig_progress_collect_burst1));
        collectBursts.add((ImageView) rootView.findViewById(R.id.shindig_progress_collect_burst2));
        collectBursts.add((ImageView) rootView.findViewById(R.id.shindig_progress_collect_burst3));

        prizeCountBoxes.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_count_box1));
        prizeCountBoxes.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_count_box2));
        prizeCountBoxes.add((ImageView) rootView.findViewById(R.id.shindig_progress_prize_count_box3));

        chestCollectTexts.add((TextView) rootView.findViewById(R.id.shindig_progress_chest_collect_text1));
        chestCollectTexts.add((TextView) rootView.findViewById(R.id.shindig_progress_chest_collect_text2));
        chestCollectTexts.add((TextView) rootView.findViewById(R.id.shindig_progress_chest_collect_text3));

        chestCollectBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest_collect_back1));
        chestCollectBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest_collect_back2));
        chestCollectBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_chest_collect_back3));

        tapCollectBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_tap_collect_back1));
        tapCollectBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_tap_collect_back2));
        tapCollectBacks.add((ImageView) rootView.findViewById(R.id.shindig_progress_tap_collect_back3));

        earnBackground = (ImageView) rootView.findViewById(R.id.shindig_progress_earn_back);
        earnCellBackground = (ImageView) rootView.findViewById(R.id.shindig_progress_earn_cell_background);
        earnTitle1 = (TextView) rootView.findViewById(R.id.shindig_progress_earn_title1);
        earnTitle2 = (TextView) rootView.findViewById(R.id.shindig_progress_earn_title2);
        earnLinearLayout = (LinearLayout) rootView.findViewById(R.id.shindig_progress_earn_linearlayout);
        earnTransparentView = rootView.findViewById(R.id.shindig_progress_earn_transparent);

        earnViews.add(earnBackground);
        earnViews.add(earnCellBackground);
        earnViews.add(earnTitle1);
        earnViews.add(earnTitle2);
        earnViews.add(earnLinearLayout);
        earnViews.add(earnTransparentView);

        levelTitle.setText(ToonInGameJNI.getShindigTitle());
        // All four icons, header and tiers alike, get the same event icon image.
        for (ImageView icon : prizeIcons) {
            PatchingUtils.populateWithImage(getActivity(), ToonInGameJNI.getShindigIcon() + ".png", icon);
        }

        timeRemainingText.setText(ShindigTracker.getShindigExpiresDateStr());
        myScoreText.setText("" + ToonInGameJNI.getShindigCollectedCount());

        for (ImageView burst : collectBursts) {
            burst.setVisibility(View.INVISIBLE);
        }

        // Hides the panel before refreshPrizeTiers, which also hides every chest back.
        setRewardPanelVisible(false);

        refreshPrizeTiers();

        // index is copied into a final local so each listener keeps its own tier.
        for (int i = 0; i < chests.size(); i++) {
            final int index = i;
            chests.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTierClicked(index);
                }
            });

            UIUtils.addTouchFeedback(chests.get(i));
        }

        // Tapping the panel's transparent layer closes the preview and clears the selected tier.
        earnTransparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingArrows != null) {
                    updateLoadingState(1, loadingArrows, loadingText);
                    setRewardPanelVisible(false);
                }

                selectedTier = -1;
            }
        });

        // The bar works in tenths of a percent: 0.42 complete becomes 420 out of 1000. setMax
        // follows setProgress(0), so the bar starts empty before animating up.
        final int progressInt = (int) (ToonInGameJNI.getShindigPercentComplete() * 1000.0f);
        progressBar.setProgress(0);
        progressBar.setMax(1000);
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressInt);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        if (progressInt > 0) {
            // A one-element array lets the anonymous runnable count down its remaining runs.
            final int[] runs = new int[]{5};

            // briefly pulse the progress bar a few times
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // Stops after five pulses or once the fragment is gone.
                    if (!isAdded() || runs[0] <= 0) {
                        return;
                    }

                    runs[0]--;

                    // Each pulse jumps 15 units (1.5%) above the real value and settles back over
                    // 100 ms.
                    ObjectAnimator pulse = ObjectAnimator.ofInt(progressBar, "progress", progressInt + 15, progressInt);
                    pulse.setDuration(100);
                    pulse.setInterpolator(new LinearInterpolator());
                    pulse.start();

                    // Delays after each pulse are 60, 70, 80, 90 and 100 ms as runs goes from 4 to
                    // 0; the run after the fifth pulse returns at once.
                    rootView.postDelayed(this, 100 - runs[0] * 10);
                }
            });
        }
    }

    /**
     * Redraws all three tiers from the current score and goals, choosing one of three states per
     * tier: reward ready to collect, goal reached with a check mark, or goal not reached with its
     * target count. For example, with goals 100, 250 and 500 and a score of 300, tier 0 shows the
     * collect texts if its reward is available, tier 1 shows a check if it is not, and tier 2
     * shows 500.
     */
    private void refreshPrizeTiers() {
        int myScore = ToonInGameJNI.getShindigCollectedCount();

        ArrayList<Integer> prizes = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) {
            int prize = ToonInGameJNI.getShindigGoalAtIndex(i);
            prizes.add(prize);

            prizeCountTexts.get(i).setText(prize + "");

            // Collectable: the collect texts and backs replace the count, check, box and prize
            // icon.
            if (ToonInGameJNI.isShindigRewardAvailableForTier(i)) {
                chestCollectTexts.get(i).setVisibility(View.VISIBLE);
                chestCollectBacks.get(i).setVisibility(View.VISIBLE);
                tapCollectBacks.get(i).setVisibility(View.VISIBLE);

                prizeCountTexts.get(i).setVisibility(View.INVISIBLE);
                prizeCheckIcons.get(i).setVisibility(View.INVISIBLE);
                prizeCountBoxes.get(i).setVisibility(View.INVISIBLE);
                prizeIcons.get(i + 1).setVisibility(View.INVISIBLE);
            } else if (myScore >= prize) {
                chestCollectTexts.get(i).setVisibility(View.INVISIBLE);
                chestCollectBacks.get(i).setVisibility(View.INVISIBLE);
                tapCollectBacks.get(i).setVisibility(View.INVISIBLE);

                prizeCountTexts.get(i).setVisibility(View.INVISIBLE);
                prizeCheckIcons.get(i).setVisibility(View.VISIBLE);
                prizeCountBoxes.get(i).setVisibility(View.VISIBLE);
                prizeIcons.get(i + 1).setVisibility(View.VISIBLE);
            } else {
                chestCollectTexts.get(i).setVisibility(View.INVISIBLE);
                chestCollectBacks.get(i).setVisibility(View.INVISIBLE);
                tapCollectBacks.get(i).setVisibility(View.INVISIBLE);

                prizeCountTexts.get(i).setVisibility(View.VISIBLE);
                prizeCheckIcons.get(i).setVisibility(View.INVISIBLE);
                prizeCountBoxes.get(i).setVisibility(View.VISIBLE);
                prizeIcons.get(i + 1).setVisibility(View.VISIBLE);
            }

            // Every tier's chest highlight is cleared, so a refresh also removes any preview
            // selection highlight.
            chestBacks.get(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds 20 hidden particle images to the particle layout, each with a drawable from
     * particleDrawables, a square size from resources and a random rotation of 0 to 359 degrees.
     */
    private void createParticles() {
        RelativeLayout particleLayout = (RelativeLayout) rootView.findViewById(R.id.shindig_progress_collect_animation_particles_parent);
        Random rand = new Random();
        for (int i = 0; i < 20; i++) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(particleDrawables[i % particleDrawables.length]);

            particleLayout.addView(image);

            particles.add(image);

            // The params are cast straight after addView, which gives the image layout params of
            // the RelativeLayout parent type.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.height = params.width = (int) getActivity().getResources().getDimension(R.dimen.shindig_progress_collect_item_particle_size);

            image.setLayoutParams(params);
            image.setVisibility(View.INVISIBLE);
            image.setRotation(rand.nextInt(360));
        }
    }

    /**
     * Decides whether the popup may stay open: a complete event, or an expired one with rewards
     * still to collect, shows the end overlay; an expired or missing event closes the popup; a
     * running event changes nothing.
     */
    private void checkShindigState() {
        // skip while a reward collection is pending
        if (collectingTier == -1) {
            if (ToonInGameJNI.isActiveShindigComplete() || (ToonInGameJNI.isActiveShindigExpired() && ToonInGameJNI.isShindigRewardAvailable())) {
                showEventOver();
            } else if (ToonInGameJNI.isActiveShindigExpired() || !ToonInGameJNI.isThereAnActiveShindig()) {
                closePopup();
            }
        }
    }

    /**
     * Makes the popup non-dismissible and hides the close button until onEventOverClosed undoes
     * both.
     */
    private void showEventOver() {
        setDismissible(false);
        closeButton.setVisibility(View.INVISIBLE);

        // A ViewStub can be inflated only once, so later calls reuse the inflated layout and just
        // show it again.
        if (eventOverLayout == null) {
            eventOverLayout = (ShindigEventOverLayout) eventOverViewStub.inflate();
        } else {
            eventOverLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects rewards one tier at a time after the event has ended: it grants the lowest tier
     * whose reward is available, using the same pending or immediate paths as onTierClicked. When
     * no tier has a reward, or the event is neither expired nor complete, it hides the overlay and
     * closes the popup.
     */
    private void collectNextReward() {
        boolean rewardFound = false;

        if (ToonInGameJNI.isActiveShindigExpired() || ToonInGameJNI.isActiveShindigComplete()) {
            for (int i = 0; i < 3; i++) {
                if (ToonInGameJNI.isShindigRewardAvailableForTier(i)) {
                    if (ToonInGameJNI.grantShindigRewardForTier(i)) {
                        if (ToonInGameJNI.isGrantRewardPending()) {
                            grantTimeoutHandler = new Handler(Looper.getMainLooper());
                            grantTimeoutRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    grantTimeoutHandler = null;
                                    grantTimeoutRunnable = null;
                                    if (collectingTier >= 0) {
                                        collectingTier = -1;
                                        eventOverLayout.setVisibility(View.INVISIBLE);

                                        ShindigProgressPopup.this.closePopup();
                                    }
                                }
                            };

                            grantTimeoutHandler.postDelayed(grantTimeoutRunnable, AlravanConfigManager.getEconomyTimeoutInSeconds() * 1000);

                            collectingTier = i;

                            // loading animation
                            startLoadingSpin();
                        } else {
                            String reward = ToonInGameJNI.getShindigRewardForTier(i);
                            if (reward != null && !reward.isEmpty()) {
                                showLoadingIndicator();
                                openChest(i);
                            }
                        }
                    }

                    // A tier with an available reward counts as found even if the grant call
                    // returned false, so the popup stays open and the loop stops at that tier.
                    rewardFound = true;
                    break;
                }
            }

            // Runs after the grant attempt, so a tier granted at once already shows its new state.
            refreshPrizeTiers();
        }

        if (!rewardFound) {
            collectingTier = -1;
            if (eventOverLayout != null) {
                eventOverLayout.setVisibility(View.INVISIBLE);
            }

            closePopup();
        }
    }

    /**
     * Undoes what showEventOver set, making the popup dismissible again with its close button
     * visible.
     */
    private void onEventOverClosed() {
        setDismissible(true);
        closeButton.setVisibility(View.VISIBLE);
    }

    // loading animation
    private void startLoadingSpin() {
        // Starts the spinning icon shown while a grant is pending; the work runs on the UI thread
        // and skips the icon if it is null.
        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_counterclockwise);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (rewardLoadingIcon != null) {
                    rewardLoadingIcon.setVisibility(View.VISIBLE);
                    rewardLoadingIcon.startAnimation(anim);
                }
            }
        });
    }

    /**
     * Hides the reward loading icon and stops its spin; only runs while the fragment is attached.
     */
    private void showLoadingIndicator() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (rewardLoadingIcon != null) {
                        rewardLoadingIcon.clearAnimation();
                        rewardLoadingIcon.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Handles confirmation of a pending grant: only for tiers 0 to 2 and only while no chest
     * animation is running. It needs a non-empty reward string; without one, nothing changes and
     * the timeout stays armed, so it can still close the popup later.
     */
    final void onRewardGrantComplete() {
        if (collectingTier >= 0 && collectingTier < 3 && !rewardOpening) {
            String reward = ToonInGameJNI.getShindigRewardForTier(collectingTier);
            if (reward != null && !reward.isEmpty()) {
                // Cancelling the timeout first keeps it from closing the popup while the chest
                // animation plays.
                if (grantTimeoutHandler != null) {
                    grantTimeoutHandler.removeCallbacks(grantTimeoutRunnable);
                    grantTimeoutHandler = null;
                    grantTimeoutRunnable = null;
                }

                showLoadingIndicator();
                openChest(collectingTier);
            }
        }
    }

    /**
     * Cancels both timers, stops listening to events and hides the spinner before the final
     * event-over check.
     */
    @Override
    public void onDetach() {
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler = null;

        EventBus.getDefault().unregister(this);

        if (grantTimeoutHandler != null) {
            grantTimeoutHandler.removeCallbacks(grantTimeoutRunnable);
            grantTimeoutHandler = null;
            grantTimeoutRunnable = null;
        }

        showLoadingIndicator();

        // One more check, possibly updated after being displayed.
        if (ToonInGameJNI.isActiveShindigOver() && !ToonInGameJNI.isShindigRewardAvailable()) {
            ToonInGameJNI.setShindigAllRewardsGrantedAndShown();
            ToonInGameJNI.clearActiveEvent();
            EventBus.getDefault().post(new ShindigLevelsRefreshed());
        }

        super.onDetach();
    }

    /**
     * An economy sync can change the rewards shown, so the open preview panel is refilled for the
     * selected tier.
     */
    public void onEventMainThread(final EconomyFullSyncEvent event) {
        if (earnViews != null && earnViews.size() > 0 && earnViews.get(0).getVisibility() == View.VISIBLE) {
            if (selectedTier >= 0) {
                updateLoadingState(fillTierRewards(selectedTier, earnLinearLayout, false), loadingArrows, loadingText);
            }
        }
    }

    /**
     * A costume reward is recorded as unlocked under the code from EconomyHelper, prefixed with
     * "lt.", then the costume screen opens with CLEAR_TOP and the popup closes. Any other
     * collected reward moves on to collectNextReward, which grants the next available tier or
     * closes the popup.
     */
    public void onEventMainThread(final ShindigCollectedEvent event) {
        if (event.costumeId != null && !event.costumeId.isEmpty()) {
            String matchingAlravan = EconomyHelper.getFirstGoodCodeInItem(event.costumeId);
            if (matchingAlravan != null) {
                ToonInGameJNI.setUnlockedCostumeId("lt." + matchingAlravan);
            }

            Intent intent = new Intent(getActivity(), CostumeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);

            closePopup();

            AlravanTrackConstants.ztCount(251, 1);
        } else {
            collectNextReward();
        }
    }

    public void onEventMainThread(final ShindigEventOverCloseEvent shindigEventOverCloseEvent) {
        onEventOverClosed();
    }

    /**
     * Confirmation of a pending grant from the EventBus, handled by onRewardGrantComplete.
     */
    public void onEventMainThread(final ShindigGrantRewardComplete shindigGrantRewardComplete) {
        onRewardGrantComplete();
    }

    /**
     * Re-runs checkShindigState, which may show the end overlay or close the popup.
     */
    public void onEventMainThread(final ShindigLevelsRefreshed event) {
        checkShindigState();
    }

    /**
     * Shows the collect popup with the granted reward and its tier, then redraws the tiers so the
     * collected one leaves its collect state.
     */
    public void onEventMainThread(final ShindigRewardGrantedEvent event) {
        ShindigCollectPopup popup = ShindigCollectPopup.newInstance(event.reward, event.tier);
        Popup.showPopup(popup, "fragment_shindig_collect_popup", getActivity());
        refreshPrizeTiers();
    }
}
