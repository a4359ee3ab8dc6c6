/*
 * Reads Firebase Remote Config values and delivers them to scripts as generated calls run through
 * SDKManager.evalString. applicationInit must run first: it creates the singleton from this
 * class's local config entry, sets the minimum fetch interval from its android object, and applies
 * defaults parsed by readXML from the remote_config_defaults.xml asset. If that config is missing,
 * the instance stays null. Public callers such as getString and fetchAndActivate then throw, while
 * getMeta and getMetaArray catch the error and report empty results. fetchAndActivate pulls and
 * applies fresh values, getMeta returns one string, and getMetaArray walks a dotted path to a JSON
 * array and sends its elements one call each.
 */
package com.talneZa;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.manager.Logger;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FirebaseRemoteConfigManip extends SDKClass {
	private static final String TAG = FirebaseRemoteConfigManip.class.getSimpleName();
    /**
     * Stays null until applicationInit gets past its config checks.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    // XML keys required to parse default values config file.
    private static final String XML_TAG_KEY = "key";
    private static final String XML_TAG_VALUE = "value";
    private static final String XML_TAG_ENTRY = "entry";
	
	public FirebaseRemoteConfigManip() {
	}

    /**
     * The script callback receives -1 when the task fails. It receives 1 when the task reports
     * that fetched values were activated, and 0 otherwise.
     */
    public static void fetchAndActivate(final String callback) {
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(SDKManager.getInstance().getContext(), new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    // Starts as the failure value, so a failed task still calls back, e.g.
                    // onFetch(-1);.
                    String jsString = String.format(Locale.US, "%s(%d);", callback, -1);
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        jsString = String.format(Locale.US, "%s(%d);", callback, updated ? 1 : 0);
                        Logger.d(TAG, "Fetch and activate succeeded Config params updated: " + updated);
                    } else {
                        Logger.e(TAG, "Fetch failed: ");
                    }
                    SDKManager.getInstance().evalString(jsString);
                }
            });
    }

    /**
     * Same fetch for Java callers; the caller's listener gets the raw task whether or not it
     * succeeded, so it must check isSuccessful itself.
     */
    public static void fetchAndActivateByOnCompleteListener(final OnCompleteListener callback) {
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(SDKManager.getInstance().getContext(), new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        Logger.d(TAG, "Fetch and activate succeeded Config params updated: " + updated);
                    } else {
                        Logger.e(TAG, "Fetch failed: ");
                    }
                    callback.onComplete(task);
                }
            });
    }

    /**
     * Sends callback("") when the value is empty or anything throws, otherwise callback("value").
     * With doBase64 the value is UTF-8 Base64 without line breaks, so quotes or newlines in it
     * cannot break the string literal; without it, the value goes in unchanged.
     */
    private static void getMeta(String metaName, boolean doBase64, String callback) {
        try {
            String metaValue = getString(metaName);
            // Firebase returns an empty string for an unknown key, so this branch also covers keys
            // that do not exist.
            if (metaValue == null || TextUtils.isEmpty(metaValue)) {
                Logger.e(TAG, "metaName: " + metaName + " == null");
                String jsString = String.format(Locale.US, "%s(\"%s\");", callback, "");
                SDKManager.getInstance().evalString(jsString);
                return;
            }

            if (doBase64) {
                metaValue = Base64.encodeToString(metaValue.getBytes("utf-8"), Base64.NO_WRAP);
            }
            String jsString = String.format(Locale.US, "%s(\"%s\");", callback, metaValue);
            SDKManager.getInstance().evalString(jsString);
        } catch(Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception:" + e);
            String jsString = String.format(Locale.US, "%s(\"%s\");", callback, "");
            SDKManager.getInstance().evalString(jsString);
        }
    }
    /**
     * The first dotted segment is the Remote Config key. Any further segments walk nested JSON
     * objects, and the last one names the array. With one segment, the value itself must be a JSON
     * array. Missing values, empty arrays and failures all send the two-argument callback(0, 0).
     */
    private static void getMetaArray(String path, boolean doBase64, String callback) {
        try {
            String[] pieces = path.split("\\.");
            String metaName = pieces[0];

            String metaValue = getString(metaName);
            if (metaValue == null || TextUtils.isEmpty(metaValue)) {
                Logger.e(TAG, "getMetaArray metaName: " + metaName + " == null");
                // The two-argument form signals that there is nothing to deliver; element calls
                // always use three arguments.
                String jsString = String.format(Locale.US, "%s(%d, %d);", callback, 0, 0);
                SDKManager.getInstance().evalString(jsString);
                return;
            }

            JSONArray jsonArray = null;
            if (pieces.length == 1) {
                jsonArray = new JSONArray(metaValue);
            } else {
                JSONObject jsonObject = new JSONObject(metaValue);
                for (int ii = 1; ii < pieces.length; ii++) {
                    // For path "a.b.c", ii=1 is not last, so object b is entered; ii=2 is last, so
                    // array c is read from it.
                    if (ii+1 == pieces.length) {
                        jsonArray = jsonObject.getJSONArray(pieces[ii]);
                    } else {
                        jsonObject = jsonObject.getJSONObject(pieces[ii]);
                    }
                }
            }

            int size = jsonArray.length();
            if (size == 0) {
                Logger.e(TAG, "getMetaArray path: " + path +  " length == 0");
                String jsString = String.format(Locale.US, "%s(%d, %d);", callback, 0, size);
                SDKManager.getInstance().evalString(jsString);
            } else {
                // Each element triggers one call with a 1-based index and the total. For ["x","y"]
                // the calls are callback(1, 2, "x") and callback(2, 2, "y").
                for (int ii = 0; ii < size; ii ++) {
                    String serviceName = jsonArray.getString(ii);
                    if (doBase64) {
                        serviceName = Base64.encodeToString(serviceName.getBytes("utf-8"), Base64.NO_WRAP);
                    }
                    String jsString = String.format(Locale.US, "%s(%d, %d, \"%s\");", callback, ii+1, size, serviceName);
                    SDKManager.getInstance().evalString(jsString);
                }
            }
        } catch(Exception e) {
            // A failure after some elements were sent still sends callback(0, 0), so scripts may see
            // items followed by the empty signal.
            e.printStackTrace();
            Logger.e(TAG, "getMetaArray Exception:" + e);
            String jsString = String.format(Locale.US, "%s(%d, %d);", callback, 0, 0);
            SDKManager.getInstance().evalString(jsString);
        }
    }
    /**
     * Pass-through used by getMeta and getMetaArray; throws NullPointerException if
     * applicationInit has not created the instance.
     */
    public static String getString(String key) {
        return mFirebaseRemoteConfig.getString(key);
    }

    /**
     * Builds a map from entry elements, each holding key and value children. The last opened tag
     * decides whether a text event fills key or value, and each closing entry tag commits the
     * pair. Parse and read errors are logged, and whatever pairs were collected so far are
     * returned, so a bad file yields partial or empty defaults.
     */
    public static Map<String, Object> readXML(InputStream configDefaultsXml) {
        XmlPullParserFactory factory;
        XmlPullParser parser;
        String tagName = null;
        String key = null;
        String value = null;
        Map<String, Object> xmlEntries = new HashMap<>();

        try {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
            parser.setInput(configDefaultsXml, "UTF-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Remembered so the text event that follows can be assigned to key or
                        // value.
                        tagName = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals(XML_TAG_ENTRY)) {
                            // Entries without a key or value are skipped.
                            if (key != null && value != null) {
                                // Adds or overwrites an existing key-value pair.
                                xmlEntries.put(key, value);
                            } else {
                                Logger.w(TAG, "An entry in the defaults XML has an invalid key and/or value tag.");
                            }
                            // Reset for each entry so one entry's key cannot pair with the next
                            // entry's value.
                            key = null;
                            value = null;
                        }
                        // Cleared at every end tag, so text after a closing tag, such as
                        // indentation, is ignored.
                        tagName = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (tagName != null) {
                            switch (tagName) {
                                case XML_TAG_KEY:
                                    key = parser.getText();
                                    break;
                                case XML_TAG_VALUE:
                                    value = parser.getText();
                                    break;
                                // Text under any other open tag, including whitespace right after
                                // an opening entry tag, only logs a warning.
                                default:
                                    Logger.w(TAG, "Encountered an unexpected tag while parsing the defaults XML.");
                                    break;
                            }
                        }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException filenfe) {
            Logger.e(TAG, "Encountered an error while parsing the defaults XML file.", filenfe);
        }
        return xmlEntries;
    }

	@Override
	public void applicationInit(Application application, boolean isMainProcess) {
        try {
            // The local config is looked up by this class's simple name.
            JSONObject localCfgJsonObject = SDKManager.getInstance().getLocalCfg(TAG);
            if (localCfgJsonObject == null) {
                Logger.e(TAG, "read" + TAG + " not exist");
                return;
            }

            // getJSONObject throws JSONException when the android object is missing, so that case
            // ends in the catch below.
            JSONObject AndroidJsonObject = localCfgJsonObject.getJSONObject("android");
            if (AndroidJsonObject == null) {
                Logger.e(TAG, "read sdk-umeng.android not exist");
                return;
            }

            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // minimumFetchIntervalSec must be an integer; if it is missing, the exception comes
            // after the instance already exists, leaving it without these settings or the XML
            // defaults.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(AndroidJsonObject.getInt("minimumFetchIntervalSec"))
                .build();

            // The tasks returned by this call and setDefaultsAsync are neither awaited nor checked
            // here.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            //內置預設值
            InputStream defaultsXml = application.getAssets().open("remote_config_defaults.xml");
            Map<String, Object> xmlDefaultsMap = readXML(defaultsXml);
            // Reached when readXML returns, which it also does after its own parse errors because
            // it catches them; if opening the asset throws, there is no stream to close.
            defaultsXml.close();
            mFirebaseRemoteConfig.setDefaultsAsync(xmlDefaultsMap);
        } catch(Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception:" + e);
        }
    }
}
