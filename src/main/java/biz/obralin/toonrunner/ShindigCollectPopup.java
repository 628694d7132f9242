/*
 * Names the granted reward, by its catalog item's name or else by its code, and closes on the
 * collect button. The reward code travels in the fragment's arguments and is read into the field
 * in onCreateView. onDismiss uses it again to decide whether the posted event carries a costume
 * id.
 */
package biz.obralin.toonrunner;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.events.ShindigCollectedEvent;
import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.Item;

import de.greenrobot.event.EventBus;

/**
 * Shows the reward just granted for a shindig tier. When it is dismissed it posts
 * ShindigCollectedEvent, so the progress popup goes on with the next tier or the costume screen.
 */
public class ShindigCollectPopup extends Popup {
    private static final String ARG_REWARD = "reward";

    /**
     * Null until onCreateView runs; a dismiss before then posts the event with no costume id.
     */
    private String reward;

    public static ShindigCollectPopup newInstance(String reward, int tier) {
        ShindigCollectPopup fragment = new ShindigCollectPopup();

        Bundle args = new Bundle();
        // Kept in the arguments so that it survives the fragment being recreated.
        args.putString(ARG_REWARD, reward);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        reward = getArguments().getString(ARG_REWARD);

        popupView = inflater.inflate(R.layout.popup_shindig_collect, container);

        Item item = reward != null ? Economy.catalog.get(reward) : null;
        TextView nameText = (TextView) popupView.findViewById(R.id.shindig_collect_reward_name);
        nameText.setText(item != null ? item.getName() : reward);

        View collectButton = popupView.findViewById(R.id.shindig_collect_button);
        dismissOnClick(collectButton);
        UIUtils.applyButtonStyle(collectButton);

        return popupView;
    }

    /** The dialog is dismissed once, however the popup closes. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted after super.onDismiss, with a null id unless the reward is a costume.
        EventBus.getDefault().post(new ShindigCollectedEvent(getCostumeId()));
    }

    /** The reward is a costume when the first good of its item is a "costume." good. */
    private String getCostumeId() {
        String firstGood = reward != null ? EconomyHelper.getFirstGoodCodeInItem(reward) : null;
        // Returns the reward's item code, not the code of the costume good.
        return firstGood != null && firstGood.startsWith("costume.") ? reward : null;
    }
}
