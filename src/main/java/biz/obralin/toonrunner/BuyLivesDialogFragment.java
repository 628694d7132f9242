/*
 * Shows the refill price and, on a click the balance covers, takes the bucks and sets the hearts
 * to FULL_HEARTS. The price is read once from EconomyHelper when the view is made and kept for the
 * click handler.
 */
package biz.obralin.toonrunner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import biz.obralin.toonrunner.Game.AlravanLocalization;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.sdk.economy.Economy;

// Sells a full set of hearts for bucks when the player has none left.
public class BuyLivesDialogFragment extends Popup {
    static final String REFILL_ITEM_CODE = "lt.lives.refill";
    static final int FULL_HEARTS = 5;

    public static BuyLivesDialogFragment newInstance() {
        return new BuyLivesDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        popupView = inflater.inflate(R.layout.popup_buy_lives, container, false);

        // The price is unknown while the item is not in the catalog; the refill can't be bought then.
        final long price = EconomyHelper.getNumBucksToBuyItem(REFILL_ITEM_CODE);
        Button buyButton = (Button) popupView.findViewById(R.id.popup_action_button);
        if (price >= 0) {
            buyButton.setText(AlravanLocalization.Translate("popup_buy_lives_price", "count", (int) price));
        }
        // Disabled for an unknown price (-1) or too few bucks, e.g. a price of 10 with 7 bucks.
        buyButton.setEnabled(price >= 0 && Economy.bucks >= price);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on click, against the balance at that moment.
                if (Economy.bucks >= price) {
                    Economy.bucks -= price;
                    // Sets rather than adds: 2 hearts become 5, not 7.
                    ToonInGameJNI.hearts = FULL_HEARTS;
                    dismissPopup();
                }
            }
        });
        dismissOnClick(popupView.findViewById(R.id.popup_close_button));
        return popupView;
    }
}
