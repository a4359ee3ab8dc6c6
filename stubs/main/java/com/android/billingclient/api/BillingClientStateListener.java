// Stand-in for Play billing's com.android.billingclient.api.BillingClientStateListener (billing library).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
