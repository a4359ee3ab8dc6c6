/*
 * Wraps Google Play Billing, the advertising ID, and the in-app review flow as static entry
 * points. Each entry point reports back by formatting a call expression string (a callback name
 * plus arguments) and passing it to SDKManager.evalString. activityInit must run first: it stores
 * the Activity and builds the shared BillingClient that every billing method uses. A purchase
 * starts in startPay, which records the pending sku and callback. The result then arrives either
 * directly from startPay or later through purchasesUpdatedListener, and payCallback reports it,
 * consumes or acknowledges the purchase, and clears the pending state.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.ReviewManagerHack;
import com.manager.Logger;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglepayManip extends SDKClass {
    private static final String TAG = "GooglepayManip";
    /**
     * Set to true only when billing setup finishes with OK. startPay checks it, and the query
     * methods do not.
     */
    static boolean m_is_init_success;
    private static Activity mActivity;
    private static BillingClient mBillingClient;
    /**
     * These three fields hold the single pending purchase. A second startPay before the first is
     * reported overwrites them, and payCallback clears them after reporting.
     */
    private static String mPaySku;
    private static String mPaySkuType;
    private static String mPayCallback;

    /**
     * Runs on a new thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be
     * called on the main thread. If any exception occurs, the callback still fires with an empty
     * id and false.
     */
    private static void getAdvertisingIdInfo(final String callback) {
        new Thread() {
            @Override
            public void run() {
                String id = "";
                boolean limitTracking = false;
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                    id = idInfo.getId();
                    limitTracking = idInfo.isLimitAdTrackingEnabled();
                    Logger.d(TAG, "getAdvertisingIdInfo toString:" + idInfo.toString());
                } catch (IOException ex) {
                    Logger.e(TAG, "getAdvertisingIdInfo IOException:" + ex);
                } catch (IllegalStateException ex) {
                    Logger.e(TAG, "getAdvertisingIdInfo IllegalStateException:" + ex);
                } catch (GooglePlayServicesNotAvailableException ex) {
                    Logger.e(TAG, "getAdvertisingIdInfo GooglePlayServicesNotAvailableException:" + ex);
                } catch (GooglePlayServicesRepairableException ex) {
                    Logger.e(TAG, "getAdvertisingIdInfo GooglePlayServicesRepairableException:" + ex);
                } catch (Exception ex) {
                    Logger.e(TAG, "Exception:" + ex);
                }

                // getId can return null, for example when the user has reset or opted out of the
                // ID. Using an empty string avoids the literal text null inside the quoted
                // argument.
                if (id == null) {
                    id = "";
                }
                // With callback "onAdId", the string is onAdId("<id>", false); with limit tracking
                // on, the last argument is true.
                SDKManager.getInstance().evalString(String.format(
                        Locale.US, "%s(\"%s\", %b);",
                        callback, id, limitTracking));
            }
        }.start();
    }

    /**
     * Consumes every purchase it is given by its token. If consuming returns any code other than
     * OK, the acknowledge path runs instead, and that path does nothing for purchases that are not
     * PURCHASED or are already acknowledged.
     */
    private static void handlePurchase_INAPP(final Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, @NonNull String s) {
                // Logs at error level for every response, including OK.
                Logger.e(TAG, "onConsumeResponse code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                // 处理确认是否成功逻辑
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    // Runs on the billing callback, not the caller's thread, so the
                    // acknowledgement is issued asynchronously after consumption fails.
                    handlePurchase_SUBS(purchase);
                }
            }
        };
        mBillingClient.consumeAsync(consumeParams, listener);
    }

    private static void handlePurchase_SUBS(final Purchase purchase) {
        // PENDING purchases are skipped here, so they are neither acknowledged nor reported again
        // by this path.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Logger.e(TAG,"onAcknowledgePurchaseResponse purchaseState:" + purchase.getPurchaseState() + " != Purchase.PurchaseState.PURCHASED");
            return;
        }
        if (purchase.isAcknowledged()) {
            Logger.e(TAG,"onAcknowledgePurchaseResponse isAcknowledged");
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Logger.i(TAG,"onAcknowledgePurchaseResponse code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
            }
        };
        // The acknowledgement result is only logged; no script callback is made for it.
        mBillingClient.acknowledgePurchase(params, listener);
    }

    /**
     * Returns the ConnectionResult code, where 0 (SUCCESS) means services are usable. mActivity
     * must already be set by activityInit.
     */
    public static int isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
    }

    /**
     * Receives the outcome of launchBillingFlow and routes every case through payCallback.
     */
    private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // When the result is OK but the list is null, control reaches the final else branch,
            // so code 0 is reported with an empty purchase string.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    // After the first call, payCallback clears mPayCallback, so with several
                    // purchases only the first one reaches the script callback. Later purchases
                    // are still consumed.
                    payCallback(billingResult.getResponseCode(), purchase);
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                // 处理用户取消逻辑
                payCallback(billingResult.getResponseCode(), null);
            } else {
                // 处理其他错误码逻辑
                payCallback(billingResult.getResponseCode(), null);
            }
        }
    };

    /**
     * Code 0 is BillingResponseCode.OK, so only a successful result carrying a purchase triggers
     * consumption.
     */
    public static void payCallback(int responseCode, Purchase purchase) {
        if (responseCode == 0 && purchase != null) {
            // 非指定商品处理
            handlePurchase_INAPP(purchase);
        }

        // Purchase updates that arrive with no pending startPay are still consumed above, but
        // nothing is reported.
        if (mPayCallback == null)
            return;

        // With callback "onPay", sku "gem_1", and code 1, the string is onPay("gem_1", 1, ""). A
        // null mPaySku is formatted as the text null.
        String eval = String.format(Locale.US, "%s(\"%s\", %d, \"%s\");",
                mPayCallback, mPaySku, responseCode,
                purchaseToOriginalJsonBase64(purchase));
        SDKManager.getInstance().evalString(eval);

        // Clearing the fields here lets the next startPay begin with a fresh pending state.
        mPaySku = null;
        mPaySkuType = null;
        mPayCallback = null;
    }
    /**
     * Merges the signature into the purchase's original JSON, so the receiver gets the data and
     * its signature in one value. Base64 without line wrapping contains no quotes or newlines,
     * which keeps the formatted call expression well formed.
     */
    public static String purchaseToOriginalJsonBase64(Purchase purchase) {
        if (purchase == null)
            return "";

        String originalJsonStr = "";
        String originalJsonBase64 = "";
        try {
            // If parsing fails, both strings stay empty, so the method returns "" just as it does
            // for a null purchase.
            JSONObject jSonObj = new JSONObject(purchase.getOriginalJson());
            jSonObj.put("signature", purchase.getSignature());
            originalJsonStr = jSonObj.toString();
            originalJsonBase64 = Base64.encodeToString(originalJsonStr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e(TAG, "queryPurchasesAsyncByOriginal e:" + e);
        }
        Logger.d(TAG, "queryPurchasesAsyncByOriginal originalJsonStr:" + originalJsonStr);
        return originalJsonBase64;
    }
    /**
     * Answers the callback as queryPurchasesAsyncByOriginal does: (code, 0, 0, "", "") on failure or
     * when there is no record, otherwise (code, index, total, base64 of the record's JSON) per record.
     */
    public static void queryPurchaseHistoryAsync(String skuType,final String callback) {
        // Lists past purchases of the given type, including expired or consumed ones, as the
        // billing history query returns them.
        mBillingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                // The failure and empty cases pass five arguments ending in two empty strings,
                // while each record passes four.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list.isEmpty()) {
                    String eval = String.format(Locale.US, "%s(%d, %d, %d, \"%s\", \"%s\");",
                            callback,
                            billingResult.getResponseCode(),
                            0,0, "", "");
                    SDKManager.getInstance().evalString(eval);
                    return;
                }
                // Makes one call per record, with a 1-based index and the total count. For
                // example, three records give (0, 1, 3, …), (0, 2, 3, …), and (0, 3, 3, …).
                for (int i = 0; i < list.size(); i++) {
                    PurchaseHistoryRecord record = list.get(i);
                    Logger.d(TAG, "queryPurchaseHistoryAsync record:" + record.toString());
                    String eval = String.format(Locale.US, "%s(%d, %d, %d, \"%s\");",
                            callback,
                            billingResult.getResponseCode(),
                            i + 1, list.size(),
                            Base64.encodeToString(record.getOriginalJson().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                    SDKManager.getInstance().evalString(eval);
                }
            }
        });
    }

    /**
     * Lists the purchases the user currently owns of the given type. Each record is sent with its
     * signature merged in by purchaseToOriginalJsonBase64.
     */
    public static void queryPurchasesAsyncByOriginal(String skuType, final String callback) {
        mBillingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                // Logs at info level before branching, so the size is logged for failures as well.
                Logger.i(TAG, "queryPurchasesAsyncByOriginal code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage() + " size:" + list.size());
                // 查询失败
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Uses the same five-argument shape as the empty-list case, so the receiver
                    // tells them apart only by the response code.
                    String eval = String.format(Locale.US, "%s(%d, %d, %d, \"%s\", \"%s\");",
                            callback,
                            billingResult.getResponseCode(),
                            0,0, "", "");
                    SDKManager.getInstance().evalString(eval);
                    return;
                }

                // 查询成功,没有订阅
                if (list.isEmpty()) {
                    String eval = String.format(Locale.US, "%s(%d, %d, %d, \"%s\", \"%s\");",
                            callback,
                            billingResult.getResponseCode(),
                            0,0, "", "");
                    SDKManager.getInstance().evalString(eval);
                    return;
                }

                // 查询成功,订阅存在
                for (int i = 0; i < list.size(); i++) {
                    // A record whose JSON fails to parse is still reported, with an empty base64
                    // string.
                    Purchase purchase = list.get(i);
                    String originalJsonStrBase64 = purchaseToOriginalJsonBase64(purchase);
                    String eval = String.format(Locale.US, "%s(%d, %d, %d, \"%s\");",
                            callback,
                            billingResult.getResponseCode(),
                            i + 1, list.size(),
                            originalJsonStrBase64);
                    SDKManager.getInstance().evalString(eval);
                }
            }
        });
    }

    /**
     * productIdsStr must be a JSON array of product ids, such as ["coin_10","coin_50"]. The work
     * is posted to the UI thread.
     */
    public static void querySkuDetailsAsync(final String productIdsStr, final String productType, final String callback) {
        Logger.d(TAG, "querySkuDetailsAsync:" + productIdsStr);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> skuList = new ArrayList<>();
                    // Malformed JSON throws here and is caught by the outer handler, so the
                    // callback is never called in that case.
                    JSONArray productIds = new JSONArray(productIdsStr);
                    int size = productIds.length();
                    for (int i = 0; i < size; i++) {
                        skuList.add(productIds.getString(i));
                    }

                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList).setType(productType);
                    mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                            Logger.e(TAG,"querySkuDetailsAsync code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());

                            // A failed query reports (0, 0, "") without the billing response code,
                            // so it looks the same as an empty result.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                SDKManager.getInstance().evalString(String.format(
                                        Locale.US, "%s(%d, %d, \"%s\");",
                                        callback, 0, 0, ""));
                                return;
                            }
                            try {
                                if ((list == null) || list.isEmpty()) {
                                    SDKManager.getInstance().evalString(String.format(
                                            Locale.US, "%s(%d, %d, \"%s\");",
                                            callback, 0, 0, ""));
                                } else {
                                    for (int i = 0; i < list.size(); i++) {
                                        // getBytes with a charset name declares a checked
                                        // exception, which is why this loop sits in a try block.
                                        // An exception stops the remaining items from being
                                        // reported.
                                        String skuDetailsJsonBase64 = Base64.encodeToString(list.get(i).getOriginalJson().getBytes("utf-8"), Base64.NO_WRAP);
                                        // The index is 1-based with the total count, for example
                                        // ("…", 1, 2, …) then (2, 2, …) for two products.
                                        String eval = String.format(
                                                Locale.US, "%s(%d, %d, \"%s\");",
                                                callback, i + 1, list.size(), skuDetailsJsonBase64);

                                        SDKManager.getInstance().evalString(eval);
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "e:" + e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.e(TAG, "e:" + e);
                }
            }
        });
    }

    /**
     * Reports 0 when the review flow task succeeds, and a negative or ReviewException error code
     * otherwise. SDKManager.skipAppStore is called on every failure path before reporting.
     */
    public static void requestReview(final String callback) {
        ReviewManager manager = ReviewManagerFactory.create(mActivity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // Stays -1 when the failure is not a ReviewException.
                int reviewErrorCode = -1;
                SDKManager.skipAppStore();

                Throwable throwable = task.getException();
                if (throwable instanceof ReviewException) {
                    ReviewException reviewException = (ReviewException) throwable;
                    reviewErrorCode = reviewException.getErrorCode();
                }
                Logger.i(TAG, "requestReview task fail msg:" + throwable.getMessage() +
                        " reviewErrorCode:" + reviewErrorCode);
                SDKManager.getInstance().evalString(String.format(
                        Locale.US, "%s(%d);",
                        callback, reviewErrorCode));
                return;
            }

            Logger.i(TAG, "requestReview task success");
            ReviewInfo reviewInfo = task.getResult();
            // When ReviewManagerHack.canReview returns false, the flow is not launched, and this
            // is handled like a failure with -1.
            if (!ReviewManagerHack.canReview(reviewInfo)) {
                SDKManager.skipAppStore();
                Logger.e(TAG, "requestReview canReview is false");
                SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, -1));
                return ;
            }

            // Launching needs the Activity stored by activityInit, together with the ReviewInfo
            // obtained just above.
            Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
            flow.addOnCompleteListener(task1 -> {
                Logger.i(TAG, "requestReview launchReviewFlow complete");
                if (!task1.isSuccessful()) {
                    SDKManager.skipAppStore();
                    SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, -1));
                    return ;
                }

                // A successful task only means the flow finished; it does not show whether a
                // review was submitted.
                SDKManager.getInstance().evalString(String.format(Locale.US, "%s(%d);", callback, 0));
            });
        });
    }

    /**
     * Stores the pending purchase before posting to the UI thread, so every report from this flow,
     * including the early -1, carries this sku and callback.
     */
    public static void startPay(final String sku, final String productType, final String callback) {
        mPaySku = sku;
        mPaySkuType = productType;
        mPayCallback = callback;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If billing setup has not finished with OK, the call reports -1 instead of
                // querying.
                if (!m_is_init_success) {
                    payCallback(-1, null);
                    return;
                }

                List<String> skuList = new ArrayList<>();
                skuList.add(sku);
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList).setType(productType);
                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                        Logger.e(TAG,"onSkuDetailsResponse code:" + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());

                        // Process the result.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            payCallback(billingResult.getResponseCode(), null);
                            return;
                        }

                        // An empty result is reported as BILLING_UNAVAILABLE rather than as the OK
                        // code that was received.
                        if (list.isEmpty()) {
                            Logger.e(TAG, "onSkuDetailsResponse details not exist");
                            payCallback(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, null);
                            return;
                        }

                        // Only one sku was requested, so the first detail is the product to buy.
                        SkuDetails skuDetails = list.get(0);
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                        // An OK code only means the purchase screen opened. The final result
                        // arrives later in purchasesUpdatedListener.
                        int responseCode = mBillingClient.launchBillingFlow(mActivity, flowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            payCallback(responseCode, null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void activityInit(Context context) {
        // The context must be an Activity; any other type makes this cast throw
        // ClassCastException.
        mActivity = (Activity) context;

        // The availability result is only logged and does not stop billing setup.
        ConnectionResult result = new ConnectionResult(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity));
        Logger.e(TAG, "activityInit result:" + result.toString());

        // Attaching purchasesUpdatedListener here is what routes the results of every
        // launchBillingFlow to payCallback.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        SDKManager.curTimeMs();
        // Connects asynchronously; startPay reports -1 until onBillingSetupFinished sets the flag.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; no reconnect is attempted, and m_is_init_success keeps its value.
                Logger.e(TAG, "Disconnected");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    m_is_init_success = true;
                    Logger.i(TAG, "init success:" + billingResult.toString());
                } else {
                    Logger.e(TAG, "init fail:" + billingResult.toString());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // The null check makes a repeated onDestroy harmless. After this, mBillingClient is null
        // until activityInit runs again.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onResume() {
        // Only logs; no billing state is refreshed on resume.
        Logger.d(TAG, "onResume");
    }
}
