/*
 * A vertical list rebuilt from scratch on each loadLeaders call. Its rows come from
 * AlravanJNI.friendScores for the level, ordered from high score to low, one text view each with
 * the name and the formatted score. The old rows are cleared first, so a call that finds no
 * connection or no scores leaves the list empty.
 */
package biz.obralin.toonrunner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelix.alravan.AlravanJNI;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The friends' scores on a level, best first; empty while not signed in.
 */
public class LeaderboardLayout extends LinearLayout {

    public LeaderboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Refills the rows from the social state; source names the screen asking. */
    public void loadLeaders(Activity activity, int levelId, String source) {
        removeAllViews();
        if (!AlravanJNI.isFacebookConnected()) {
            return;
        }
        LinkedHashMap<String, Integer> scores = AlravanJNI.friendScores.get(levelId);
        if (scores == null) {
            return;
        }

        List<Map.Entry<String, Integer>> leaders = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
        Collections.sort(leaders, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // Comparing b with a gives descending order. Collections.sort is stable, so equal
                // scores keep the map's insertion order.
                return b.getValue().compareTo(a.getValue());
            }
        });

        for (Map.Entry<String, Integer> leader : leaders) {
            TextView row = new TextView(activity);
            row.setTextColor(Color.WHITE);
            // The number format follows the default locale, e.g. 12345 shows as "12,345" in
            // English.
            row.setText(leader.getKey() + "  " + NumberFormat.getNumberInstance().format(leader.getValue()));
            addView(row);
        }
    }
}
