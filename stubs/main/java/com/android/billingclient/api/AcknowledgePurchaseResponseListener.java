// Stand-in for Play billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener (billing library).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
