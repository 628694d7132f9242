/*
 * Shows the boost spinner offer with a run button and a close button. The run button posts
 * BoostSpinnerEvent of type PopupRunButton before dismissing, so the retry is left to the EventBus
 * subscriber; the close button only dismisses and posts nothing.
 */
package biz.obralin.toonrunner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.events.BoostSpinnerEvent;

import de.greenrobot.event.EventBus;

// Offers the boost spin before a retry; its run button starts the retry.
public class BoostSpinnerPopup extends Popup {

    public static BoostSpinnerPopup newInstance() {
        return new BoostSpinnerPopup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        popupView = inflater.inflate(R.layout.popup_boost_spinner, container, false);

        popupView.findViewById(R.id.popup_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted before dismissPopup, so the event goes out even when the dismiss is
                // deferred until onStart.
                EventBus.getDefault().post(new BoostSpinnerEvent(BoostSpinnerEvent.BoostSpinnerEventType.PopupRunButton));
                dismissPopup();
            }
        });
        dismissOnClick(popupView.findViewById(R.id.popup_close_button));
        return popupView;
    }
}
