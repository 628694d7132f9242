/*
 * Bound to one GameResultsLayout when it is constructed. On either of two action strings it asks
 * that layout's leaderboard to reload the active level, with "level_end" as the source. Other
 * actions, and a null action, are ignored.
 */
package biz.obralin.toonrunner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the results screen's leaderboard when friend or leaderboard data arrives.
 */
public class GameResultsLayoutBroadcastReceiver extends BroadcastReceiver {
    private final GameResultsLayout layout;

    public GameResultsLayoutBroadcastReceiver(GameResultsLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("SocialNetwork_AppUsingFriendDataLoaded".equals(action) || "LevelLeaderboardDataLoaded".equals(action)) {
            layout.leaderboardLayout.loadLeaders(layout.getParentActivity(), ToonInGameJNI.getActiveLevelId(), "level_end");
        }
    }
}
