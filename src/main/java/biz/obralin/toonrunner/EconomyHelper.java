/*
 * Static helpers over the Economy SDK's shared catalog map and its coin and buck balances. Lookups
 * take item codes and return -1, null or an empty string when nothing matches, rather than
 * throwing, so callers test for those values. The first-good and icon helpers are what the ability
 * and shindig popups use to name rewards.
 */
package biz.obralin.toonrunner;

import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.Item;

import java.util.List;

/** Reads of the economy's catalog and balances. */
public class EconomyHelper {

    public static long getCoinBalance() {
        return Economy.coins;
    }

    /** Adds the coins to the balance; source and anchor view do not change the amount. */
    public static void grantCoins(int amount, int source, View anchor) {
        // Writes straight to Economy.coins; this method neither saves nor reports the change.
        Economy.coins += amount;
    }

    /** The item's price in bucks, or -1 when the item is unknown. */
    public static long getNumBucksToBuyItem(String itemCode) {
        Item item = Economy.catalog.get(itemCode);
        // BuyLivesDialogFragment tests for price >= 0 to tell this -1 apart.
        return item == null ? -1 : item.getPriceInBucks();
    }

    /** The first good of the item, or null when the item is unknown or holds none. */
    public static String getFirstGoodCodeInItem(String itemCode) {
        Item item = Economy.catalog.get(itemCode);
        if (item == null || item.getGoods() == null || item.getGoods().isEmpty()) {
            return null;
        }
        // Only index 0 is used; the item's other goods are ignored.
        return item.getGoods().get(0);
    }

    /** The first catalog item whose goods hold the good, or null. */
    public static Item getEconomyItemToBuyGood(String goodCode) {
        // Returns the first match in the catalog's iteration order; items whose goods list is null
        // are passed over.
        for (Item item : Economy.catalog.values()) {
            List<String> goods = item.getGoods();
            if (goods != null && goods.contains(goodCode)) {
                return item;
            }
        }
        return null;
    }

    /** The "icon" field of the item's JSON user data; "" when absent or not a JSON object. */
    public static String parseIconFileNameFromUserData(String xData) {
        if (xData == null) {
            return "";
        }
        try {
            // Malformed text throws a subclass of JsonParseException, which the catch turns into
            // "".
            JsonElement root = JsonParser.parseString(xData);
            if (!root.isJsonObject()) {
                return "";
            }
            JsonElement icon = ((JsonObject) root).get("icon");
            if (icon == null || !icon.isJsonPrimitive()) {
                return "";
            }
            // getAsString turns a number into its text, e.g. 7 gives "7".
            return icon.getAsString();
        } catch (JsonParseException e) {
            return "";
        }
    }
}
