// Stand-in for the in-app billing library: there is no store, so nothing is paid unless a test completes a purchase.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    /** Error code for a billing call that could not reach a store. */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, @Nullable Throwable error);

        void onBillingInitialized();
    }

    private final IBillingHandler handler;
    private final Set<String> purchased = new HashSet<String>();

    /**
     * Ignores the context, license key and merchant id and never calls onBillingInitialized, while
     * the library's constructor connects to the Play billing service and reports readiness to the
     * handler.
     */
    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
    }

    /** No store here: reports a billing error and starts no purchase. */
    public boolean purchase(Activity activity, String productId) {
        if (handler != null) {
            handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        }
        return false;
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /** For tests only: completes a purchase as a store would. The app never calls this. */
    public void completePurchase(String productId) {
        purchased.add(productId);
        if (handler != null) {
            handler.onProductPurchased(productId, new TransactionDetails(productId));
        }
    }
}
