/*
 * Shows how many lives friends have gifted, read from ToonInGameJNI. Accepting moves them all into
 * the hearts, while closing leaves them waiting for a later showing. shouldShow lets a caller skip
 * the popup when none are waiting.
 */
package biz.obralin.toonrunner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.obralin.toonrunner.Game.AlravanLocalization;

import com.gallavex.rabbit.runner.looneytunedash.R;

// Lives that friends gifted; accepting them adds them to the hearts.
public class GiftLivesDialogFragment extends Popup {

    public static GiftLivesDialogFragment newInstance() {
        return new GiftLivesDialogFragment();
    }

    /** True while gifted lives are waiting. */
    public static boolean shouldShow() {
        return ToonInGameJNI.giftedLives > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        popupView = inflater.inflate(R.layout.popup_gift_lives, container, false);

        TextView bodyText = (TextView) popupView.findViewById(R.id.popup_body_text);
        // The count is read once, when the view is made.
        bodyText.setText(AlravanLocalization.Translate("popup_gift_lives_count", "count", ToonInGameJNI.giftedLives));
        popupView.findViewById(R.id.popup_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added before zeroing: 2 hearts with 3 gifted give 5 hearts and 0 gifted.
                ToonInGameJNI.hearts += ToonInGameJNI.giftedLives;
                ToonInGameJNI.giftedLives = 0;
                dismissPopup();
            }
        });
        dismissOnClick(popupView.findViewById(R.id.popup_close_button));
        return popupView;
    }
}
