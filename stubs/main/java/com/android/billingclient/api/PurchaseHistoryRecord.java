// Stand-in for Play billing's com.android.billingclient.api.PurchaseHistoryRecord (billing library).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;

    /**
     * This constructor is package-private and takes no signature, unlike the library's public
     * constructor, which takes the JSON and a signature.
     */
    PurchaseHistoryRecord(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + originalJson;
    }
}
