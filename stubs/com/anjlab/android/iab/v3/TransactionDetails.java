// Stand-in for the in-app billing library's purchase details: the purchased product id.
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    /**
     * Only the product id is kept, while the library's details also carry the order id, purchase
     * token and purchase time.
     */
    public final String productId;

    public TransactionDetails(String productId) {
        this.productId = productId;
    }
}
