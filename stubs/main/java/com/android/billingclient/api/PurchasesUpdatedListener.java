// Stand-in for Play billing's com.android.billingclient.api.PurchasesUpdatedListener (billing library).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list);
}
