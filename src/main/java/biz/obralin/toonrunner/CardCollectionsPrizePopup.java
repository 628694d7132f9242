/*
 * Builds the prize text from the active level's zone. The zone id minus one picks the deck, and
 * that deck's available mastery stars replace "{count}" in the popup_card_prize_text string. The
 * close button only dismisses.
 */
package biz.obralin.toonrunner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.obralin.toonrunner.Game.AlravanLocalization;

import com.gallavex.rabbit.runner.looneytunedash.R;

// Shown when the active level's deck is complete: the mastery stars the deck gives.
public class CardCollectionsPrizePopup extends Popup {

    public static CardCollectionsPrizePopup newInstance() {
        return new CardCollectionsPrizePopup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        popupView = inflater.inflate(R.layout.popup_card_prize, container, false);

        // Zone ids are 1-based and deck indices 0-based.
        int deck = ToonInGameJNI.getActiveLevelZoneId() - 1;
        TextView bodyText = (TextView) popupView.findViewById(R.id.popup_body_text);
        // Example: zone 3 reads deck 2. The stars are read once, when the view is made, and are
        // not updated while it shows.
        bodyText.setText(AlravanLocalization.Translate("popup_card_prize_text", "count", ToonInGameJNI.getMasteryStarsAvailableForDeck(deck)));
        dismissOnClick(popupView.findViewById(R.id.popup_close_button));
        return popupView;
    }
}
