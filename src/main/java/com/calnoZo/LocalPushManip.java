/*
 * Schedules local notifications with AlarmManager, shows them, cancels them, and asks the user to
 * allow notifications on behalf of a JavaScript caller. addNoticfy packs its arguments into a JSON
 * string. alarmNotify parses that string into Bundle extras on a broadcast PendingIntent aimed at
 * LocalPushBroadcastReceiver, keyed by the notification id, and cancelNotify rebuilds the same
 * PendingIntent to remove the alarm. sendNotification posts the visible notification on a channel
 * whose id and name come from string resources. startRequestPushs stores a callback name in static
 * state, and the permission result is later passed back as a call to that function.
 */
package com.calnoZo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.cocos.game.R;
import com.manager.Logger;
import com.manager.PermissionsUtils;
import com.manager.SDKManager;
import com.manager.service.SDKClass;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushManip extends SDKClass {

	private final static String TAG = LocalPushManip.class.getSimpleName();
	/**
	 * Name of the JavaScript function that receives the permission result. Each startRequestPushs
	 * call replaces it, and it stays null until the first call.
	 */
	static String sPushsCallback;
	
	/**
	 * Set by activityInit. removeLocalNotice and addLocalNotice pass it as their context, so
	 * activityInit must have run before either is called.
	 */
	private static Activity m_activity = null;
	
	/**
	 * showtime is a delay in seconds and flag is the notification id. A repeat of zero or less
	 * marks the JSON with tag once for a one-shot alarm. A positive repeat is stored as
	 * intervalAtHour, which alarmNotify reads as the hour of day for a daily alarm.
	 */
	public static void addNoticfy(Context context,String msg,String text,int showtime,int flag,int repeat) {
		Logger.d(TAG,"addNoticfy enter:");
    	
    	JSONObject json = new JSONObject(); 
		try {
			
			json.put("ticker", text);
			json.put("title", msg);		
			json.put("text", text);
			if(repeat<=0){
				json.put("tag", "once");
			}else{
				json.put("intervalAtHour", repeat);
			}
			json.put("triggerOffset", showtime);
			json.put("id", flag);
			json.put("packageName", context.getPackageName());
			// Records the caller's runtime class name, which travels in the extras as
			// MainClassName.
			json.put("MainClassName", context.getClass().getName());

			alarmNotify(context,json.toString());

		} catch (JSONException e) {
			Logger.d(TAG,"addNoticfy enter fail:");
			e.printStackTrace();
		}
	}
	
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	public static void alarmNotify(Context mContext,String jsonString){
    	 
 		Logger.i(TAG, "alarmNotify jsonString:"+jsonString);
 		
         AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
         PendingIntent pendingIntent;
         try {
         	// A string that is not valid JSON ends in the empty catch below, and nothing is
         	// scheduled.
         	JSONObject jsonObject = new JSONObject(jsonString);
			// Missing keys fall back to defaults: the literal text null for strings, 0 for the
			// delay, hour and id, and noonce for tag, which selects the daily branch below.
			String packageName = jsonObject.optString("packageName", mContext.getPackageName());
         	String ticker = jsonObject.optString("ticker", "null");
         	String title = jsonObject.optString("title", "null");
         	String text = jsonObject.optString("text", "null");
         	String tag = jsonObject.optString("tag", "noonce");
         	String mainClassName = jsonObject.optString("MainClassName", "null");
 			long triggerOffset = jsonObject.optLong("triggerOffset", 0);			
 			long inHour = jsonObject.optLong("intervalAtHour", 0);	
 			int flag = jsonObject.optInt("id", 0);
 			   long cur_time = System.currentTimeMillis();

			   Intent intent = new Intent("local_push_broadcast_receiver");
			   intent.setClass(mContext, LocalPushBroadcastReceiver.class);
			   long triggerAtMillis ;
			   Bundle bundle = new Bundle();
         	   // triggerOffset is in seconds, so a value of 60 puts the alarm 60000 ms after now.
         	   triggerAtMillis = cur_time + triggerOffset * 1000;
         	 
         	 bundle.putInt("flag", flag);
         	 bundle.putString("packageName", packageName);
         	 bundle.putString("ticker", ticker);
         	 bundle.putString("title", title);
         	 bundle.putString("text", text);
         	 bundle.putString("MainClassName", mainClassName);
               intent.putExtras(bundle);

               // The request code is the notification id. A later call with the same id builds a
               // matching PendingIntent, because extras are not part of the match, so its alarm
               // takes the place of the earlier one; FLAG_UPDATE_CURRENT puts this call's extras
               // on it.
               pendingIntent = PendingIntent.getBroadcast(mContext, flag, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

         	   // Only the exact tag once gives a one-shot alarm. Any other tag, including the
         	   // default when addNoticfy wrote intervalAtHour instead, takes the daily path.
         	   if(tag.equals("once")){
                alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                Logger.i(TAG, "cur_time:" + System.currentTimeMillis() + "triggerAtMillis:" + triggerAtMillis);
         	   }else{
         		  SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				  int time_year = Calendar.getInstance().get(Calendar.YEAR);
				  // Calendar.MONTH counts from zero, so one is added to match the yyyy-MM date
				  // text.
				  int time_month = Calendar.getInstance().get(Calendar.MONTH)+1;
				  int time_day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				  int time_hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				  int time_minute = Calendar.getInstance().get(Calendar.MINUTE);
				  int time_second = Calendar.getInstance().get(Calendar.SECOND);





				  String time_cur = String.format("%04d-%02d-%02d %02d:%02d:%02d", time_year, time_month, time_day, time_hour, time_minute, time_second);
				  // Uses the same date at hour inHour, with minutes and seconds set to zero, so
				  // the two parsed dates differ only in time of day.
				  String time_next = String.format("%04d-%02d-%02d %02d:%02d:%02d", time_year, time_month, time_day,inHour, 0, 0);

				  

				  
				  Logger.i(TAG, "time_cur :" + time_cur);
				  Logger.i(TAG, "time_next :" + time_next);
				  
				  Date curDate = simpleDateFormat.parse(time_cur);
				  
				  Date nextDate = simpleDateFormat.parse(time_next);

				  long times_offset = nextDate.getTime() - curDate.getTime();

				  long Day = 24 * 60 * 60 * 1000;
                      // A target hour that has already passed today moves to tomorrow. At 21:30:15
                      // with inHour 8 the offset is -48615000 ms, and adding one day gives
                      // 37785000 ms, so the alarm fires at 08:00:00 the next morning. An offset of
                      // exactly zero fires now.
                      if(times_offset < 0){
                          times_offset = times_offset + Day;
                      }
                      Logger.i(TAG, "times_offset :"+times_offset);
                      // After the first firing, the alarm repeats every 24 hours at the same time
                      // of day.
                      alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+times_offset ,
                              Day, pendingIntent);
                      Logger.i(TAG, "setRepeating :" + Day);
                 

         	   }
 			} catch (JSONException e) {
 				
 			} catch (ParseException e) {
 				e.printStackTrace();
 			}

	}
	
	@Override
	public void activityInit(Context activity) {
		super.activityInit(activity);
		// The cast requires the context handed in to be an Activity.
		m_activity = (Activity) activity;
	}
	
	/**
	 * Reads SDKManager's current activity rather than m_activity. In the older-API branch, a null
	 * field value, a null result or any exception, including reflection errors, yields false.
	 */
	public static boolean areNotificationsEnabled(){
		Activity context = SDKManager.getInstance().getContext();
		// NotificationManager.areNotificationsEnabled exists only from API 24, so older versions
		// query the post-notification app op through reflection.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			NotificationManager notification =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);//此方法是android API24添加的新方法
			return notification.areNotificationsEnabled();

		}else{
			try {
				AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				ApplicationInfo appInfo = context.getApplicationInfo();
				String pkg = context.getApplicationContext().getPackageName();
				int uid = appInfo.uid;
				Class appOpsClass = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
				Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
				// OP_POST_NOTIFICATION is a static field, so the argument passed to get is
				// ignored.
				Object value = opPostNotificationValue.get(Integer.class);
				if(value == null){
					return false;
				}
				Object o = checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg);
				if(o == null){
					return false;
				}
				return ((int)o == AppOpsManager.MODE_ALLOWED);//AppOpsManager.MODE_ALLOWED,是允许的
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
	}
	
	/**
	 * Removes any notification already shown with this id, then cancels its pending alarm.
	 */
	public static void cancelNotify(Context context, int flag){  
	    
		NotificationManager mNM = (NotificationManager) context  
				.getSystemService(Context.NOTIFICATION_SERVICE);  
		mNM.cancel(flag);  
		
		PendingIntent pendingIntent;  
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);   
		
		// Uses the same action, target class and request code as alarmNotify, so this
		// PendingIntent matches the scheduled one and cancel removes it, whether the alarm is
		// one-shot or daily.
		Intent intent = new Intent("local_push_broadcast_receiver");
		intent.setClass(context, LocalPushBroadcastReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(context, flag, intent,PendingIntent.FLAG_IMMUTABLE);
		if (null == pendingIntent) {
			return; 
		}
		alarmMgr.cancel(pendingIntent);
	}
	
	/**
	 * Expects a JSON object whose piids array holds notification ids. Only the first entry is
	 * used, and an empty array returns with nothing cancelled.
	 */
	public static void cancelNotify(Context context,String param){  
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent;  
		
		try {
			JSONObject jsonObject = new JSONObject(param);
			JSONArray cancelList = jsonObject.optJSONArray("piids");
			if (cancelList.length() <= 0) {
				return;
			}
			Intent intent = new Intent("local_push_broadcast_receiver");
			intent.setClass(context, LocalPushBroadcastReceiver.class);
			pendingIntent = PendingIntent.getBroadcast(context, cancelList.getInt(0), intent,PendingIntent.FLAG_IMMUTABLE);
			if (null != pendingIntent) {
				alarmMgr.cancel(pendingIntent);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void removeLocalNotice(int flag) {
		cancelNotify(m_activity,flag);
	}
	
	/**
	 * Wrapper for callers without a Context. showtime is in seconds, and repeat is fixed at 0, so
	 * the notice fires once.
	 */
	public static void addLocalNotice(int flag,String msg,String subMsg,String text,int showtime){
		addNoticfy(m_activity,msg,text,showtime,flag,0);
	}

	public static void sendNotification(Context mContext,String tickerText,String contentTitle,
			String contentText,int notificationId) {	        
		// Tapping the notification opens the main activity named by SDKManager.
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward by clearing the activities
		// above it.
		Intent intent = new Intent(mContext,SDKManager.getInstance().getMainActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		//创建 通知栏消息
		PendingIntent pintent = PendingIntent.getActivity(mContext, 0, intent,PendingIntent.FLAG_IMMUTABLE);
		
	    // The small icon is looked up by name, and getIdentifier returns 0 when no mipmap named
	    // ic_launcher exists.
	    int iconId = mContext.getResources().getIdentifier("ic_launcher", "mipmap", mContext.getPackageName());
	    final String channelId = mContext.getString(R.string.channelId);
        final String channelName = mContext.getString(R.string.channelName);
        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,channelId)
	        .setSmallIcon(iconId)
	        .setTicker(tickerText)
	        .setContentTitle(contentTitle)
	        .setContentText(contentText)
	        .setAutoCancel(true)
            .setSound(defaultSoundUri)
	        .setContentIntent(pintent);	   
		NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from API 26, and there the channel must be created before notify posts to
		// it; older versions ignore the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(channel);
			builder.setChannelId(channelId);
		}


	    // Posting again with the same notificationId replaces the notification already shown under
	    // that id.
	    mNotificationManager.notify(notificationId, builder.build());
	}
	/**
	 * Remembers the callback and tells SDKManager that a push request may be made. If
	 * notifications are already enabled, the callback is called with true at once and nothing is
	 * asked of the user.
	 */
	public static void startRequestPushs(String callback){
		sPushsCallback = callback;
		SDKManager.getInstance().setIsCanRequestPush(true);
		if(areNotificationsEnabled()){
			if(sPushsCallback!=null){
				
				// With callback onPushResult, this evaluates onPushResult(true);.
				String jsString = String.format(Locale.US,"%s(true);", sPushsCallback);
	            SDKManager.getInstance().evalString(jsString);
			}
			return;
		}

		final Activity context = SDKManager.getInstance().getContext();
		final String packageName = context.getPackageName();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 33, where the notification permission exists, it is asked for at runtime.
		// Earlier versions open the notification settings screen instead, and onActivityResult
		// reports the result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
			Runnable run = new Runnable() {
				@Override
				public void run() {
					String[] permissions =
							{"android.permission.POST_NOTIFICATIONS"};
					PermissionsUtils.showSystemSetting = false;
					PermissionsUtils.getInstance().checkPermissions(SDKManager.getInstance().getContext(), SDKManager.mCheckPermissionRequestCodeByPush, permissions, sPushsPermissionsResult);
				};
			};
			// The permission check is posted to the current activity's UI thread, and its answer
			// arrives in sPushsPermissionsResult.
			SDKManager.getInstance().getContext().runOnUiThread(run);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
			context.startActivityForResult(intent, SDKManager.mCheckPermissionRequestCodeByPush);

		}else {
			// Before API 26, the package and uid go in the extras app_package and app_uid instead
			// of EXTRA_APP_PACKAGE.
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", packageName);
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
			context.startActivityForResult(intent, SDKManager.mCheckPermissionRequestCodeByPush);

		}
	}
	/**
	 * Shared by the runtime permission path and onActivityResult. %b writes true or false, so a
	 * false result with callback onPush runs onPush(false);. Nothing happens while no callback is
	 * set.
	 */
	static PermissionsUtils.IPermissionsResult sPushsPermissionsResult = new PermissionsUtils.IPermissionsResult() {

		@Override
		public void permissionsResult(boolean result) {

			if(LocalPushManip.sPushsCallback!=null) {
				String jsString = String.format(Locale.US,"%s(%b);", LocalPushManip.sPushsCallback,result);
				SDKManager.getInstance().evalString(jsString);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.e(TAG, "onActivityResult:"+requestCode+" resultCode:"+resultCode+" data:"+data);
		// resultCode and data are ignored. After the settings screen, the enabled state is read
		// again, since that screen reports no choice. Below API 24 no check is made and the result
		// is true.
		if(requestCode == SDKManager.mCheckPermissionRequestCodeByPush) {
			boolean isCanShow = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				Activity activity = SDKManager.getInstance().getContext();
				NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				isCanShow = notificationManager.areNotificationsEnabled();
			} else {

				isCanShow = true;
			}
			sPushsPermissionsResult.permissionsResult(isCanShow);

		}
	}
}
