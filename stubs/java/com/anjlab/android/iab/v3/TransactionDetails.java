// Stand-in for android-inapp-billing-v3's TransactionDetails (com.anjlab.android.iab.v3): one purchase.
package com.anjlab.android.iab.v3;

import java.util.Date;

public class TransactionDetails {

    public final String productId;
    public final String orderId;
    public final Date purchaseTime;

    /**
     * The library builds this from a PurchaseInfo; here the three values are passed in directly.
     */
    public TransactionDetails(String productId, String orderId, Date purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    @Override
    public String toString() {
        return "TransactionDetails{productId=" + productId + ", orderId=" + orderId
                + ", purchaseTime=" + purchaseTime + "}";
    }
}
