/*
 * Shows a floating label with a formatted score next to a tapped view, hides it after a fixed
 * delay, then announces that on the event bus. The one show method fills the text, places the
 * whole layout from the anchor's screen location, makes it visible and schedules the hide runnable
 * again. Repeated calls therefore restart the two-second timer instead of stacking hides.
 */
package biz.obralin.toonrunner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldelix.alravan.events.StarDetailFinishedEvent;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;

/**
 * A small label with a star's score threshold, shown by the star that was tapped. It hides itself
 * after two seconds and then posts StarDetailFinishedEvent.
 */
public class StarDetailLayout extends FrameLayout {
    private static final int SHOW_MS = 2000;

    private final TextView scoreText;

    /**
     * Runs on the UI thread through postDelayed. The event is posted after the view goes GONE, so
     * subscribers always see the label already hidden.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
            EventBus.getDefault().post(new StarDetailFinishedEvent());
        }
    };

    public StarDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scoreText = new TextView(context);
        scoreText.setTextColor(Color.WHITE);
        scoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        scoreText.setGravity(Gravity.CENTER);
        scoreText.setPadding(16, 8, 16, 8);
        scoreText.setBackgroundColor(0xE0202040);
        // The layout is what gets moved; the text only wraps its content inside it.
        addView(scoreText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Hidden until a star is tapped.
        setVisibility(View.GONE);
    }

    /**
     * Shows the score at the anchor's place on screen moved by offset (x, y), which maps screen
     * coordinates into this layout's parent. The flag has no variant here.
     */
    public void show(int score, View anchor, int[] offset, boolean flag) {
        // Uses locale digit grouping, so 12500 shows as "12,500" in an English locale.
        scoreText.setText(NumberFormat.getNumberInstance().format(score));

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Example: an anchor at screen (300, 800) with offset (-20, -150) puts the label at (280,
        // 650) in the parent.
        setX(location[0] + offset[0]);
        setY(location[1] + offset[1]);
        setVisibility(View.VISIBLE);

        // Drops any pending hide first, so a quick second tap doesn't hide the new label early or
        // post two finish events.
        removeCallbacks(hide);
        postDelayed(hide, SHOW_MS);
    }
}
