/*
 * Robolectric tests that start AppActivity and drive the Firebase messaging, analytics,
 * Crashlytics, remote config and auth plug-ins, together with the Google Play billing and review
 * plug-in. Each check reads either the scripts sent back through CocosJavascriptJavaBridge or the
 * state the library objects expose. The js helper calls a static method by name and argument count
 * through reflection, private ones included, and then idles the main looper. awaitCall polls the
 * evaluated scripts for a prefix, idling the looper on every round, and awaitJson decodes a
 * callback's single Base64 JSON argument. Callbacks arrive as script text such as name(args);, so
 * tests match their text or a prefix of it.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.dalvoTo.FirebaseCloudMessagingManip;
import com.dalvoTo.MyFirebaseMessagingService;
import com.dalvoTo.MyWorker;
import com.fennotec.GooglepayManip;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sharedData.SharedDataManip;
import com.solnoRo.FirebaseCrashlyticsManip;
import com.statistics.StatisticsManager;
import com.talneZa.FirebaseRemoteConfigManip;
import com.talriRix.FirebaseAuthManip;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The Google and Firebase plug-ins as SDKManager loads them and as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFirebaseJobsTest {
    private AppActivity activity;
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Idling runs the work posted while the activity started, such as fetching the messaging
        // token, before any test body runs.
        ShadowLooper.idleMainLooper();
    }

    /** Calls a static method the way the game's scripts do, private ones included. */
    static void js(Class<?> cls, String name, Object... args) throws Exception {
        // The first declared method whose name and parameter count both match is used, so
        // overloads with the same count are not told apart. Boxed arguments such as false are
        // unboxed by invoke.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
                // Idling after the call lets anything the method posted to the main thread run
                // before the caller checks results.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for the game thread to evaluate a script that starts with the prefix, and returns it. */
    static String awaitCall(String prefix) throws InterruptedException {
        // Polls up to 100 times at 20 ms, idling the main looper each round, and returns the first
        // matching script in list order.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (String script : CocosJavascriptJavaBridge.evaluatedScripts()) {
                if (script.startsWith(prefix)) {
                    return script;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no script starting with " + prefix);
    }

    /** The JSON a callback got as its one Base64 argument. */
    static JSONObject awaitJson(String callback) throws Exception {
        String script = awaitCall(callback + "(\"");
        // This strips the callback name plus the two characters `("` from the front and the three
        // characters `");` from the end. For example, onLogin("XYZ"); with a 7-letter name gives
        // substring(9, length - 3), which is XYZ.
        String arg = script.substring(callback.length() + 2, script.length() - 3);
        return new JSONObject(new String(Base64.decode(arg, Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    /**
     * Uses the same NO_WRAP Base64 as the callbacks, so that expected script text compares equal.
     */
    static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void fcmTokenTopicDataAndNotificationMessages() throws Exception {
        // The messaging library keeps the token in its own preferences file, and the assert
        // message expects it to have been fetched during activity init.
        String token = app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull("token fetched at activityInit", token);
        js(FirebaseCloudMessagingManip.class, "getFcmToken", "onToken");
        // getFcmToken must report the same token it stored.
        awaitCall("onToken(\"" + token + "\");");
        js(FirebaseCloudMessagingManip.class, "subscribeToTopic", "news");
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));

        js(FirebaseCloudMessagingManip.class, "setFcmReceiveRemoteNotificationCallback", "onPush");
        // A data message carries a "from" sender and one data key.
        Intent data = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "sender").putExtra("config_stale", "1");
        Robolectric.buildService(MyFirebaseMessagingService.class, data).create().startCommand(0, 1);
        // The data value "1" is stored in shared data and reads back as true.
        assertTrue(SharedDataManip.getSharedDataBool("config_stale"));
        // The callback receives Base64 JSON of the data keys only; "from" is not included.
        awaitCall("onPush(\"" + b64("{\"config_stale\":\"1\"}") + "\");");
        WorkInfo.State state = null;
        // The data message also enqueues MyWorker. The test polls WorkManager by that tag for up
        // to about two seconds until the work has succeeded.
        for (int i = 0; i < 100 && state != WorkInfo.State.SUCCEEDED; i++, Thread.sleep(20)) {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker.class.getName()).get();
            state = infos.isEmpty() ? null : infos.get(0).getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);

        // A message with gcm.notification keys is shown as a notification, which is expected under
        // id 0 with the body as its text.
        Intent notice = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("gcm.notification.title", "Hi").putExtra("gcm.notification.body", "Gift waiting");
        Robolectric.buildService(MyFirebaseMessagingService.class, notice).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Gift waiting", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
    }

    @Test
    public void payWithoutProductThenBuyConsumeAndQueries() throws Exception {
        GooglepayManip.startPay("none", "inapp", "onPayNone");
        // With no product on offer, the callback gets the product id, code 3 and an empty payload.
        awaitCall("onPayNone(\"none\", 3, \"\");");
        GooglepayManip.queryPurchaseHistoryAsync("inapp", "onNoHistory");
        awaitCall("onNoHistory(0, 0, 0, \"\", \"\");");

        // offerProduct makes "gem" available as an in-app product, so the next billing flow can be
        // answered.
        BillingClient.offerProduct(new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\"}"));
        GooglepayManip.startPay("gem", "inapp", "onPayGem");
        ShadowLooper.idleMainLooper();
        // The flow is answered only after idling, once startPay has launched it.
        BillingClient.answerBillingFlow(BillingClient.BillingResponseCode.OK);
        String paid = awaitCall("onPayGem(\"gem\", 0, \"");
        // Splitting on quotes puts the third argument at index 3. For example, onPayGem("gem", 0,
        // "P"); splits into [onPayGem(, gem, , 0, , P, );].
        JSONObject purchase = new JSONObject(new String(Base64.decode(paid.split("\"")[3], Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("gem", purchase.getString("productId"));
        assertTrue(purchase.has("signature"));
        // Consumed: nothing of that type is owned any more.
        GooglepayManip.queryPurchasesAsyncByOriginal("inapp", "onOwnedInapp");
        awaitCall("onOwnedInapp(0, 0, 0, \"\", \"\");");
        // The history still has it.
        GooglepayManip.queryPurchaseHistoryAsync("inapp", "onHistory");
        // In this call the payload is the first quoted argument, so it sits at index 1.
        String record = awaitCall("onHistory(0, 1, 1, \"").split("\"")[1];
        assertEquals("gem", new JSONObject(new String(Base64.decode(record, Base64.NO_WRAP), StandardCharsets.UTF_8)).getString("productId"));

        // A subscription cannot be consumed, so it is acknowledged instead and stays owned.
        BillingClient.offerProduct(new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\"}"));
        GooglepayManip.startPay("vip", "subs", "onPayVip");
        ShadowLooper.idleMainLooper();
        BillingClient.answerBillingFlow(BillingClient.BillingResponseCode.OK);
        awaitCall("onPayVip(\"vip\", 0, \"");
        // Idling lets the acknowledgement finish before owned subscriptions are queried.
        ShadowLooper.idleMainLooper();
        GooglepayManip.queryPurchasesAsyncByOriginal("subs", "onOwnedSubs");
        String owned = awaitCall("onOwnedSubs(0, 1, 1, \"");
        assertTrue(new String(Base64.decode(owned.split("\"")[1], Base64.NO_WRAP), StandardCharsets.UTF_8).contains("\"acknowledged\":true"));

        GooglepayManip.querySkuDetailsAsync("[\"gem\",\"unknown\"]", "inapp", "onSkus");
        // Only the offered product comes back, so the counts are 1 and 1, followed by the Base64
        // of its JSON. Unknown ids are dropped.
        awaitCall("onSkus(1, 1, \"" + b64("{\"productId\":\"gem\",\"type\":\"inapp\"}") + "\");");
        GooglepayManip.querySkuDetailsAsync("[\"unknown\"]", "inapp", "onNoSkus");
        awaitCall("onNoSkus(0, 0, \"\");");
    }

    @Test
    public void advertisingIdWithoutPlayServicesReportsEmpty() throws Exception {
        // Play services availability reports 1 here, and the advertising id callback then gets an
        // empty id and false.
        assertEquals(1, GooglepayManip.isGooglePlayServicesAvailable());
        js(GooglepayManip.class, "getAdvertisingIdInfo", "onAdId");
        awaitCall("onAdId(\"\", false);");
    }

    @Test
    public void reviewFailsWithoutPlayStoreSucceedsWithItAndReportsAFailedLaunch() throws Exception {
        // With no Play Store package installed, the review reports -1.
        GooglepayManip.requestReview("onReviewNoStore");
        awaitCall("onReviewNoStore(-1);");

        PackageInfo store = new PackageInfo();
        // Installing a package named com.android.vending is enough to make the review succeed with
        // 0.
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        GooglepayManip.requestReview("onReviewOk");
        awaitCall("onReviewOk(0);");

        // Once the activity is finishing, the review launch fails and reports -1, and never also
        // 0.
        activity.finish();
        GooglepayManip.requestReview("onReviewFinishing");
        awaitCall("onReviewFinishing(-1);");
        assertFalse(CocosJavascriptJavaBridge.evaluatedScripts().contains("onReviewFinishing(0);"));
    }

    @Test
    public void analyticsGetsMapEventsWithSupportedTypesAndCrashlyticsTheExceptionKeys() throws Exception {
        // The map mixes int, string, boolean, double, list and null values.
        Map<String, Object> args = new HashMap<>();
        args.put("level", 3);
        args.put("name", "cave");
        args.put("won", true);
        args.put("score", 2.5);
        args.put("items", Arrays.asList("a", "b"));
        args.put("none", null);
        StatisticsManager.sendArgsEventByMap("level_end", args);
        List<Map.Entry<String, Bundle>> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        Map.Entry<String, Bundle> last = events.get(events.size() - 1);
        assertEquals("level_end", last.getKey());
        // Only the four scalar kinds reach the logged Bundle; the list and the null entry are
        // dropped.
        assertEquals(new HashSet<>(Arrays.asList("level", "name", "won", "score")), last.getValue().keySet());
        assertEquals(3, last.getValue().getInt("level"));

        // The arguments are a code, a type, a message and a stack. The type becomes
        // nserror-domain, but the stored code is -1001 rather than 5. The message fills both
        // description keys, and the stack becomes the recovery suggestion and the recorded
        // exception's message.
        FirebaseCrashlyticsManip.postException(5, "TypeError", "x is undefined", "at f (main.js:1)");
        Map<String, Object> keys = FirebaseCrashlytics.getInstance().getCustomKeys();
        assertEquals("TypeError", keys.get("nserror-domain"));
        assertEquals(-1001, keys.get("nserror-code"));
        assertEquals("x is undefined", keys.get("NSLocalizedDescription"));
        assertEquals("x is undefined", keys.get("NSLocalizedFailureReason"));
        assertEquals("at f (main.js:1)", keys.get("NSLocalizedRecoverySuggestion"));
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        assertEquals("at f (main.js:1)", recorded.get(recorded.size() - 1).getMessage());
    }

    @Test
    public void remoteConfigDefaultsMetaArraysAndFetch() throws Exception {
        // With no fetch yet, the value comes from the defaults: "1" as plain text, or Base64 when
        // the flag is true.
        js(FirebaseRemoteConfigManip.class, "getMeta", "config_version", false, "onMeta");
        awaitCall("onMeta(\"1\");");
        js(FirebaseRemoteConfigManip.class, "getMeta", "config_version", true, "onMeta64");
        awaitCall("onMeta64(\"" + b64("1") + "\");");
        // A dotted path reaches a nested array. A missing path reports (0, 0) with no items.
        js(FirebaseRemoteConfigManip.class, "getMetaArray", "meta_lists.android.list", false, "onList");
        awaitCall("onList(1, 1, \"default\");");
        js(FirebaseRemoteConfigManip.class, "getMetaArray", "missing.list", false, "onMissing");
        awaitCall("onMissing(0, 0);");

        FirebaseRemoteConfig.getInstance().setRemoteValues(Collections.singletonMap("config_version", "2"));
        // After the remote value changes, the first fetch reports 1 and updates the value, and a
        // second fetch with nothing new reports 0.
        FirebaseRemoteConfigManip.fetchAndActivate("onFetch");
        awaitCall("onFetch(1);");
        assertEquals("2", FirebaseRemoteConfigManip.getString("config_version"));
        FirebaseRemoteConfigManip.fetchAndActivate("onFetchAgain");
        awaitCall("onFetchAgain(0);");
        List<Task<?>> done = new ArrayList<>();
        // The listener form passes the finished Task to the caller instead of evaluating a script.
        FirebaseRemoteConfigManip.fetchAndActivateByOnCompleteListener(done::add);
        ShadowLooper.idleMainLooper();
        assertTrue(done.get(0).isSuccessful());
    }

    @Test
    public void mailAccountsGoogleResultsAndUnknownType() throws Exception {
        // Mail auth reads the "mail" and "password" keys from the JSON argument.
        String mail = "{\"mail\":\"pat@example.com\",\"password\":\"secret1\"}";
        FirebaseAuthManip.firebaseAuth("mailCreate", mail, "onCreate");
        JSONObject created = awaitJson("onCreate");
        assertEquals("pat@example.com", created.getString("email"));
        // On success errCode is the empty string, not a missing key.
        assertEquals("", created.getString("errCode"));
        FirebaseAuthManip.firebaseAuth("mailLogin", mail, "onLogin");
        assertEquals(created.getString("uid"), awaitJson("onLogin").getString("uid"));
        FirebaseAuthManip.firebaseAuth("mailLogin", mail.replace("secret1", "wrong1"), "onWrong");
        assertEquals("ERROR_WRONG_PASSWORD", awaitJson("onWrong").getString("errCode"));

        // The sign-in result carries this Bundle in an "account" extra, which the plug-in reads
        // for the Google account.
        Bundle account = new Bundle();
        account.putString("id", "g-42");
        account.putString("email", "pat@gmail.com");
        account.putString("idToken", "token-42");
        FirebaseAuthManip.firebaseAuth("google", "{}", "onGoogleFirebase");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        // This result feeds Google sign-in into Firebase by default, so the reply's providerID is
        // "firebase".
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("account", account));
        JSONObject viaFirebase = awaitJson("onGoogleFirebase");
        assertEquals("firebase", viaFirebase.getString("providerID"));
        assertEquals("", viaFirebase.getString("errCode"));

        // With isFirebaseAuth false, the reply describes the Google account itself, taking its uid
        // from the account id and "Google" as its provider.
        FirebaseAuthManip.firebaseAuth("google", "{\"isFirebaseAuth\":false}", "onGoogleOnly");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("account", account));
        JSONObject googleOnly = awaitJson("onGoogleOnly");
        assertEquals("g-42", googleOnly.getString("uid"));
        assertEquals("Google", googleOnly.getString("providerID"));

        FirebaseAuthManip.firebaseAuth("google", "{}", "onGoogleCancelled");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled sign-in with no data reports an auth failure message.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Authentication failed.", awaitJson("onGoogleCancelled").getString("errMsg"));

        FirebaseAuthManip.sendPasswordResetWithEmail("pat@example.com", "onReset");
        // A reset for a known address reports 0 and an empty message; an unknown address reports
        // -1 with a failure message.
        awaitCall("onReset(0, \"\");");
        FirebaseAuthManip.sendPasswordResetWithEmail("nobody@example.com", "onResetUnknown");
        awaitCall("onResetUnknown(-1, \"Email send fail\");");

        // An unsupported auth type still calls back, with errCode "error".
        FirebaseAuthManip.firebaseAuth("facebook", "{}", "onUnknown");
        JSONObject refused = awaitJson("onUnknown");
        assertEquals("error", refused.getString("errCode"));
        assertEquals("Authentication failed.", refused.getString("errMsg"));
    }
}
