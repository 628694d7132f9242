/*
 * Hosts a level: builds objective rows from the engine's active level, wires the pause button to
 * the engine and SDK, and drives the results layout. When onLevelEnded is called, the results are
 * set up and a runnable advances them about once a frame until the layout is no longer visible.
 * Leaving goes through quitGame, which picks the map or the store. Retrying goes through
 * retryGame, guarded by a flag that only resetRetryState clears. The handler is bound to the main
 * looper, so the frame loop and the quit runnable run on the UI thread.
 */
package biz.obralin.toonrunner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import biz.obralin.toonrunner.Game.LevelTaskHelper;

import com.alravan.engine.SDK;
import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.AlravanBaseActivity;
import com.zenbenia.ui.MyEpisodeActivity;
import com.zenbenia.ui.MyStoreCombinedActivity;

import java.util.ArrayList;

/**
 * The level screen: the engine's view (a placeholder here), the pause button and the results
 * layout, which stays hidden until the engine reports the end of the level.
 */
public class ToonInGameActivity extends AlravanBaseActivity {
    private static final int FADE_DURATION_MS = 250;
    /**
     * About 60 updates per second.
     */
    private static final int FRAME_MS = 16;

    public FrameLayout mFrame;
    private View pauseButton;
    private GameResultsLayout results;

    /**
     * Set by onLevelEnded and read back through getLevelSuccess.
     */
    private boolean levelSuccess;
    /**
     * Set only by markForStoreInsteadOfMapOnReturn and never cleared here, so once it is set every
     * later quit with promptStore goes to the store.
     */
    private boolean storeOnReturn;
    private boolean retryStarted;

    private final Handler frameHandler = new Handler(Looper.getMainLooper());

    /** Advances the results screen once a frame while it shows. */
    private final Runnable resultsFrame = new Runnable() {
        @Override
        public void run() {
            // The loop stops itself once the layout is hidden. Showing the layout again doesn't
            // restart it; only onLevelEnded does.
            if (results.getVisibility() != View.VISIBLE) {
                return;
            }
            results.updateGameResults();
            frameHandler.postDelayed(this, FRAME_MS);
        }
    };

    @Override
    protected String getTag() {
        return "ToonInGameActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toon_in_game);

        mFrame = (FrameLayout) findViewById(R.id.toon_in_game_frame);
        results = (GameResultsLayout) findViewById(R.id.game_results_layout);
        // Hidden until the level ends, which also keeps the frame loop from running.
        results.setVisibility(View.GONE);
        setupObjectives();

        pauseButton = findViewById(R.id.toon_in_game_pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The engine is paused before the SDK hears about it, so SDK listeners act on a
                // game that has already stopped.
                pauseGameEngine();
                SDK.onGamePause();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels the frame loop and any pending quit runnable, so neither runs against a
        // destroyed activity.
        frameHandler.removeCallbacksAndMessages(null);
        // Takes the results layout off the event bus it joined when inflated.
        if (results != null) {
            results.clearClickListeners();
        }
        super.onDestroy();
    }

    /** One objective row per task of the engine's active level, with nothing counted yet. */
    private void setupObjectives() {
        ArrayList<ObjectiveViewData> rows = new ArrayList<ObjectiveViewData>();
        // Each row starts at a count of 0 against the task's required count, e.g. 0 of 5.
        int taskCount = ToonInGameJNI.getActiveLevelTaskCount();
        for (int i = 0; i < taskCount; ++i) {
            String taskType = ToonInGameJNI.getActiveLevelTaskType(i);
            rows.add(new ObjectiveViewData(LevelTaskHelper.getTaskName(taskType, false),
                    LevelTaskHelper.formatCount(0, ToonInGameJNI.getActiveLevelTaskCountRequired(i)), false));
        }
        results.setObjectivesAdapter(new ObjectiveViewAdapter(this, rows));
    }

    /** The engine's call when the level ends: the results screen is set up and then runs. */
    public void onLevelEnded(boolean success) {
        levelSuccess = success;
        results.setupGameResults();
        // Removing first keeps a repeated call from running two loops at once.
        frameHandler.removeCallbacks(resultsFrame);
        frameHandler.postDelayed(resultsFrame, FRAME_MS);
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost overlay first: the card popup, then the special unlock, and only
        // then the results exit.
        if (results.isCardPopupVisible()) {
            results.onCardPopupClosed();
        } else if (results.isSpecialUnlockVisible()) {
            results.hideSpecialUnlock();
        } else {
            results.exitLayoutIfActive();
        }
    }

    public boolean getLevelSuccess() {
        return levelSuccess;
    }

    public void showGameResultsScreen(boolean show) {
        // Hiding also ends the frame loop at its next tick.
        results.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves the level for the map, or for the store when the exit allows it and the store was
     * marked. The start is posted, since the store button marks the store right after it exits.
     */
    public void quitGame(final boolean promptStore) {
        frameHandler.post(new Runnable() {
            @Override
            public void run() {
                // A second queued quit finds the activity already finishing and does nothing, so
                // only one screen is started.
                if (isFinishing()) {
                    return;
                }
                // The store needs both the caller's promptStore and the mark; if either is
                // missing, the map opens.
                Class<?> next = promptStore && storeOnReturn ? MyStoreCombinedActivity.class : MyEpisodeActivity.class;
                startActivity(new Intent(ToonInGameActivity.this, next));
                finish();
            }
        });
    }

    /** The engine restarts the level with fresh objectives; a second call waits for the level's end. */
    public void retryGame() {
        // Ignored while retryStarted is set.
        if (retryStarted) {
            return;
        }
        retryStarted = true;
        // Order matters: the level restarts before the objectives are rebuilt, so the task queries
        // read the new level; then the game resumes and pause is enabled again.
        ToonInGameJNI.restartActiveLevel();
        setupObjectives();
        ToonInGameJNI.resumeGame();
        enablePauseButton(true);
    }

    public void resetRetryState() {
        retryStarted = false;
    }

    public String getShindigActiveObjective() {
        // A null objective becomes an empty string, so callers need no null check.
        return ToonInGameJNI.shindigObjective == null ? "" : ToonInGameJNI.shindigObjective;
    }

    public void enablePauseButton(boolean enable) {
        pauseButton.setEnabled(enable);
    }

    public void pauseGameEngine() {
        ToonInGameJNI.pauseGame();
    }

    public void precacheInterstitialAd() {
        // Nothing to cache: the ad stand-ins show at once when asked.
    }

    public void markForStoreInsteadOfMapOnReturn() {
        storeOnReturn = true;
    }

    public void animateViewFadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        // Made visible first so the animation has something to draw; it fades from transparent to
        // opaque over 250 ms.
        AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setDuration(FADE_DURATION_MS);
        view.startAnimation(fade);
    }

    /** The view is gone at once; the fade only runs for the eye. */
    public void animateViewFadeOut(View view) {
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(FADE_DURATION_MS);
        view.startAnimation(fade);
        view.setVisibility(View.GONE);
    }
}
