/*
 * Every popup here extends this class. onCreate drops the title, a subclass's onCreateView builds
 * popupView, onActivityCreated plays the optional scale-in on it, and onStart applies the dim and
 * width fields to the dialog window. The public fields therefore take effect only if they are set
 * before the popup starts. dismissPopup is the single closing path; through dismissOnStart it
 * defers the dismiss to onStart when the view does not exist yet. The static helpers show a popup
 * by tag on a FragmentActivity and test whether a tagged popup is added.
 */
package biz.obralin.toonrunner;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Base of the game's popups: an untitled dialog fragment. A subclass inflates its layout in
 * onCreateView, assigns popupView and sets the public fields, which are applied when it shows.
 */
public class Popup extends DialogFragment {
    /**
     * Length of the scale-in, in milliseconds.
     */
    private static final int SCALE_IN_DURATION_MS = 200;

    public View popupView;
    /** Width of the dialog window as a fraction of the screen width. */
    public float scaleFactor = 1.0f;
    public boolean shouldAnimate;
    /**
     * Used only while dimBackground is set. It runs from 0, no dimming, to 1, fully dark, as
     * Window.setDimAmount takes it.
     */
    public float dimAmount;
    public boolean dimBackground;
    private boolean dismissOnStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (shouldAnimate && popupView != null) {
            // Grows from half size to full size about the view's centre.
            ScaleAnimation scaleIn = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleIn.setDuration(SCALE_IN_DURATION_MS);
            popupView.startAnimation(scaleIn);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (dismissOnStart) {
            // Cleared before dismissing, so the deferred dismiss can't fire twice.
            dismissOnStart = false;
            dismiss();
            return;
        }
        // There is no dialog when the fragment is shown as an embedded view rather than as a
        // dialog.
        if (getDialog() == null) {
            return;
        }

        Window window = getDialog().getWindow();
        if (dimBackground) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dimAmount);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080-pixel screen with a scaleFactor of 0.8 gives an 864-pixel window; the
        // height wraps the content.
        window.setLayout((int) (screenWidth * scaleFactor), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void dismissPopup() {
        // A popup that is not added to an activity, or has already been removed, is left alone.
        if (isAdded()) {
            if (getView() == null) {
                // Closed while it makes its view: dismiss drops the dialog that the rest of the
                // set-up needs, so it waits until the popup has started.
                dismissOnStart = true;
            } else {
                dismiss();
            }
        }
    }

    /** A click on the view dismisses this popup. */
    protected void dismissOnClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
    }

    public void closePopup() {
        dismissPopup();
    }

    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
    }

    /** Adds the popup to the activity's fragments under tag; it shows once the transaction runs. */
    public static void showPopup(Popup popup, String tag, FragmentActivity activity) {
        popup.show(activity.getSupportFragmentManager(), tag);
    }

    public static void show(Popup popup, String tag, FragmentActivity activity) {
        showPopup(popup, tag, activity);
    }

    public static boolean isShowing(String tag, FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // False for a tag that was never added, or whose fragment has been removed.
        return fragment != null && fragment.isAdded();
    }
}
