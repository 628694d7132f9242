/*
 * Picks an ability the player lacks and shows its name, with a close button and a button that asks
 * for the store. getPromptItem scans the economy catalog against the goods the player owns, held
 * in ToonInGameJNI. newInstance hands the chosen item straight to the field the view reads. The
 * store button posts AbilityPromptToStoreButtonEvent and then dismisses, so the EventBus
 * subscriber decides what opens.
 */
package biz.obralin.toonrunner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.events.AbilityPromptToStoreButtonEvent;
import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.Item;

import de.greenrobot.event.EventBus;

// Points the player to an ability in the store that they don't own yet.
public class AbilityPromptPopup extends Popup {
    static final String ABILITY_CODE_PREFIX = "lt.abilities.";

    /**
     * Set only by newInstance, not kept in the fragment's arguments; when it is null the body
     * keeps its layout text.
     */
    private Item item;

    public static AbilityPromptPopup newInstance(Item item) {
        AbilityPromptPopup popup = new AbilityPromptPopup();
        popup.item = item;
        return popup;
    }

    /** The first ability item of the catalog whose good is not owned yet, or null. */
    public static Item getPromptItem() {
        // "First" follows the iteration order of the catalog's values. An item without goods has a
        // null first good, so it is skipped even when its code matches the prefix.
        for (Item candidate : Economy.catalog.values()) {
            String firstGood = EconomyHelper.getFirstGoodCodeInItem(candidate.getCode());
            if (candidate.getCode().startsWith(ABILITY_CODE_PREFIX) && firstGood != null
                    && !ToonInGameJNI.goods.contains(firstGood)) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        popupView = inflater.inflate(R.layout.popup_ability_prompt, container, false);

        TextView bodyText = (TextView) popupView.findViewById(R.id.popup_body_text);
        if (item != null) {
            bodyText.setText(item.getName());
        }
        popupView.findViewById(R.id.popup_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AbilityPromptToStoreButtonEvent());
                dismissPopup();
            }
        });
        dismissOnClick(popupView.findViewById(R.id.popup_close_button));
        return popupView;
    }
}
