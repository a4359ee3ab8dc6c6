/*
 * Acts as a process-wide singleton that links a script-driven game layer, reached through a
 * CocosAdapterInterface, to a list of SDKClass plug-ins loaded by class name from a local JSON
 * config. attachBaseContext or applicationInit builds that list. activityInit then records the
 * main activity, measures the screen, initialises each plug-in and asks the adapter for the server
 * config, whose arrival marks loading finished and notifies every plug-in. Activity lifecycle,
 * permission and result callbacks are forwarded to each plug-in in list order. Static helpers
 * answer device, app, network, screen and hashing queries, and results go back to the script layer
 * as formatted "name(arg);" strings through evalString. Config lookups prefer the server config
 * over the local one and channel- or version-specific keys over the plain tag.
 */
package com.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.manager.service.SDKClass;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.MappedByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager  {
	/**
	 * The activity passed to activityInit. getContext returns it, and most static helpers use it
	 * to start intents, show dialogs and post to the UI thread, so those helpers need activityInit
	 * to have run first.
	 */
	private Activity mainActive = null;
	private Activity mTopActivity = null;
	/**
	 * Keyed by activity class name, so two live instances of the same class share one entry. The
	 * later creation replaces the earlier one, and destroying either instance removes the entry.
	 */
	private Map<String, Activity> mActivityMap = new HashMap<>();
	private Application mApplication = null;
	/**
	 * Set once the server config round trip has ended, whether the response parsed or not and even
	 * when there was no adapter to ask.
	 */
	private static boolean mIsloadServerCfgFinish = false;
	/**
	 * Holds the object handed to attachBaseContext or applicationInit. getLocalCfg and
	 * initSdkClasses read it; a null here makes every local lookup return null.
	 */
	private static JSONObject mLocalCfgJsonObject;
	/**
	 * Replaced on every load or reload of the server config, and set to null when a response does
	 * not parse as a JSON object. getSdkCfg then falls back to the local config.
	 */
	private static JSONObject mServerCfgJsonObject;
	private CocosAdapterInterface mCocosAdapterInterface;
	/**
	 * True when the current process name equals the package name. It is computed once in
	 * initSdkClasses and handed to each plug-in's applicationInit.
	 */
	private static boolean mIsMainProcess = false;
	/**
	 * Stays null until initSdkClasses runs. The lifecycle forwarders and FindSdk iterate it
	 * without a null check, so they rely on one of the init entry points having built it first.
	 */
	private List<SDKClass> sdkClasses = null;
	/**
	 * Screen size in pixels. activityInit writes it and syncCocosScreenWidthHeight rewrites it
	 * whenever the width or height getters are called.
	 */
	private static int m_screenWidth;
	private static int m_screenHeight;
	private static SDKManager mInstace = null;
	private static String mChannel_id;
	private static int mDesignWidth;
	private static int mDesignHeight;
	/**
	 * Defaults to true and can be overridden by the local config. When it is false,
	 * isCanRequestPermission falls back to the saved preference written by
	 * startRequestPermissions.
	 */
	private static boolean mIsCanRequestPermission = true;
	/**
	 * Of the two request codes, only the one used for SDK permissions makes
	 * onRequestPermissionsResult forward the result to the plug-ins. This public code is not
	 * checked in the code shown here.
	 */
	public static final int mCheckPermissionRequestCodeByPush = 103;
	private static final int mCheckPermissionRequestCodeBySdks = 102;
	private static boolean mIsCanRequestPush = true;
	/**
	 * Offset in seconds that curTimeMs adds to the device clock.
	 */
	private static int mDeltaTimeSec = 0;
	/**
	 * "auto" fits by the tighter axis, "width" fits by width, and any other value fits by height;
	 * see getScreenScale.
	 */
	private static String mScreenFitMode = "auto";
	private static boolean mDebug = false;

	/**
	 * Receives the raw server config text from the adapter. Both load paths parse it into a
	 * JSONObject themselves.
	 */
	public interface IloadServerCfgCallback{
		void callback(String response);
	}

	private static String TAG = SDKManager.class.getSimpleName();
	private Class mActivityClass = null;

	/**
	 * Name of a script function that appStateCallBack calls with "onPause", "onResume" or
	 * "onDestroy"; null disables the calls.
	 */
	private static String mAppStateCallBack;
	public static void registerAppStateCallBack(String funcName) {
		mAppStateCallBack = funcName;
	}

	/**
	 * The argument is ignored, and any registered name is cleared.
	 */
	public static void unRegisterAppStateCallBack(String funcName) {
		mAppStateCallBack = null;
	}

	private void appStateCallBack(String state) {
		if (mAppStateCallBack == null){
			return;
		}
		// For example, the name onAppState with state onPause produces the script text
		// onAppState("onPause"); which is then evaluated.
		String strCall = String.format(Locale.US, "%s(\"%s\");", mAppStateCallBack, state);
		Logger.i(TAG, "appStateCallBack:" + strCall);
		evalString(strCall);
	}

	/**
	 * Remembered until the next onResume, which calls it once with 2 and clears it. No other
	 * result is ever reported for the email.
	 */
	private static String mSendEmailCallBack;
	public static void sendEmail(String subject, String receiver,  String content, String callBack) {
		mSendEmailCallBack = callBack;
		// Subject and body are URI-encoded, but the receiver is inserted as given, so it must
		// already be a valid mailto address.
		Uri uri = Uri
				.parse("mailto:" + receiver + "?subject="
						+ Uri.encode(subject) + "&body="
						+ Uri.encode(content));
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		getInstance().getContext().startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}
	/**
	 * Returns the chosen config object as Base64 of its UTF-8 JSON text, with no line breaks. The
	 * server entry wins over the local one, and the result is "" when neither exists or any step
	 * throws.
	 */
	public static String getSdkCfg(String tag) {
		try {
			JSONObject jsonObject = null;
			jsonObject = getInstance().getServerCfg(tag);
			if(jsonObject == null){
				jsonObject = getInstance().getLocalCfg(tag);
			}
			if(jsonObject == null) {
				Logger.e(TAG, "read" + tag + " not exist");
				return "";
			}

			return Base64.encodeToString(jsonObject.toString().getBytes("utf-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
			return "";
		}
	}
	public static boolean isExistSdk(String sdkName) {
		return (FindSdk(sdkName) != null);
	}

	public static boolean isOpen(String sdkName) {
		SDKClass sdkClass = FindSdk(sdkName);
		return sdkClass != null && sdkClass.isOpen();
	}

	public static void setIsOpen(String sdkName,boolean isOpen) {
		SDKClass sdkClass = FindSdk(sdkName);
		if(sdkClass != null) {
			sdkClass.setIsOpen(isOpen);
		}
	}
	/**
	 * When the flag is false, only the presence of a saved value is checked, not its text.
	 * startRequestPermissions saves that value, so after one request the answer becomes true.
	 */
	public static boolean isCanRequestPermission(){
		Logger.i(TAG,"mIsCanRequestPermission:" + mIsCanRequestPermission);
		if(mIsCanRequestPermission){
			return mIsCanRequestPermission;
		}

		String canRequestPermission = getInstance().getSettingNote(TAG,"isCanRequestPermission");
		if(canRequestPermission == null){
			Logger.i(TAG,"I have not requested permission before and I am not allowed to request it");
			return false;
		}

		Logger.i(TAG,"Previously requested permission to allow requests");
		return true;
	}
	/**
	 * Works like isCanRequestPermission, but reads the "isCanRequestPush" note that
	 * setIsCanRequestPush writes. Any stored text, "false" included, counts as allowed here.
	 */
	public static boolean isCanRequestPush(){
		Logger.i(TAG,"isCanRequestPush:" + mIsCanRequestPush);
		if(mIsCanRequestPush){
			return mIsCanRequestPush;
		}

		String canRequestPush = getInstance().getSettingNote(TAG,"isCanRequestPush");
		if(canRequestPush == null){
			Logger.i(TAG,"之前没请求过push权限，不允许请求");
			return false;
		}

		Logger.i(TAG,"之前请求过push权限，允许请求");
		return true;
	}

	/**
	 * Saves the flag as the text "true" or "false" in the preferences file named by TAG. It does
	 * not change mIsCanRequestPush.
	 */
	public static void setIsCanRequestPush(boolean isCanRequestPush){
		Map<String,String> map = new HashMap<>();
		map.put("isCanRequestPush", isCanRequestPush + "");
		getInstance().saveSettingNote(TAG,map);
	}
	/**
	 * Compares the simple class name only, so a class loaded as com.example.FooSdk is found by
	 * "FooSdk". The first match in load order wins, and null is returned when nothing matches.
	 */
	public static SDKClass FindSdk(String sdkName){
		for (SDKClass sdkClass : getInstance().sdkClasses){
			if(sdkClass.getClass().getSimpleName().equals(sdkName)){
				return sdkClass;
			}
		}
		Logger.e(TAG,"sdkName:" + sdkName + "not exist");
		return null;
	}

	/**
	 * Created lazily on the first call. Every static helper reaches instance state through this
	 * method.
	 */
	public static SDKManager getInstance() {
		if (mInstace == null) {
			mInstace = new SDKManager();
		}
		return mInstace;
	}

	public static boolean debug() {
		return mDebug;
	}

	/**
	 * Reads mInstace directly, so getInstance must already have run. Every response replaces the
	 * server config, null on a parse failure, and each plug-in's reloadSdkCfg is called either
	 * way. Unlike the first load, this path does not call loadServerCfgFinish again.
	 */
	public static void reloadSdkCfg(){
		CocosAdapterInterface cocosAdapterInterface = mInstace.mCocosAdapterInterface;
		if(cocosAdapterInterface == null ){
			Logger.e(TAG,"mCocosAdapterInterface == null");
			return;
		}

		cocosAdapterInterface.loadServerCfg(new SDKManager.IloadServerCfgCallback(){

			@Override
			public void callback(String response)
			{
				Logger.i(TAG,"reloadSdkCfg:" + response);

				try {
					mServerCfgJsonObject = new JSONObject(response);
				} catch (JSONException e) {
					Logger.e(TAG,"reloadSdkCfg" + " parse json:" + response + " fail");
					mServerCfgJsonObject = null;
				}

				for (SDKClass sdkClass : mInstace.sdkClasses) {
					sdkClass.reloadSdkCfg();
				}
			}
		});
	}

	/**
	 * Without an adapter the load is treated as finished at once, so plug-ins waiting on
	 * loadServerCfgFinish are still notified and the server config keeps its previous value.
	 */
	private void loadServerCfg() {
		if(mCocosAdapterInterface == null ){
			Logger.e(TAG,"mCocosAdapterInterface == null");
			getInstance().loadServerCfgFinish();
			return;
		}

		mCocosAdapterInterface.loadServerCfg(new SDKManager.IloadServerCfgCallback(){

			@Override
			public void callback(String response)
			{
				try {
					mServerCfgJsonObject = new JSONObject(response);
				} catch (JSONException e) {
					Logger.e(TAG,"loadServerCfg" + " parse json:" + response + " fail");
					mServerCfgJsonObject = null;
				}
				getInstance().loadServerCfgFinish();
			}
		});
	}
	/**
	 * The flag is set before the plug-ins are notified, so a plug-in that checks
	 * IsloadServerCfgFinish inside its callback already sees true.
	 */
	private void loadServerCfgFinish() {
		mIsloadServerCfgFinish = true;
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.loadServerCfgFinish();
		}
	}

	public boolean IsloadServerCfgFinish() {
		return mIsloadServerCfgFinish;
	}

	/**
	 * With no adapter the runnable is logged and dropped, never run.
	 */
	public void runOnGameThread(final Runnable runnable) {
		if(mCocosAdapterInterface == null ){
			Logger.e(TAG,"runOnGameThread" + " adapter is nil");
			return;
		}
		mCocosAdapterInterface.runOnGameThread(runnable);
	}

	/**
	 * Script text is handed to the adapter as is. With no adapter it is logged and discarded.
	 */
	public void evalString(String string)
	{
		if(mCocosAdapterInterface == null){
			Logger.e(TAG,"evalString adapter is nil");
			return;
		}
		mCocosAdapterInterface.evalString(string);
	}
	public Class getMainActivityClass() {
		return mActivityClass;
	}
	public void setMainActivityClass(Class cls) {
		mActivityClass = cls;
	}

	public Activity getContext() {
		return mainActive;
	}

	/**
	 * Asks ActivityManager for the top activity of the first running task and maps its class name
	 * to an instance recorded by the lifecycle callbacks. It falls back to the main activity when
	 * that class is not in the map or the lookup throws, including when the task list is empty.
	 */
	public Activity getTopActivity() {
		try {
			ActivityManager activityManager = (ActivityManager) getInstance().getApplication().getSystemService(Context.ACTIVITY_SERVICE);
			String topActivityName = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
			Logger.i(TAG,"getTopActivity topActivityName:" + topActivityName);
			if(mActivityMap.containsKey(topActivityName)){
				return mActivityMap.get(topActivityName);
			}
			Logger.e(TAG,"find activity:" + topActivityName + " not exist");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.e(TAG,"获取topActivity失败，返回主activity");
		return getContext();
	}

	/**
	 * Needs setMainActivityClass or activityInit to have set the class. NEW_TASK allows the start
	 * from a non-activity context, and the other flags keep the launch out of recents and bring an
	 * existing instance forward.
	 */
	public void goToMainActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, mActivityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		context.startActivity(intent);
	}

	public JSONObject getServerCfg(String tag) throws JSONException {
        return getCfg(mServerCfgJsonObject, tag);
	}
	public JSONArray getServerCfgByJSONArray(String tag) throws JSONException {
		return getCfgByJSONArray(mServerCfgJsonObject, tag);
	}
	public JSONObject getLocalCfg(String tag) throws JSONException {
		return getCfg(mLocalCfgJsonObject, tag);
	}
	public JSONArray getLocalCfgByJSONArray(String tag) throws JSONException {
		return getCfgByJSONArray(mLocalCfgJsonObject, tag);
	}

	/**
	 * Tries four keys from most to least specific. With tag "Ads", channel c1 and version 1.2 it
	 * checks "Ads:channelID(c1):versionName(1.2)", then "Ads:channelID(c1)", then
	 * "Ads:versionName(1.2)", then "Ads". A found key whose value is not an object makes
	 * getJSONObject throw JSONException to the caller.
	 */
	public JSONObject getCfg(JSONObject jsonObject, String tag) throws JSONException {
        if(jsonObject == null){
            return null;
        }
        // A null channel id or version name is formatted as the text "null", so the specific keys
        // then only match entries written with that text.
        String channelsVersionKey = String.format(Locale.US,"%s:channelID(%s):versionName(%s)",tag, getChannelID(), getVersionName());
        if(jsonObject.has(channelsVersionKey)){
            Logger.i(TAG, "use key:" + channelsVersionKey);
            return  jsonObject.getJSONObject(channelsVersionKey);
        }
		String channelsKey = String.format(Locale.US,"%s:channelID(%s)",tag, getChannelID());
		if(jsonObject.has(channelsKey)){
			Logger.i(TAG,"use key:" + channelsKey);
			return  jsonObject.getJSONObject(channelsKey);
		}
		String versionKey = String.format(Locale.US,"%s:versionName(%s)",tag, getVersionName());
		if(jsonObject.has(versionKey)){
			Logger.i(TAG,"use key:" + versionKey);
			return  jsonObject.getJSONObject(versionKey);
		}

		if(jsonObject.has(tag)){
			Logger.i(TAG,"use key:" + tag);
			return  jsonObject.getJSONObject(tag);
		}
		return null;
	}
	/**
	 * Uses the same key order as getCfg but expects a JSON array; getJSONArray throws when the
	 * matched value is not an array.
	 */
	public JSONArray getCfgByJSONArray(JSONObject jsonObject, String tag) throws JSONException {
		if(jsonObject == null){
			return null;
		}
		String channelsVersionKey = String.format(Locale.US,"%s:channelID(%s):versionName(%s)",tag, getChannelID(), getVersionName());
		if(jsonObject.has(channelsVersionKey)){
			Logger.i(TAG, "use key:" + channelsVersionKey);
			return jsonObject.getJSONArray(channelsVersionKey);
		}
			String channelsKey = String.format(Locale.US,"%s:channelID(%s)",tag, getChannelID());
			if(jsonObject.has(channelsKey)){
				Logger.i(TAG,"use key:" + channelsKey);
				return jsonObject.getJSONArray(channelsKey);
			}
			String versionKey = String.format(Locale.US,"%s:versionName(%s)",tag, getVersionName());
			if(jsonObject.has(versionKey)){
				Logger.i(TAG,"use key:" + versionKey);
				return jsonObject.getJSONArray(versionKey);
			}
			if(jsonObject.has(tag)){
				Logger.i(TAG,"use key:" + tag);
				return  jsonObject.getJSONArray(tag);
			}
		return null;
	}

	/**
	 * Each tag is its own private preferences file. The method returns null when the key was never
	 * saved and needs mApplication to be set.
	 */
	public String getSettingNote(String tag, String key) {
		SharedPreferences sharePreferences = mApplication.getSharedPreferences(tag , Context.MODE_PRIVATE);
		String data = sharePreferences.getString(key,null);
		return data;
	}
	/**
	 * All entries go in one edit, and commit writes them synchronously before returning.
	 */
	public void saveSettingNote(String tag, Map<String, String> map) {
		SharedPreferences sharePreferences = mApplication.getSharedPreferences(tag , Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePreferences.edit();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public void setCocosAdapterInterface(CocosAdapterInterface cocosAdapterInterface) {
		mCocosAdapterInterface  = cocosAdapterInterface;
	}

	/**
	 * With no adapter the status bar is reported as shown.
	 */
	public boolean getStatusBarIsShow() {
		if(mCocosAdapterInterface == null ){
			return true;
		}
		return mCocosAdapterInterface.getStatusBarIsShow();
	}
	/**
	 * Returns just the language code, such as "en", while getLocale and getLanguageObj include the
	 * country, as in "en_US".
	 */
	public static String getLanguage()  {
		try {
			Locale locale = Locale.getDefault();
			return locale.getLanguage();
		} catch (Exception e) {
			return "en";
		}
	}
	public static String getLocale()  {
		Locale locale = Locale.getDefault();
		String ret =  locale.toString();
		Logger.i(TAG,"getLocale:" + ret);
		return ret;
	}
	/**
	 * Reads the ANDROID_ID setting. Both a null value and any exception come back as "".
	 */
	public static String getAndroidID()  {
		String androidID = "";
		try {
			androidID = android.provider.Settings.System.getString(
					getInstance().getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
			Logger.i(TAG,"androidID=" + androidID);
			if (androidID == null ) {
				androidID = "";
			}
			return androidID;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
			androidID = "";
		}

		return androidID;
	}
	/**
	 * Reads a string entry from the application's manifest meta-data. Any failure, including an
	 * app with no meta-data bundle, gives "", and so does a missing key.
	 */
	public static String getMetaData(String key) {
		try {
			Logger.i(TAG,"getMetaData:key " + key);
			String value = getInstance().getContext().getPackageManager()
					.getApplicationInfo(getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString(key);
			Logger.d(TAG,"getMetaData:value " + value);
			if (value == null) {
				value = "";
			}
			return value;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"getMetaData:Exception:" + e);
			return "";
		}
	}
	/**
	 * Hashes ANDROID_ID with MD5, writes the digest as lowercase hex, then builds a name-based
	 * UUID from that hex text. The result is the same for as long as the ID stays the same, and ""
	 * is returned when hashing throws.
	 */
	public static String getDeviceUUID() {
		String androidID = android.provider.Settings.Secure.getString(
				getInstance().getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Logger.i(TAG,"getDeviceUUID androidID=" +androidID);
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			messagedigest.update(androidID.getBytes() );
			byte[] result = messagedigest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : result) {
				sb.append(String.format("%02x", b));
			}
			return UUID.nameUUIDFromBytes(sb.toString().getBytes("utf8")).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public static String getPackgeName()  {
		return getInstance().getApplication().getPackageName();
	}
	/**
	 * Returns null when the package lookup fails. getCfg then formats the version keys with the
	 * text "null".
	 */
	public static String getVersionName()  {
		String appVersion = null;
		try {
			appVersion = getInstance().getApplication()
					.getPackageManager()
					.getPackageInfo(getInstance().getApplication().getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}

		return appVersion;
	}
	/**
	 * Returns -1 when the lookup fails. activityInit calls this only for its log line.
	 */
	public static int getVersionCode(){
		int versionCode = -1 ;
		try {
			versionCode =  getInstance().getApplication()
					.getPackageManager()
					.getPackageInfo(getInstance().getApplication()
							.getPackageName(), 0).versionCode;
			Logger.i(TAG,"versionCode:" + versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		return versionCode;
	}
	public static String getAppName()  {
		String packageName = getInstance().getApplication().getPackageName();
		return getAppName(packageName);
	}
	/**
	 * Returns the label the package manager shows for the package, or null when the package is not
	 * found or the lookup throws.
	 */
	public static String getAppName(String packageName)  {
		String appName = null;
		try{
			PackageManager packageManager = getInstance().getApplication().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			if(packageInfo == null ){
				return appName;
			}
			CharSequence charSequence = packageManager.getApplicationLabel(packageInfo.applicationInfo);
			appName = charSequence.toString();
			Logger.i(TAG,"appName:" + appName);
		}catch(Exception e){
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		return appName;
	}
	/**
	 * Below API 24 the address is read from the sysfs file; from API 24 up it comes from the
	 * network interfaces.
	 */
	public static String getMacAddress()  {
		String macAddress = "02:00:00:00:00:00";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			macAddress = getMacAddressFromFile();
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			macAddress = getMacFromHardware();
		}

		Logger.i(TAG,"getMacAddress:" + macAddress);
		return macAddress;
	}
	/**
	 * Returns the first line of the file as it is, or null when the file is empty. The fixed
	 * placeholder address is returned on any read error.
	 */
	private static String getMacAddressFromFile() {
		String macSerial;
		try (BufferedReader br = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
			macSerial = br.readLine();
		} catch (IOException  e) {
			e.printStackTrace();
			macSerial = "02:00:00:00:00:00";
		}

		return macSerial;
	}

	private static String getMacDefault() {
		String mac = "02:00:00:00:00:00";
		Context ctx = SDKManager.getInstance().getApplication();

		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return mac;
		}
		WifiInfo info = null;
		try {
			info = wifi.getConnectionInfo();
		} catch (Exception e) {
		}
		if (info == null) {
			return mac;
		}
		mac = info.getMacAddress();
		if (!TextUtils.isEmpty(mac)) {
			mac = mac.toUpperCase(Locale.ENGLISH);
		}
		return mac;
	}

	/**
	 * Only the interface named wlan0 is used. It returns "" when that interface reports no
	 * hardware address, and the placeholder when there is no such interface or enumeration throws.
	 */
	private static String getMacFromHardware() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two uppercase hex digits and a colon, so {0x1A, 0x2B}
					// builds "1A:2B:". The trailing colon is removed next, giving "1A:2B".
					res1.append(String.format(Locale.US, "%02X:",b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "02:00:00:00:00:00";
	}

	public static String getProduct()  {
		Logger.i(TAG,"getProduct:" + Build.PRODUCT);
		return Build.PRODUCT;
	}
	public static String getCpuAbi()  {
		Logger.i(TAG,"getCpuAbi:" + Build.CPU_ABI);
		return Build.CPU_ABI;
	}
	public static String getBrand()  {
		Logger.i(TAG,"getBrand:" + Build.BRAND);
		return Build.BRAND;
	}
	public static String getModel()  {
		Logger.i(TAG,"getModel:" + Build.MODEL);
		return Build.MODEL;
	}
	public static String getOsVersion()  {
		Logger.i(TAG,"getOsVersion:" + Build.VERSION.RELEASE);
		return Build.VERSION.RELEASE;
	}
	public static String getTimeZone()  {
		TimeZone tz = TimeZone.getDefault();
		String ret =  tz.getID();
		Logger.i(TAG,"getTimeZone:" + ret);
		return ret;
	}
	public static String getCountry()  {
		Locale locale = Locale.getDefault();
		String ret =  locale.getCountry();
		Logger.i(TAG,"getCountry:" + ret);
		return ret;
	}
	/**
	 * Adds 0.5 before truncating, so the result rounds to the nearest pixel. With density 2.75, 10
	 * dp gives 27.5 + 0.5 = 28.
	 */
	public static int dp2px(float dpValue){
		final float scale = getInstance().getTopActivity().getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * With density 2.75, 100 px gives 36.36 + 0.5 = 36.86, which truncates to 36.
	 */
	public static int px2dp(float pxValue) {
		final float scale = getInstance().getTopActivity().getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	public static float getDensity()  {
		final float scale = getInstance().getTopActivity().getResources().getDisplayMetrics().density;
		return scale;
	}
	/**
	 * The offset is multiplied in int arithmetic before being added to the long. An offset of 30
	 * adds 30000 ms, and offsets stay exact only up to about 2147483 seconds either way.
	 */
	public static long curTimeMs() {
		return System.currentTimeMillis() + mDeltaTimeSec * 1000;
	}
	/**
	 * Integer division truncates the shifted millisecond time to whole seconds before the cast to
	 * int.
	 */
	public static int curTimeSec() {
		return (int)(curTimeMs()/1000);
	}
	public static void setDeltaTimeSec(int sec){
		mDeltaTimeSec = sec;
	}
	/**
	 * Looks up the first launcher activity whose package matches and starts it with NEW_TASK and
	 * RESET_TASK_IF_NEEDED. When the package has no launcher entry, it only logs.
	 */
	public static void startAppByPackName(String packageName)  {
		PackageManager packageManager = getInstance().getContext().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 1);
		String className = null;
		for (int i = 0; i < resolveInfos.size(); i++) {
			ResolveInfo app = resolveInfos.get(i);
			if(app.activityInfo.packageName.equals(packageName)) {
				className = app.activityInfo.name;
				break;
			}
		}

		if(TextUtils.isEmpty(className)) {
			Logger.e(TAG,"startAppByPackName" + ":isEmpty packageName " + packageName);
			return;
		}
		intent.setComponent(new ComponentName(packageName, className));
		getInstance().getContext().startActivity(intent);
		Logger.i(TAG,"startAppByPackName" + ": success packageName " + packageName);
	}
	/**
	 * Opens a deep link with the group key appended to an already URL-encoded query. It returns
	 * true once an activity has started, and false when starting it throws, for example when no
	 * app handles the scheme.
	 */
	public static boolean joinQQGroup(String qq) {
		Intent intent = new Intent();
		intent.setData(Uri
				.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
						+ qq));
		try {
			getInstance().getContext().startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens the URL with any matching viewer. Parse or start failures are swallowed without a log.
	 */
	public static void openAppToUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getInstance().getContext().startActivity(intent);
		} catch (Exception e) {
		}
	}
	/**
	 * Returns 40 lowercase hex characters, or null for null or empty input or a digest error. For
	 * a byte 0xA3, byte0 >>> 4 works on the sign-extended int, and masking with 0xf leaves 0xA, so
	 * the pair written is "a3".
	 */
	public static String sha1Encrypt(String content) {
		if (null != content && content.length() != 0) {
			char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7',
					'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
			try {
				MessageDigest mdTemp = MessageDigest.getInstance("SHA1");
				mdTemp.update(content.getBytes("UTF-8"));
				byte[] md = mdTemp.digest();
				int j = md.length;
				char buf[] = new char[j * 2];
				int k = 0;
				for (int i = 0; i < j; i++) {
					byte byte0 = md[i];
					buf[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
					buf[k++] = HEX_DIGITS[byte0 & 0xf];
				}
				return new String(buf);

			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}

	}
	/**
	 * Digests the bytes from the buffer's position to its limit, leaving the position at the
	 * limit. BigInteger drops leading zero digits, so the loop pads back to 32 characters; a
	 * digest starting with 0x0f would otherwise print 31. It returns null if hashing throws.
	 */
	public static String md5(MappedByteBuffer bigFile) {
		String value = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(bigFile);
			BigInteger bi = new BigInteger(1, md5.digest());
			value = bi.toString(16);
			while (value.length() < 32) {
				value = "0" + value;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		return value;
	}
	/**
	 * Returns true when the package manager knows the package, whether or not it has a launcher
	 * entry; compare isAppInstalled. A lookup failure counts as not installed.
	 */
	public static boolean checkAppInstalled(String packageName) {
		if (packageName == null || packageName.isEmpty()) {
			return false;
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageInfo != null;
	}

	public void onConfigurationChanged(Configuration configuration){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onConfigurationChanged(configuration);
		}
	}

	/**
	 * Builds the SDK list once per process from the local config entry keyed by this class's
	 * simple name. An early return or exception keeps the SDKs added so far (none when the entry is
	 * missing), so the calls that go through them still run. channel_id, designWidth, designHeight
	 * and screenFitMode are required. The three flags are optional and keep their defaults when
	 * absent.
	 */
	private void initSdkClasses(Application application){
		// Makes repeat calls from attachBaseContext and applicationInit no-ops, so plug-ins are
		// built once per process.
		if(sdkClasses != null){
			return;
		}
		String processName =  getCurrentProcessName(application);
		String packageName = application.getPackageName();
		mIsMainProcess = TextUtils.equals(processName, packageName);
		Logger.i(TAG,"sdkmanager version 1.0.0.0 currentProcessName:" + processName + " packageName:" + packageName + " isMainProcess:" + mIsMainProcess);
		 List<SDKClass> list = new ArrayList<>();
		// The list is published before any parsing. A config failure therefore leaves an empty or
		// partial list, never null, and the guard above still blocks a rebuild.
		sdkClasses = list;

		try {
			JSONObject jsonObject = null;

			jsonObject = getInstance().getLocalCfg(TAG);

			if(jsonObject == null ) {
				Logger.e(TAG,"read" + TAG + " not exist");
				return;
			}
			 mChannel_id = jsonObject.getString("channel_id");
			 mDesignWidth = jsonObject.getInt("designWidth");
			 mDesignHeight = jsonObject.getInt("designHeight");
			 mScreenFitMode = jsonObject.getString("screenFitMode");
			 if(jsonObject.has("isCanRequestPermission")) {
				 mIsCanRequestPermission = jsonObject.getBoolean("isCanRequestPermission");
			 }
			 if(jsonObject.has("isCanRequestPush")) {
				 mIsCanRequestPush = jsonObject.getBoolean("isCanRequestPush");
			 }
			 if(jsonObject.has("debug")) {
				 mDebug = jsonObject.getBoolean("debug");
			 }
			Logger.i(TAG,"mChannel_id:" + mChannel_id
					+ " mDesignWidth:" + mDesignWidth
					+ " mDesignHeight:" + mDesignHeight
					+ " mIsCanRequestPermission:" + mIsCanRequestPermission
					+ " mScreenFitMode:" + mScreenFitMode
					+ " mDebug:" + mDebug
			);

			// The config's debug flag sets the logger level, so without debug true only error logs
			// are printed.
			Logger.setLogLevel(mDebug ? Log.DEBUG : Log.ERROR);

			JSONArray arrayJson = jsonObject.getJSONArray("loadSdks");

			if(arrayJson == null) {
				Logger.e(TAG,"getJSONArray" + " SDKManagerClassPath not exist");
				return;
			}

			int nLen = arrayJson.length();
			for (int i = 0; i < nLen; i++) {

				try {
					String sdkClassName = arrayJson.getString(i);
					// Each name must be a fully qualified SDKClass subclass with a public
					// no-argument constructor. ClassNotFoundException skips just that entry; any
					// other exception leaves the loop through the outer catch.
					SDKClass sdkClass = (SDKClass) Class.forName(sdkClassName).newInstance();
					list.add(sdkClass);
					Logger.i(TAG,"add sdk:" + sdkClass.getClass().getSimpleName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					Logger.e(TAG,"Exception:" + e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
			return;
		}
	}
	/**
	 * With a null config it returns before building the list, so no plug-in sees attachBaseContext
	 * and the list stays null until applicationInit.
	 */
	public void attachBaseContext(Context context,Application application,JSONObject localCfgJsonObject) {

		mApplication = application;
		mLocalCfgJsonObject = localCfgJsonObject;
		if(localCfgJsonObject == null ){
			return;
		}
		initSdkClasses(application);
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.attachBaseContext(context,application);
		}
	}
	/**
	 * Registers the lifecycle tracking again on every call, then builds the list if needed. On API
	 * 28 and up, a secondary process gets its own WebView data directory suffix, since one data
	 * directory cannot be used by WebView from more than one process.
	 */
	public void applicationInit(Application application,JSONObject localCfgJsonObject) {
		mApplication = application;
		mLocalCfgJsonObject = localCfgJsonObject;

		mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
				Logger.i(TAG,"onActivityCreated:" + activity.getClass().getName());
				mTopActivity = activity;
				// Registers the activity by class name so that getTopActivity can map the task's
				// top class name back to this instance.
				mActivityMap.put(activity.getClass().getName(),activity);

			}

			@Override
			public void onActivityStarted(Activity activity) {
				Logger.i(TAG,"onActivityStarted:" + activity.getClass().getName());
			}

			@Override
			public void onActivityResumed(Activity activity) {
				Logger.i(TAG,"onActivityResumed:" + activity.getClass().getName());
			}

			@Override
			public void onActivityPaused(Activity activity) {
				Logger.i(TAG,"onActivityPaused:" + activity.getClass().getName());
			}

			@Override
			public void onActivityStopped(Activity activity) {
				Logger.i(TAG,"onActivityStopped:" + activity.getClass().getName());
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
				Logger.i(TAG,"onActivitySaveInstanceState:" + activity.getClass().getName());

			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				Logger.i(TAG,"onActivityDestroyed:" + activity.getClass().getName());

				// A missing entry is only logged. It can already be gone when another instance of
				// the same class was destroyed first.
				if(! mActivityMap.containsKey(activity.getClass().getName())){
					Logger.e(TAG,"find activity:" + activity.getClass().getName() + " not exist");
					return;
				}
				mActivityMap.remove(activity.getClass().getName());
			}
		});
		initSdkClasses(application);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = Application.getProcessName();
			String packageName = application.getPackageName();
			if (!packageName.equals(processName)) {
				WebView.setDataDirectorySuffix(processName);
			}
		}
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.applicationInit(application,isMainProcess());
		}
	}
	/**
	 * The screen size is written three times, and the later writes override the earlier ones:
	 * first from the display metrics, then from the real display size, then from the adapter's
	 * values. Each plug-in is initialised in its own try so one failure does not stop the rest,
	 * and the server config is requested last.
	 */
	public void activityInit(Context activity, Class mainActivity) {
		mainActive = (Activity) activity;
		mActivityClass = mainActivity;

		// The metrics getter returns null when there is no window manager or display, and the next
		// line assumes a non-null result.
		DisplayMetrics dm = getMetrics();
		float density = mainActive.getResources().getDisplayMetrics().density;
		m_screenWidth = dm.widthPixels;
		m_screenHeight = dm.heightPixels;
		Logger.i(TAG,"widthPixels:" + dm.widthPixels + " heightPixels:" + dm.heightPixels + " density:" + density);
		Logger.i(TAG,"m_screenWidth:" + m_screenWidth + " m_screenHeight:" + m_screenHeight);

		Point point = getRealScreenSize();
		m_screenWidth = point.x;
		m_screenHeight = point.y;
		syncCocosScreenWidthHeight();

		for (SDKClass sdkClass : sdkClasses) {
			Logger.i(TAG,"init sdk:" + sdkClass.getClass().getSimpleName());

			try {
				sdkClass.activityInit(activity);
			} catch (Exception e) {

				Logger.e(TAG,"init sdk exception",e);
			}
		}
		// Both results are discarded. These two calls only log the version code and app name.
		getVersionCode();
		getAppName();
		try {
			loadServerCfg();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
	}
	/**
	 * Uses the full display size, including areas that normal metrics leave out. The Point is
	 * created before the try, so a failure afterwards returns 0 x 0, which activityInit stores
	 * until the adapter sync replaces it.
	 */
	private Point getRealScreenSize() {
		Point rst = null;
		try{
			rst = new Point();
			WindowManager windowManager = (WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			Logger.i(TAG,"SDK_INT:" + Build.VERSION.SDK_INT + " JELLY_BEAN_MR1:" + Build.VERSION_CODES.JELLY_BEAN_MR1);
			display.getRealSize(rst);
			Logger.i(TAG,"1 screenSize.x:" + rst.x + " screenSize.y:" + rst.y);
		}catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		return rst;

	}
	/**
	 * Without an adapter the size comes from the display metrics. With one, only positive values
	 * from the adapter replace the stored width or height, so a 0 or -1 keeps the previous value.
	 */
	public void syncCocosScreenWidthHeight() {
		if (mCocosAdapterInterface == null) {
			DisplayMetrics displayMetrics = getMetrics();
			m_screenWidth = displayMetrics.widthPixels;
			m_screenHeight = displayMetrics.heightPixels;
		} else {
			int screenWidth = mCocosAdapterInterface.getScreenWidth();
			if (screenWidth > 0) {
				m_screenWidth = screenWidth;
			}
			int screenHeight = mCocosAdapterInterface.getScreenHeight();
			if (screenHeight > 0) {
				m_screenHeight = screenHeight;
			}
			Logger.i(TAG,"syncCocosScreenWidthHeight:cocos screenWidth:" + screenWidth + " screenHeight:" + screenHeight);
		}
		Logger.i(TAG,"syncCocosScreenWidthHeight:cur mScreenWidth:" + m_screenWidth + " mScreenHeight:" + m_screenHeight);
	}
	/**
	 * The permissions utility always receives the result. The plug-ins receive it only for the SDK
	 * request code that startRequestPermissions uses.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			PermissionsUtils.getInstance().onRequestPermissionsResult(getContext(), requestCode, permissions, grantResults);

			if(requestCode == mCheckPermissionRequestCodeBySdks) {
				for (SDKClass sdkClass : sdkClasses) {
					sdkClass.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}

	/**
	 * Every plug-in gets every result and must filter by request code itself.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onActivityResult(requestCode,resultCode,data);
		}
	}
	public void onBackPressed(){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onBackPressed();
		}
	}
	public void onDestroy(){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onDestroy();
		}
		// Plug-ins are told first, then the script callback, if one is registered, receives
		// "onDestroy".
		appStateCallBack("onDestroy");

	}
	public void onPause(){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onPause();
		}
		appStateCallBack("onPause");
	}

	public void onRestart(){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onRestart();
		}
	}
	public void onRestoreInstanceState(Bundle bundle){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onRestoreInstanceState(bundle);
		}
	}
	/**
	 * A pending email callback fires on the first resume after sendEmail, for example mailCb(2);,
	 * whether or not a message was sent. It is then cleared so it fires only once.
	 */
	public void onResume(){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onResume();
		}
		appStateCallBack("onResume");
		if (mSendEmailCallBack != null){
			String callBackStr = String.format(Locale.US,"%s(%d);",mSendEmailCallBack,2);
			getInstance().evalString(callBackStr);
			mSendEmailCallBack = null;
		}
	}

	public void onSaveInstanceState(Bundle bundle){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onSaveInstanceState(bundle);
		}
	}
	public void onStart(){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onStart();
		}
	}
	public void onStop(){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onStop();
		}
	}
	public void onNewIntent(Intent intent){
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.onNewIntent(intent);
		}
	}
	/**
	 * Returns false when there is no active network.
	 */
	public static boolean isNetworkConnected() {
		boolean connect = false;

		NetworkInfo networkInfo = getConnMgr().getActiveNetworkInfo();
		if (networkInfo != null){
			connect = networkInfo.isConnected();
		}

		return connect;
	}

	public static boolean isMobileDataEnable() {
		// A device without a mobile radio has no such network info.
		NetworkInfo info = getConnMgr().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean enable = info != null && info.isConnectedOrConnecting();
		Logger.i(TAG,"isMobileDataEnable:" + enable);
		return enable;
	}

	public static boolean isWifiDataEnable() {
		NetworkInfo info = getConnMgr().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean enable = info != null && info.isConnectedOrConnecting();
		Logger.i(TAG,"isWifiDataEnable:" + enable);
		return enable;
	}

	/**
	 * Returns null when there is no window manager or default display. Callers shown here return 0
	 * in that case, except the sync and activityInit paths.
	 */
	public static DisplayMetrics getMetrics() {
	    WindowManager windowManager = (WindowManager) getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
	    if(windowManager == null) return null;
		Display display = windowManager.getDefaultDisplay();
		if(display == null)  return null;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return displayMetrics;
	}
	public static boolean isApkDebugable() {
		try {
			getInstance().getContext().getApplicationInfo();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * API 28 and up use the platform call. Older versions search the running processes for this
	 * pid, and "" is returned when none matches or the lookup throws.
	 */
	public static String getCurrentProcessName(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Application.getProcessName();
		}
		try {
			int pid = android.os.Process.myPid();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
				if (process.pid == pid) {
					return process.processName;
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
	public boolean isMainProcess(){
		return mIsMainProcess;
	}
	public static int getDesignWidth() {
		return mDesignWidth;
	}

	public static int getDesignHeight() {
		return mDesignHeight;
	}
	/**
	 * Re-syncs with the adapter on every call, so the value follows the adapter's current size.
	 */
	public static int getScreenWidth() {
	    getInstance().syncCocosScreenWidthHeight();
		return m_screenWidth;
	}
	public static int getScreenHeight() {
		getInstance().syncCocosScreenWidthHeight();
		Logger.i(TAG,"getScreenHeight:" + m_screenHeight);
		return m_screenHeight;
	}
	public static int getScreenWidthPixels() {
		DisplayMetrics displayMetrics = getMetrics();
		if(displayMetrics == null ){
			return 0;
		}
		Logger.i(TAG,"getScreenWidthPixels:" + displayMetrics.widthPixels);
		return displayMetrics.widthPixels;
	}
	public static int getScreenHeightPixels() {
		DisplayMetrics displayMetrics = getMetrics();
		if(displayMetrics == null ){
			return 0;
		}
		Logger.i(TAG,"getScreenHeightPixels:" + displayMetrics.heightPixels);
		return displayMetrics.heightPixels;
	}

	/**
	 * In auto mode the screen's width-to-height ratio is compared with the design's. For a 1080 x
	 * 2340 screen and a 720 x 1280 design, 0.4615 < 0.5625, so the scale is 1080 / 720 = 1.5; a
	 * wider screen would use the height ratio instead. A design width or height of 0 gives an
	 * infinite or NaN scale.
	 */
	public static float getScreenScale(){
		float scale;
		if (mScreenFitMode.equals("auto")) {
			float winScaleXY = (float) getScreenWidth() / (float) getScreenHeight();
			float designScaleXY = (float) getDesignWidth() / (float) getDesignHeight();

			if (winScaleXY < designScaleXY) {
				scale =  (float) getScreenWidth() / (float) getDesignWidth();
			}else{
				scale =  (float) getScreenHeight() / (float) getDesignHeight();
			}
		}else if (mScreenFitMode.equals("width")){
			scale =  (float) getScreenWidth() / (float) getDesignWidth();
		} else{
			scale =  (float) getScreenHeight() / (float) getDesignHeight();
		}
		return scale;
	}
	public static float getScreenXdpi() {
		DisplayMetrics displayMetrics = getMetrics();
		if(displayMetrics == null ){
			return 0;
		}
		Logger.i(TAG,"getScreenXdpi:" + displayMetrics.xdpi);
		return displayMetrics.xdpi;
	}
	public static float getScreenYdpi() {
		DisplayMetrics displayMetrics = getMetrics();
		if(displayMetrics == null ){
			return 0;
		}
		Logger.i(TAG,"getScreenYdpi:" + displayMetrics.ydpi);
		return displayMetrics.ydpi;
	}

	/**
	 * Reads a text asset and joins its lines without newline characters, then trims the result.
	 * Any read error gives "", since the partial text is cleared.
	 */
	public static String getJson(Context context, String filePath) {
		StringBuilder sb = new StringBuilder();
		AssetManager assetManager = context.getAssets();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
					assetManager.open(filePath)))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
			sb.delete(0, sb.length());
		}

		String ret = sb.toString().trim();
		return ret;
	}

	/**
	 * Counts only packages that have a launcher activity. An installed package with no launcher
	 * entry gives false here but true from checkAppInstalled.
	 */
	public static boolean isAppInstalled(String packageName) {
		final PackageManager packageManager = getInstance().getContext().getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 1);

		for (int i = 0; i < resolveInfos.size(); i++) {
			ResolveInfo app = resolveInfos.get(i);

			if(app.activityInfo.packageName.equals(packageName)) {

				return true;
			}
		}

		return false;
	}

	/**
	 * On API 26 and up, notifications switched off entirely give false at once. Otherwise the
	 * answer is the post-notification app op, read and checked by reflection, and any reflection
	 * failure gives false.
	 */
	public static boolean isNotificationEnabled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getInstance().getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			int importance = notificationManager.getImportance();
			if (importance == NotificationManager.IMPORTANCE_NONE) {
				return false;
			}
		}

		AppOpsManager mAppOps = (AppOpsManager) getInstance().getApplication().getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = getInstance().getContext().getApplicationInfo();
		String pkg = getInstance().getContext().getApplicationContext().getPackageName();
		int uid = appInfo.uid;
		boolean enable = false;
		Class<?> appOpsClass = null;
		try {
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
					String.class);
			Field opPostNotificationValue = appOpsClass
					.getDeclaredField("OP_POST_NOTIFICATION");

			// The field is static, so the argument passed to get is ignored.
			int value = (Integer) opPostNotificationValue.get(Integer.class);
			enable = ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		return enable;
	}

	/**
	 * Expects data-URL text and decodes only the part after the first comma, as in
	 * "data:image/png;base64,AAAA". Input without a comma throws and gives false, as does a failed
	 * insert. On success a media scan broadcast is sent for the new entry.
	 */
	public static boolean saveBase64ImageToPhoto(String imageBase64Str) {
		try {
			String[] imageBase64Arr = imageBase64Str.split(",");
			byte[] imageData = Base64.decode(imageBase64Arr[1], Base64.DEFAULT);
			Bitmap image = getPicFromBytes(imageData, null);
			ContentResolver mContentResolver = getInstance().getContext().getContentResolver();
			String path =MediaStore.Images.Media.insertImage(mContentResolver, image, null, null);
			if (path == null){
				return false;
			}
			Uri fileUri = Uri.parse(path);
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
			getInstance().getContext().sendBroadcast(intent);
			return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Null bytes give null. Otherwise it decodes with or without options, and the decoder itself
	 * returns null for data that is not an image.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,
										 BitmapFactory.Options opts) {
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}

	public static void skipAppStore() {
		Logger.i(TAG,"skipAppStore");
		gotoAppStore(getPackgeName());
	}

	/**
	 * Tries the store's web page first, then the market: scheme if no activity handles the web
	 * link. If neither can be handled, the second start throws to the caller.
	 */
	public static void gotoAppStore(String appPkgName) {
		Logger.i(TAG,"gotoAppStore");
		Activity activity = getInstance().getContext();
		try {
			activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + appPkgName)));
		} catch ( ActivityNotFoundException anfe ) {
			activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPkgName)));
		}
	}

	/**
	 * Reads the platform's status_bar_height dimension in pixels from the current top activity's
	 * resources. It returns 0 only when there is no activity at all.
	 */
	public static int getStatusBarHeight() {
		Context context = getInstance().getTopActivity();
		if(null == context){
			return 0;
		}
		int statusBarHeight = 0;
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = resources.getDimensionPixelSize(resourceId);
		Logger.i(TAG,"getStatusBarHeight:" + statusBarHeight);
		return statusBarHeight;
	}
	public Application getApplication() {
		return mApplication;
	}
	/**
	 * A missing service, an exception or a null name all give "", and so do the other telephony
	 * getters below.
	 */
	public static String getNetworkOperatorName() {
		String networkOperatorName = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getInstance()
					.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			networkOperatorName = telephonyManager.getNetworkOperatorName();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		if (networkOperatorName == null) {
			networkOperatorName = "";
		}
		Logger.i(TAG, "getNetworkOperatorName:" + networkOperatorName);
		return networkOperatorName;
	}
	public static String getNetworkOperator() {
		String networkOperator = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getInstance()
					.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			networkOperator = telephonyManager.getNetworkOperator();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		if (networkOperator == null) {
			networkOperator = "";
		}
		Logger.i(TAG, "getNetworkOperator:" + networkOperator);
		return networkOperator;
	}
	public static String getNetworkCountryIso() {
		String networkCountryIso = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getInstance()
					.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			networkCountryIso = telephonyManager.getNetworkCountryIso();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
        if (networkCountryIso == null) {
            networkCountryIso = "";
        }
        Logger.i(TAG, "getNetworkCountryIso:" + networkCountryIso);
        return networkCountryIso;
	}
	public static String getSimCountryIso() {
		String simCountryIso = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getInstance()
					.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			simCountryIso = telephonyManager.getSimCountryIso();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
        if (simCountryIso == null) {
            simCountryIso = "";
        }
        Logger.i(TAG, "getSimCountryIso:" + simCountryIso);
        return simCountryIso;
	}
	public static String getSimOperator() {
		String simOperator = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getInstance()
					.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			simOperator = telephonyManager.getSimOperator();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		if (simOperator == null) {
			simOperator = "";
		}
		Logger.i(TAG, "getSimOperator:" + simOperator);
		return simOperator;
	}
	public static String getSimOperatorName() {
		String simOperatorName = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getInstance()
					.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			simOperatorName = telephonyManager.getSimOperatorName();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		if (simOperatorName == null) {
			simOperatorName = "";
		}
		Logger.i(TAG, "getSimOperatorName:" + simOperatorName);
		return simOperatorName;
	}

	/**
	 * Needs phone-state permission. Without it the call throws and "" is returned, and the
	 * argument is not used.
	 */
	public static String getIMEI(int what){
		String IMEI = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getInstance()
					.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,"Exception:" + e);
		}
		if (IMEI == null) {
			IMEI = "";
		}
		Logger.i(TAG, "getIMEI:" + IMEI);
		return IMEI;

	}

	/**
	 * Lists labels of apps without the system flag and formats them with List.toString, e.g.
	 * [Maps, Notes], so names are not quoted. Any failure gives "[]".
	 */
	public static String getAllInstalledAppNames(){
		String ret = "[]";
		try{
			List<String> appList = new ArrayList<>();
			PackageManager pm = getInstance().getContext().getPackageManager();
			List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
			for (PackageInfo info : packageInfos) {
				ApplicationInfo applicationInfo = info.applicationInfo;

				if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					String appName = pm.getApplicationLabel(applicationInfo).toString();
					appList.add(appName);
				}
			}
			ret = appList.toString();
			Logger.i(TAG,"getAllInstalledAppNames datasJsonStr:" + ret);
		}catch (Exception e){
			e.printStackTrace();
			ret = "[]";
		}

		return ret;
	}
	/**
	 * Works on a new thread. It caches each icon as appPictures/<package>.png under the app's
	 * files directory and reuses the file on later calls, then reports the path or "" to the
	 * script callback from that thread.
	 */
	public static void getAppIcon(final String pkgName, final String call) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream fileOutputStream = null;
				try {
					File dir = new File(getInstance().getApplication().getFilesDir().getAbsolutePath(),"appPictures");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(dir,pkgName + ".png");
					if(file.exists()){
						Logger.e(TAG,"exist path:" + file.getPath());

						String cfg = String.format(Locale.US,"%s(\"%s\");",call,file.getPath());
						getInstance().evalString(cfg);
						return;
					}
					PackageManager packageManager = getInstance().getApplication().getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
					if(packageInfo == null ){
						String cfg = String.format(Locale.US,"%s(\"%s\");",call,"");
						getInstance().evalString(cfg);
						return;
					}
					Drawable drawable = packageManager.getApplicationIcon(packageInfo.applicationInfo);
					// A drawable with no intrinsic size reports -1, so createBitmap throws and the
					// method falls through to the empty-path callback.
					Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight(),
							drawable.getOpacity() != PixelFormat.OPAQUE
									? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bitmap);
					drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
					drawable.draw(canvas);
					fileOutputStream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG,100,fileOutputStream);
					Logger.e(TAG,"create path:" + file.getPath());
					String cfg = String.format(Locale.US,"%s(\"%s\");",call,file.getPath());
					getInstance().evalString(cfg);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(TAG,"Exception:" + e);
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// only reached when the icon could not be written
				String cfg = String.format(Locale.US,"%s(\"%s\");",call,"");
				getInstance().evalString(cfg);
			}
		});
		t.start();
	}

	/**
	 * Renders the drawable at its intrinsic size to PNG and returns the bytes as Base64 without
	 * line breaks. A null drawable gives "". Closing a ByteArrayOutputStream has no effect on its
	 * contents, so toByteArray after close still returns the data.
	 */
	public static String drawableToBase64(Drawable drawable) {
		if(drawable == null)  return "";
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(canvas);

			byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byteArrayOutputStream.flush();
			byteArrayOutputStream.close();
			byte[] imageBytes = byteArrayOutputStream.toByteArray();
			return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.flush();
					byteArrayOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Milliseconds since the epoch, or 0 when the lookup fails.
	 */
	public static long getFirstInstallTime() {
		long time = 0;
		try {
			time = getInstance().getApplication().getPackageManager()
					.getPackageInfo(getPackgeName(), 0).firstInstallTime;
			Logger.i(TAG, "getFirstInstallTime:" + time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	public static long getLastUpdateTime() {
		long time = 0;
		try {
			time = getInstance().getApplication().getPackageManager()
					.getPackageInfo(getPackgeName(), 0).lastUpdateTime;
			Logger.i(TAG, "getLastUpdateTime:" + time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Returns the type name of the active network, such as "WIFI" or "MOBILE", or "NONE" when
	 * there is none.
	 */
	public static String getActiveNetworkName() {
		String ret = "NONE";

		NetworkInfo networkInfo = getConnMgr().getActiveNetworkInfo();
		if (networkInfo != null) {
			ret = networkInfo.getTypeName();
		}

		return ret;
	}

	/**
	 * "N" means no active network or capabilities, "V" means the network has been validated, and
	 * "I" means it is connected but not validated.
	 */
	public static String getActiveNetworkValidated() {
		String result = "N";
		NetworkCapabilities networkCapabilities = getConnMgr().getNetworkCapabilities(getConnMgr().getActiveNetwork());
		if (networkCapabilities != null) {
			if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
				result = "V";
			} else {
				result = "I";
			}
		}

		return result;
	}

	public static boolean isActiveNetworkConnected() {
		boolean ret = false;

		NetworkInfo networkInfo = getConnMgr().getActiveNetworkInfo();
		if (networkInfo != null) {
			ret = networkInfo.isConnected();
		}

		return ret;
	}

	/**
	 * Checks the active network for VPN transport first, then the legacy VPN network info. Any
	 * exception gives false.
	 */
	public static boolean isVpnConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getInstance().getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
			if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
				return true;
			}
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
			if (info != null) {
				return info.isConnected();
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getChannelID() {
		return mChannel_id;
	}
	/**
	 * Shows a dialog that cannot be dismissed by tapping outside or pressing back. The positive
	 * button only closes it, and the caller's text and listener go on the negative button.
	 */
	public static void showTips(String msg, String button1Txt, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getInstance().getContext());
		dialog.setCancelable(false);
		dialog.setMessage(msg);
		dialog.setTitle("温馨提示");
		dialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.setNegativeButton(button1Txt, onClickListener);
		dialog.create().show();
	}
	/**
	 * Script function name that the shared permission result handler calls with true or false.
	 */
	static String sPermissionsCallback;
	/**
	 * Saves the request note first, so later isCanRequestPermission calls return true even when
	 * the config flag is false. The permission set is then built on the UI thread, where the check
	 * runs with the system settings prompt turned off.
	 */
	public static void startRequestPermissions(String  callback ) {

		sPermissionsCallback = callback;

		Map map = new HashMap();
		map.put("isCanRequestPermission", "true");
		SDKManager.getInstance().saveSettingNote(TAG,map);

		SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Set<String> permissions = new HashSet<>();

				permissions = SDKManager.getInstance().getCheckPermissions(permissions);

				String[] permissionArray = new String[permissions.size()];
				permissions.toArray(permissionArray);

				PermissionsUtils.showSystemSetting = false;
				PermissionsUtils.getInstance().checkPermissions(SDKManager.getInstance().getContext(),
						mCheckPermissionRequestCodeBySdks, permissionArray, sSdksPermissionsResult);
			}
		});
	}
	/**
	 * The outcome goes to every plug-in first, then to the script callback, for example
	 * onPerm(true);.
	 */
	static PermissionsUtils.IPermissionsResult sSdksPermissionsResult = new PermissionsUtils.IPermissionsResult() {
		@Override
		public void permissionsResult(boolean passOrNo) {
			Logger.i(TAG,"sSdksPermissionsResult:" + "Is the permission approved:" + passOrNo);
			SDKManager.getInstance().permissionsResult(passOrNo);

			if(sPermissionsCallback != null) {
				String callBackStr = String.format(Locale.US, "%s(%b);", sPermissionsCallback, passOrNo);
				SDKManager.getInstance().evalString(callBackStr);
			}
		}
	};
	/**
	 * Adds the adapter's permissions and then each plug-in's to the set the caller passes in, and
	 * returns that same set. Duplicates collapse, and a null array from any source is skipped.
	 */
	public Set<String> getCheckPermissions(Set<String> permissions) {
		String[] tempPermissions = mCocosAdapterInterface != null ? mCocosAdapterInterface.getCheckPermissions() : null;
		if (tempPermissions != null) {
			for (int i = 0; i < tempPermissions.length; i++) {
				permissions.add(tempPermissions[i]);
			}
		}
		for (SDKClass sdkClass : sdkClasses) {
			tempPermissions = sdkClass.getCheckPermissions();
			if (tempPermissions == null){
				continue;
			}
			for (int i = 0; i < tempPermissions.length; i++) {
				permissions.add(tempPermissions[i]);
			}
		}

		return permissions;
	}
	public void permissionsResult(boolean isPass) {
		for (SDKClass sdkClass : sdkClasses) {
			sdkClass.permissionsResult(isPass);
		}
	}
	/**
	 * Copies the text and shows the toast on the UI thread. A clipboard failure is logged, and
	 * then no toast appears.
	 */
	public static void setPrimaryClip(String copyStr, String toastShowStr) {
		Logger.i(TAG, "copyStr:" + copyStr + " enter");
		SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					ClipboardManager cm = (ClipboardManager)SDKManager.getInstance().getApplication().getSystemService(Activity.CLIPBOARD_SERVICE);

					ClipData mClipData = ClipData.newPlainText("Label", copyStr);
					cm.setPrimaryClip(mClipData);

					SDKManager.ToastShow(toastShowStr);
				}
				catch (Exception e) {
					e.printStackTrace();
					Logger.e(TAG,"Exception:" + e);
				}
			}
		});
	}
	public static void setPrimaryClip(String copyStr) {
		setPrimaryClip(copyStr,"复制成功");
	}
	/**
	 * Does nothing when notifications are enabled. Otherwise it offers a button that opens the
	 * notification settings, using the standard package extra on API 26 and up and the app_package
	 * and app_uid extras below that.
	 */
	public static void notificationEnabled() {
		boolean enabled = SDKManager.isNotificationEnabled();
		Logger.i(TAG,"enabled:" + enabled);
		if (enabled) {
			return;
		}
		showTips("未开启通知权限", "前往设置", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, SDKManager.getInstance().getContext().getPackageName());
				}else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra("app_package", SDKManager.getInstance().getContext().getPackageName());
					intent.putExtra("app_uid", SDKManager.getInstance().getContext().getApplicationInfo().uid);
				}else{
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package",SDKManager.getInstance().getContext().getPackageName(), null));
				}
				SDKManager.getInstance().getContext().startActivity(intent);
			}
		});
	}

	/**
	 * The night bit in the current configuration is checked first, then the UiModeManager setting,
	 * so either one reporting night gives true.
	 */
	public static boolean isUiModeNight() {
		boolean isNightMode = false;
		UiModeManager uiModeManager = (UiModeManager)getInstance().getContext().getSystemService(Context.UI_MODE_SERVICE);
		int uiMode = getInstance().getContext().getResources().getConfiguration().uiMode;
		Logger.d(TAG,"isUiModeNight uiMode = " + Integer.toHexString(uiMode) + " H");

		if((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			Logger.i(TAG,"isModeNight UI_MODE_NIGHT_MASK night");
			isNightMode = true;
		} else {
			Logger.d(TAG,"isUiModeNight getNightMode() = " + Integer.toHexString(uiModeManager.getNightMode()) + " H");
			if(uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
				Logger.i(TAG,"isUiModeNight getNightMode night");
				isNightMode = true;
			} else {
				Logger.i(TAG,"isUiModeNight not night");
			}
		}

		return isNightMode;
	}
	/**
	 * Cached on first use. It needs mApplication to be set, and all the network helpers above go
	 * through it.
	 */
	private static ConnectivityManager getConnMgr() {
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) getInstance().getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return mConnectivityManager;
	}

	private static ConnectivityManager mConnectivityManager;

	/**
	 * Posts to the UI thread of the main activity and centres the short toast on screen.
	 */
	public static void ToastShow(final String msg)
	{
		SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(getInstance().getContext(), msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	public static String md5(String input) {
		return md5(input,null);
	}
	/**
	 * A null or empty charset name falls back to the platform default encoding, so the same text
	 * can hash differently on devices with different defaults.
	 */
	public static String md5(String input,String charsetName) {
		String value = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bts;
			BigInteger bi;
			if(charsetName != null && ! "".equals(charsetName)){
				bts = md5.digest(input.getBytes(charsetName));
				bi = new BigInteger(1, bts);
			} else{
				bts = md5.digest(input.getBytes());
				bi = new BigInteger(1, bts);
			}

			value = bi.toString(16);
			// Same zero padding as the buffer overload; as there, a failure answers null.
			while (value.length() < 32) {
				value = "0" + value;
			}
		} catch (Exception e) {
		}

		Logger.i(TAG, "md5code " + value);
		return value;
	}
	/**
	 * Returns the full locale text such as "en_US", and "en_US" if reading the locale throws.
	 */
	public static String getLanguageObj() {
		try {
			Locale locale = Locale.getDefault();
			return locale.toString();
		} catch (Exception e) {
			return "en_US";
		}
	}
}
