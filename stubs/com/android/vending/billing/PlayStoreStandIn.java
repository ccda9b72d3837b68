/*
 * Stand-in for the Play Store's billing service side, which can't be had here. It answers as for
 * a user who has paid nothing yet: no purchases, and a buy intent that stands for the store's
 * purchase screen (not on this machine: whoever plays the user answers it). It grants nothing by
 * itself; only a test's own call to addPurchase gives it a purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0, ITEM_NOT_OWNED = 8;

    /** purchase token to purchase data (JSON) */
    private final Map<String, String> purchases = new LinkedHashMap<>();

    private final Context context;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    /** For tests only */
    public void addPurchase(String purchaseToken, String purchaseData) {
        purchases.put(purchaseToken, purchaseData);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        // Only the data list is filled, and the type and continuation token are ignored. The Play
        // Store also returns item and signature lists.
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        // The sku, type and payload are ignored, so every call gets the same intent whatever item
        // was asked for.
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"),
                PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? RESULT_OK : ITEM_NOT_OWNED;
    }
}
