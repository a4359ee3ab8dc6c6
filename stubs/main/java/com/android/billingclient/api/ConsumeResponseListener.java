// Stand-in for Play billing's com.android.billingclient.api.ConsumeResponseListener (billing library).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
