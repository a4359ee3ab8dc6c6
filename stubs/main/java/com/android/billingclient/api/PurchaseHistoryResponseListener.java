// Stand-in for Play billing's com.android.billingclient.api.PurchaseHistoryResponseListener (billing library).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list);
}
