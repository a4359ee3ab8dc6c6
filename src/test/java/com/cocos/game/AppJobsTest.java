/*
 * Robolectric tests that start AppActivity before each test and then drive the SDK plug-ins
 * through the same static entry points the game's scripts call. Results are checked two ways:
 * through Robolectric shadow state, such as started intents, alarms, notifications, the clipboard
 * and requested permissions, or through the scripts evaluated by CocosJavascriptJavaBridge. Those
 * scripts may be evaluated on another thread, so tests poll with awaitScript rather than asserting
 * at once, and they often idle the main looper first so that posted work runs. Static state that
 * outlives each test's activity is reset after every test.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.provider.MediaStoreStandIn;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;

import com.calnoZo.LocalPushManip;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.drasator.LottieManip;
import com.ixnetra.IxneTra;
import com.manager.PermissionsUtils;
import com.manager.SDKManager;
import com.sharedData.SharedDataManip;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Kept so that tests can drive the activity's lifecycle, pausing and resuming it, after the
     * initial setup.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so SDKManager has loaded its plug-ins before any
        // test body runs.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void reset() {
        // serverCfg is static, so without this reset the server config set by one test would still
        // steer getSdkCfg in the next.
        CocosJavascriptJavaBridge.serverCfg = "";
        // Run after every test so that a callback name registered with registerAppStateCallBack
        // does not carry over into later tests.
        SDKManager.unRegisterAppStateCallBack(null);
    }

    /** Waits for the game thread to evaluate a script equal to the one given. */
    static void awaitScript(String script) throws InterruptedException {
        // Polls up to 100 times at 20 ms each, about two seconds in all, and needs an exact string
        // match in the evaluated list.
        for (int i = 0; i < 100 && !CocosJavascriptJavaBridge.evaluatedScripts().contains(script); i++) {
            Thread.sleep(20);
        }
        // Repeats the check after the loop so that a timeout fails the test and names the missing
        // script.
        assertTrue("script not evaluated: " + script, CocosJavascriptJavaBridge.evaluatedScripts().contains(script));
    }

    @Test
    public void appStartsLoadsEverySdkAndForwardsLifecycle() throws Exception {
        // These are the simple class names the local config is expected to load; each one is
        // checked by name.
        for (String sdk : new String[]{"SharedDataManip", "LocalPushManip", "LottieManip", "IxneTra",
                "FirebaseCloudMessagingManip", "FirebaseAnalyticsManip", "FirebaseCrashlyticsManip",
                "FirebaseRemoteConfigManip", "FirebaseAuthManip", "GooglepayManip"}) {
            assertTrue(sdk, SDKManager.isExistSdk(sdk));
        }
        assertFalse(SDKManager.isExistSdk("Nothing"));
        assertNotNull(LottieManip.getInstance());
        // By the time setup() returns, the server-config load must already be reported as
        // finished.
        assertTrue(SDKManager.getInstance().IsloadServerCfgFinish());
        SDKManager.registerAppStateCallBack("onAppState");
        // Pausing the activity forwards the state to the registered callback name, which yields
        // the script onAppState("onPause");.
        controller.pause();
        awaitScript("onAppState(\"onPause\");");
    }

    @Test
    public void sdkCfgPrefersServerAndTheMostSpecificKey() throws Exception {
        // The config holds both a plain "T" key and a key qualified by channelID(official). The
        // channel is "official", as deviceAndAppFacts shows, so the qualified entry {"a":2} is
        // expected to win over {"a":1}.
        CocosJavascriptJavaBridge.serverCfg = "{\"T\":{\"a\":1},\"T:channelID(official)\":{\"a\":2}}";
        SDKManager.reloadSdkCfg();
        // The reload finishes asynchronously, so the test polls for up to about two seconds until
        // the entry is no longer empty.
        for (int i = 0; i < 100 && SDKManager.getSdkCfg("T").isEmpty(); i++) {
            Thread.sleep(20);
        }
        // getSdkCfg returns the chosen entry's JSON text encoded in Base64 without line wraps, so
        // it is decoded before the comparison.
        assertEquals("{\"a\":2}", new String(Base64.decode(SDKManager.getSdkCfg("T"), Base64.NO_WRAP)));
        // The server config has no SDKManager entry, so the local one is used.
        assertTrue(new String(Base64.decode(SDKManager.getSdkCfg("SDKManager"), Base64.NO_WRAP)).contains("official"));
        // An unknown SDK name yields an empty string, not null.
        assertEquals("", SDKManager.getSdkCfg("Missing"));
        SDKManager.setIsOpen("IxneTra", false);
        assertFalse(SDKManager.isOpen("IxneTra"));
        SDKManager.setIsOpen("IxneTra", true);
        assertTrue(SDKManager.isOpen("IxneTra"));
    }

    @Test
    public void deviceAndAppFacts() {
        assertEquals("com.cocos.game", SDKManager.getPackgeName());
        assertEquals("Game", SDKManager.getAppName());
        // The expected MD5 and SHA-1 digests of "abc" are in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SDKManager.md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SDKManager.sha1Encrypt("abc"));
        // Empty input gives null rather than the digest of nothing.
        assertNull(SDKManager.sha1Encrypt(""));
        float density = SDKManager.getDensity();
        // dp2px adds 0.5 before truncating to int. For example, a density of 2.625 gives 26.25 +
        // 0.5 = 26.75, which becomes 26.
        assertEquals((int) (10 * density + 0.5f), SDKManager.dp2px(10));
        assertEquals("official", SDKManager.getChannelID());
    }

    @Test
    public void emailCallbackOnResumeClipboardAndPermissionCallback() throws Exception {
        SDKManager.sendEmail("s", "a@b.c", "body", "onMail");
        // The mail is sent through a chooser intent, not by starting a mail app directly.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // The mail callback is only evaluated once the activity comes back, so the test has to
        // pause and resume it.
        controller.pause().resume();
        awaitScript("onMail(2);");

        SDKManager.setPrimaryClip("code1", "copied");
        // setPrimaryClip posts its work to the main thread. Idling the looper lets the clip and
        // the toast appear before the asserts read them.
        ShadowLooper.idleMainLooper();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code1", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied", ShadowToast.getTextOfLatestToast());

        // Nothing to ask for: the callback gets true at once.
        SDKManager.startRequestPermissions("onPerm");
        // The permission check runs on the main thread, so the looper is idled before the test
        // waits for the callback.
        ShadowLooper.idleMainLooper();
        awaitScript("onPerm(true);");
    }

    @Test
    public void deniedPermissionReportsFalseAndOpensSettings() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // This static flag makes a denial also open the app's details screen in Settings.
        PermissionsUtils.showSystemSetting = true;
        PermissionsUtils.getInstance().checkPermissions(activity, 102, new String[]{Manifest.permission.CAMERA}, result::set);
        // No answer exists yet, so the callback has not run and result stays null.
        assertNull(result.get());
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // This delivers the same request code that was passed to checkPermissions, which lets
        // PermissionsUtils match the answer to the waiting callback.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, result.get());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the permission is granted, checkPermissions calls back with true at once, with no
        // request and no result step.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionsUtils.getInstance().checkPermissions(activity, 102, new String[]{Manifest.permission.CAMERA}, result::set);
        assertEquals(Boolean.TRUE, result.get());
    }

    @Test
    public void sharedValuesReachTheVpnSide() {
        SharedDataManip.setSharedDataInteger("rateLimit", 512);
        SharedDataManip.setSharedDataString("host", "h");
        SharedDataManip.setSharedDataBool("debugMode", true);
        assertEquals(512, SharedDataManip.getSharedDataInteger("rateLimit"));
        // An int written through SharedDataManip can be read back as the long 512 straight from
        // MMKV, which is the store the other process reads.
        assertEquals(512L, SharedDataManip.mmkv().decodeLong("rateLimit", 0));
        assertEquals("h", SharedDataManip.getSharedDataString("host"));
        assertTrue(SharedDataManip.getSharedDataBool("debugMode"));
        // A key that was never set reads as null, not as an empty string.
        assertNull(SharedDataManip.getSharedDataString("unset"));
    }

    @Test
    public void localNoticeIsScheduledShownAndRemoved() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The last argument is the delay in seconds. With 60 s the alarm must fall more than 50
        // 000 ms past now, which leaves slack for the time the test takes to run.
        LocalPushManip.addLocalNotice(7, "Title", "sub", "Text", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50_000);

        // Sending the alarm's PendingIntent stands in for the alarm firing. The looper is idled so
        // that the receiver can post the notification.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Title", shadowOf(shadowOf(nm).getNotification(7)).getContentTitle().toString());

        // Removing by id clears both the posted notification and its pending alarm.
        LocalPushManip.removeLocalNotice(7);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Cancelled by a list of ids.
        LocalPushManip.addLocalNotice(9, "Title", "sub", "Text", 60);
        // cancelNotify takes a JSON object whose "piids" array lists the ids to cancel.
        LocalPushManip.cancelNotify(app, "{\"piids\":[9]}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void noticeScheduledAfterItsIdWasRemovedShowsItsOwnTexts() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is removed before any notice with it exists. The notice added afterwards must
        // still show its own title and text when it fires.
        LocalPushManip.removeLocalNotice(8);
        LocalPushManip.addLocalNotice(8, "Later", "sub", "Its text", 60);
        alarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("Later", shadowOf(shadowOf(nm).getNotification(8)).getContentTitle().toString());
        assertEquals("Its text", shadowOf(shadowOf(nm).getNotification(8)).getContentText().toString());
    }

    @Test
    public void lottieShownAfterItsDelayReportsItsEndOnceAfterTheReveal() throws Exception {
        // A size left out wraps the content.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT,
                LottieManip.parsePosLayoutParams(new JSONObject("{\"width\":100}")).height);
        // The animation is shown with a 2000 ms delay and a fixed 100×100 size, and onCoinEnd is
        // named as its end callback.
        LottieManip.show("{\"animName\":\"coin\",\"showDelayTimeMs\":2000,\"posJson\":{\"width\":100,\"height\":100}}", "onCoinEnd");
        // Hidden, the one-second animation waits however long the main thread runs.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Even with the looper clock advanced by two seconds, waiting 200 ms of real time still
        // produces no end callback.
        Thread.sleep(200);
        assertFalse(CocosJavascriptJavaBridge.evaluatedScripts().contains("onCoinEnd();"));
        // After two real seconds and another two seconds of looper time, the animation has been
        // revealed and has run, so its end callback is evaluated.
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        awaitScript("onCoinEnd();");
        Thread.sleep(200);
        // The extra wait checks that the end is reported exactly once, not again later.
        assertEquals(1, java.util.Collections.frequency(CocosJavascriptJavaBridge.evaluatedScripts(), "onCoinEnd();"));
    }

    @Test
    public void noVpnNetworkIsNotConnected() {
        // The default Robolectric network has no VPN, so the check is false.
        assertFalse(SDKManager.isVpnConnected());
        // A device without a mobile radio.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(SDKManager.isMobileDataEnable());
    }

    @Test
    public void pushRequestAsksForTheNotificationPermission() throws Exception {
        // With notifications disabled, startRequestPushs has to ask for POST_NOTIFICATIONS instead
        // of reporting at once.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        LocalPushManip.startRequestPushs("onPush");
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The answer must carry SDKManager's push request code to reach the push callback, here
        // with a grant, which gives onPush(true).
        activity.onRequestPermissionsResult(SDKManager.mCheckPermissionRequestCodeByPush, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitScript("onPush(true);");
    }

    @Test
    public void permissionRequestWithoutAnAdapterAndStartWithoutTheManagerEntry() throws Exception {
        // With no adapter set, the request must still complete without an exception once the
        // looper runs. Nothing else is asserted.
        SDKManager.getInstance().setCocosAdapterInterface(null);
        SDKManager.startRequestPermissions("onPerm");
        ShadowLooper.idleMainLooper();

        // A local config without the manager's entry starts with no SDK.
        Field instance = SDKManager.class.getDeclaredField("mInstace");
        instance.setAccessible(true);
        Object started = instance.get(null);
        instance.set(null, null);
        try {
            // An empty local config has no SDKManager entry, so the fresh manager loads no SDK at
            // all.
            SDKManager.getInstance().attachBaseContext(app, app, new JSONObject("{}"));
            assertFalse(SDKManager.isExistSdk("LottieManip"));
        } finally {
            instance.set(null, started);
        }
    }

    @Test
    public void interruptedPermissionRequestIsNotAGrant() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        PermissionsUtils.getInstance().checkPermissions(activity, 103, new String[]{Manifest.permission.CAMERA}, result::set);
        // Empty permission and result arrays, as an interrupted request delivers, must report
        // false rather than count as a grant.
        activity.onRequestPermissionsResult(103, new String[0], new int[0]);
        assertEquals(Boolean.FALSE, result.get());
    }

    @Test
    public void shareImageFromConfigAndTextsAndUnknownNameRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaStoreStandIn is registered as the provider for the MediaStore authority, so saved
        // images go through it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The store can't write its first image: nothing is shared.
        new File(app.getCacheDir(), "media-1").mkdirs();
        IxneTra.shareImageByCallBack("invite", "{\"code\":\"AB12\"}", "t", "onShare");
        assertNull(shadowOf(activity).getNextStartedActivity());
        Bitmap bitmap = IxneTra.CreateBitmap("invite", "{\"code\":\"AB12\"}");
        // The "invite" image is drawn at 320×240 pixels.
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        assertNull(IxneTra.CreateBitmap("unknown", "{\"code\":\"AB12\"}"));
        // An unknown image name returns no bitmap, and sharing it returns -1.
        assertEquals(-1, IxneTra.shareImageByCallBack("unknown", "{}", "t", "onShare"));

        // The second attempt succeeds and returns 0.
        assertEquals(0, IxneTra.shareImageByCallBack("invite", "{\"code\":\"AB12\"}", "t", "onShare"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the SEND intent in EXTRA_INTENT. That intent carries the PNG as a
        // content Uri in EXTRA_STREAM, which must open through the content resolver.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertNotNull(app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class)));
        // The share result is only reported after the activity returns, as onShare(0);.
        controller.pause().resume();
        awaitScript("onShare(0);");
    }
}
