// Stand-in for Play billing's com.android.billingclient.api.BillingClient (billing library). The Play
// store is not rebuilt: it knows no product and no purchase until a test offers one (offerProduct)
// and, as the buyer on the purchase screen, answers the open flow (answerBillingFlow). It keeps the
// purchases made through it, answers queries from them, consumes (not subscriptions) and
// acknowledges them. Results reach the listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static final List<Purchase> sHistory = new ArrayList<>();
    private static BillingClient sFlowClient;
    private static SkuDetails sFlowSku;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** The store's side: makes a product known. */
    public static synchronized void offerProduct(SkuDetails product) {
        sProducts.put(product.getSku(), product);
    }

    /** The buyer's answer on the purchase screen of the open flow; OK buys the product. */
    public static void answerBillingFlow(int responseCode) throws JSONException {
        final BillingClient client;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            client = sFlowClient;
            if (client == null) {
                throw new IllegalStateException("No billing flow is open");
            }
            sFlowClient = null;
            if (responseCode == BillingResponseCode.OK) {
                String token = UUID.randomUUID().toString();
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + token.substring(0, 8))
                        .put("packageName", client.context.getPackageName())
                        .put("productId", sFlowSku.getSku())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("purchaseToken", token)
                        .put("acknowledged", false);
                purchase = new Purchase(json.toString(), "");
                sOwned.put(token, purchase);
                sHistory.add(purchase);
            }
        }
        final List<Purchase> list = purchase == null ? null : Collections.singletonList(purchase);
        post(() -> client.listener.onPurchasesUpdated(result(responseCode), list));
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        // Setup always finishes with OK here, while the billing library's setup can finish with an
        // error such as BILLING_UNAVAILABLE.
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * The activity argument is ignored here; the billing library shows its purchase screen over
     * that activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        synchronized (BillingClient.class) {
            if (params.skuDetails == null || !sProducts.containsKey(params.skuDetails.getSku())) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE);
            }
            for (Purchase owned : sOwned.values()) {
                if (productOf(owned).equals(params.skuDetails.getSku())) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED);
                }
            }
            sFlowClient = this;
            sFlowSku = params.skuDetails;
        }
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails product = sProducts.get(sku);
                if (product != null && product.getType().equals(params.type)) {
                    found.add(product);
                }
            }
        }
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> l.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? found : null));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener l) {
        final List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : sOwned.values()) {
                if (skuType.equals(typeOf(purchase))) {
                    found.add(purchase);
                }
            }
        }
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> l.onQueryPurchasesResponse(result(code), code == BillingResponseCode.OK ? found : new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener l) {
        final List<PurchaseHistoryRecord> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : sHistory) {
                if (skuType.equals(typeOf(purchase))) {
                    found.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
                }
            }
        }
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> l.onPurchaseHistoryResponse(result(code), code == BillingResponseCode.OK ? found : null));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        final int code;
        synchronized (BillingClient.class) {
            Purchase owned = sOwned.get(params.purchaseToken);
            if (owned == null) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            } else if (SkuType.SUBS.equals(typeOf(owned))) {
                code = BillingResponseCode.DEVELOPER_ERROR;
            } else {
                sOwned.remove(params.purchaseToken);
                code = BillingResponseCode.OK;
            }
        }
        post(() -> l.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            Purchase owned = sOwned.get(params.purchaseToken);
            if (owned != null) {
                try {
                    JSONObject json = new JSONObject(owned.getOriginalJson()).put("acknowledged", true);
                    sOwned.put(params.purchaseToken, new Purchase(json.toString(), owned.getSignature()));
                    code = BillingResponseCode.OK;
                } catch (JSONException e) {
                    code = BillingResponseCode.ERROR;
                }
            }
        }
        final int answer = code;
        post(() -> l.onAcknowledgePurchaseResponse(result(answer)));
    }

    private static String productOf(Purchase purchase) {
        try {
            return new JSONObject(purchase.getOriginalJson()).getString("productId");
        } catch (JSONException e) {
            return "";
        }
    }

    private static String typeOf(Purchase purchase) {
        SkuDetails product = sProducts.get(productOf(purchase));
        return product != null ? product.getType() : null;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // This records nothing, so build here accepts a client without it, while the billing
            // library's build throws when pending purchases were not enabled.
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    /**
     * Only some of the library's codes are defined here; SERVICE_UNAVAILABLE (2),
     * FEATURE_NOT_SUPPORTED (-2) and SERVICE_TIMEOUT (-3), among others, are absent.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
