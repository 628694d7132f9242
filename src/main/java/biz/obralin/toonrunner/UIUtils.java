/*
 * Small view helpers: a shared touch listener that shrinks and dims a view while it is pressed, a
 * span helper that shrinks a trailing suffix, and a one-shot pulse. applyButtonStyle,
 * addTouchEffect and addTouchFeedback all install the same listener, replacing any touch listener
 * the view already had. One static instance serves every view; that works because it keeps no
 * state and acts only on the view passed in.
 */
package biz.obralin.toonrunner;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class UIUtils {
    /**
     * Used for both scale and alpha: 90% size and 90% opacity while pressed.
     */
    private static final float PRESSED_SCALE = 0.9f;
    private static final int PULSE_DURATION_MS = 150;

    /** Shrinks and dims a view while it is pressed. It lets the touch through, so clicks still happen. */
    private static final View.OnTouchListener TOUCH_FEEDBACK = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setPressedLook(view, PRESSED_SCALE);
                    break;
                case MotionEvent.ACTION_UP:
                // Cancel must restore the look too, or a gesture taken away from the view would
                // leave it shrunk.
                case MotionEvent.ACTION_CANCEL:
                    setPressedLook(view, 1.0f);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private static void setPressedLook(View view, float value) {
        view.setScaleX(value);
        view.setScaleY(value);
        view.setAlpha(value);
    }

    public static void applyButtonStyle(View view) {
        addTouchFeedback(view);
    }

    public static void addTouchFeedback(View view) {
        view.setOnTouchListener(TOUCH_FEEDBACK);
    }

    public static void addTouchEffect(View view) {
        addTouchFeedback(view);
    }

    /** text with its ending suffix drawn at scale times the text size, e.g. "3/12" with a small "/12". */
    public static Spannable scaleSuffix(String text, String suffix, float scale) {
        SpannableString content = new SpannableString(text);
        // Text that doesn't end with the suffix comes back with no span.
        if (text.endsWith(suffix)) {
            // For "3/12" with suffix "/12", the span covers indices 1 to 4.
            content.setSpan(new RelativeSizeSpan(scale), text.length() - suffix.length(), text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return content;
    }

    /** One short pulse: the view grows by a fifth and shrinks back. */
    public static void animateIcon(View view) {
        ScaleAnimation pulse = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(PULSE_DURATION_MS);
        // One repeat in reverse mode plays the grow and then the shrink, 150 ms each, scaled about
        // the view's center.
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
    }
}
