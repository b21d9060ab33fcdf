// Stand-in for android-inapp-billing-v3's BillingProcessor (com.anjlab.android.iab.v3): a billing
// service that answers unpaid. It initialises, owns nothing, and no purchase or subscription goes
// through; it never reports a purchase by itself.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

    /** The error code a purchase or subscription gets: billing is not available. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IBillingHandler eventHandler;

    /** onBillingInitialized is posted to the main looper, so it comes after the caller's onCreate. */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        eventHandler = handler;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null) {
                    eventHandler.onBillingInitialized();
                }
            }
        });
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<String>();
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<String>();
    }

    /** Does not go through: the handler hears onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null). */
    public boolean purchase(Activity activity, String productId) {
        return refuse();
    }

    /** Does not go through: the handler hears onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null). */
    public boolean subscribe(Activity activity, String productId) {
        return refuse();
    }

    private boolean refuse() {
        if (eventHandler != null) {
            eventHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        }
        return false;
    }

    /** Nothing is owned, so nothing is consumed. */
    public boolean consumePurchase(String productId) {
        return false;
    }

    /** No billing flow is ever started, so no result is ours to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        eventHandler = null;
    }
}
