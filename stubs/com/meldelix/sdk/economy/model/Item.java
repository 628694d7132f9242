// Stand-in for the maker's economy SDK catalog item: code, name, price in bucks, goods and extra data.
package com.meldelix.sdk.economy.model;

import java.util.List;

public class Item {

    private final String code;
    private final String name;
    private final long priceInBucks;
    private final List<String> goods;
    private final String xData;

    public Item(String code, String name, long priceInBucks, List<String> goods, String xData) {
        this.code = code;
        this.name = name;
        this.priceInBucks = priceInBucks;
        this.goods = goods;
        this.xData = xData;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public long getPriceInBucks() {
        return priceInBucks;
    }

    public List<String> getGoods() {
        return goods;
    }

    public String getXData() {
        return xData;
    }
}
