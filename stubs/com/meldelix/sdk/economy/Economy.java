// Stand-in for the maker's economy SDK: an in-memory catalog of items and the coin and buck balances.
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.Item;

import java.util.LinkedHashMap;
import java.util.Map;

public class Economy {

    /** Catalog items by code, in the order they were added. */
    public static final Map<String, Item> catalog = new LinkedHashMap<String, Item>();
    public static long coins;
    public static long bucks;
}
