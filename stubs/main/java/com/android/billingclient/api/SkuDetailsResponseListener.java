// Stand-in for Play billing's com.android.billingclient.api.SkuDetailsResponseListener (billing library).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list);
}
