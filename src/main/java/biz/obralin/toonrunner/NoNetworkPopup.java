/*
 * Shows a fixed notice with one OK button, styled by UIUtils, that only dismisses the popup;
 * nothing is read from game state or posted.
 */
package biz.obralin.toonrunner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavex.rabbit.runner.looneytunedash.R;

/** Tells the player that the action needs a network connection. */
public class NoNetworkPopup extends Popup {

    public static NoNetworkPopup newInstance() {
        return new NoNetworkPopup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        popupView = inflater.inflate(R.layout.popup_no_network, container);

        View okButton = popupView.findViewById(R.id.no_network_ok_button);
        dismissOnClick(okButton);
        UIUtils.applyButtonStyle(okButton);

        return popupView;
    }
}
