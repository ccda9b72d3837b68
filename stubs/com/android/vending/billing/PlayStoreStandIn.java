/*
 * Stand-in for the Play Store's billing service side, which can't be had here. It answers as for
 * a user who has paid nothing: no purchases, and no buy intent (billing unavailable). Only a
 * test's own call to addPurchase gives it a purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

    /** purchase token to purchase data (JSON) */
    private final Map<String, String> purchases = new LinkedHashMap<>();

    /** For tests only */
    public void addPurchase(String purchaseToken, String purchaseData) {
        purchases.put(purchaseToken, purchaseData);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? RESULT_OK : ITEM_NOT_OWNED;
    }
}
