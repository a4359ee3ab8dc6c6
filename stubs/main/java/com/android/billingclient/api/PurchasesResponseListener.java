// Stand-in for Play billing's com.android.billingclient.api.PurchasesResponseListener (billing library).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list);
}
