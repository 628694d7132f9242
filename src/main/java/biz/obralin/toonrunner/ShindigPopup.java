/*
 * Shared helpers for the shindig popups, which keep their own views in rootView. fillTierRewards
 * builds a tier's reward list from the economy catalog and returns LOADING or LOADED, the two
 * states that updateLoadingState takes. The spinner can therefore stay up until the catalog holds
 * the reward item. setupHeader loads the event's header image from patched content.
 */
package biz.obralin.toonrunner;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.Item;

/**
 * Base of the shindig event popups: the loading spinner, the reward rows of a tier and the event
 * header.
 */
public class ShindigPopup extends Popup {
    /**
     * Returned by fillTierRewards and taken by updateLoadingState; any value other than LOADING
     * counts as loaded.
     */
    private static final int LOADING = 0;
    private static final int LOADED = 1;

    protected View rootView;

    /** LOADING shows the arrows spinning and the text; LOADED hides both. */
    void updateLoadingState(int state, ImageView arrows, TextView text) {
        if (state == LOADING) {
            arrows.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            // The animation is loaded anew on each call, so calling again with LOADING restarts
            // the spin.
            arrows.startAnimation(AnimationUtils.loadAnimation(arrows.getContext(), R.anim.rotation_counterclockwise));
        } else {
            arrows.clearAnimation();
            arrows.setVisibility(View.INVISIBLE);
            text.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills layout with a row per good of the tier's reward item, each named by another catalog
     * item that holds the good, else by the good's code. Returns LOADING while the reward item
     * is not in the economy yet, else LOADED. hideMissingIcons hides a row's icon that has no image.
     */
    int fillTierRewards(int tier, LinearLayout layout, boolean hideMissingIcons) {
        // Cleared first, so a refill after a LOADING result does not repeat rows.
        layout.removeAllViews();

        String reward = ToonInGameJNI.getShindigRewardForTier(tier);
        Item item = reward != null ? Economy.catalog.get(reward) : null;
        if (item == null) {
            return LOADING;
        }

        Context context = layout.getContext();
        for (String good : item.getGoods()) {
            Item goodItem = null;
            for (Item other : Economy.catalog.values()) {
                // other != item compares references, so the reward item itself is never picked as
                // the source of a good's name.
                if (other != item && other.getGoods() != null && other.getGoods().contains(good)) {
                    goodItem = other;
                    break;
                }
            }
            String iconName = goodItem != null ? EconomyHelper.parseIconFileNameFromUserData(goodItem.getXData()) : null;

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            ImageView icon = new ImageView(context);
            // Example: a good that no other item holds uses the good's code plus ".png" as the
            // file name.
            PatchingUtils.populateWithImage(context, (iconName != null ? iconName : good) + ".png", icon, hideMissingIcons);
            row.addView(icon);

            TextView name = new TextView(context);
            name.setText(goodItem != null ? goodItem.getName() : good);
            row.addView(name);

            layout.addView(row);
        }
        return LOADED;
    }

    void setupHeader(ImageView image) {
        // Without that file, the image keeps whatever it already shows.
        PatchingUtils.populateWithImage(image.getContext(), ToonInGameJNI.getShindigIcon() + "_header.png", image);
    }
}
