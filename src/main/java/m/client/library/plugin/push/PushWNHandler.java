package m.client.library.plugin.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import m.client.android.library.core.utils.Logger;
import m.client.push.library.PushManager;
import m.client.push.library.network.PushConnectivityManager;
import m.client.push.library.utils.PushUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushWNHandler {

	public static final int NOTI_SINGLE_INDEX = 9999;
	public static final String NOTI_TAG = "NOTIFICATION";
	
	/**
	 * Static, so schedules are shared by every caller in the process and lost when the process
	 * dies, even though the alarms stay registered.
	 */
	private static HashMap<String, LocalNotification> mLocalNotificationMap = new HashMap<String, LocalNotification>();

	/**
	 * Only the exact string "Y" counts as enabled; it is read and written without synchronization.
	 */
	public static String PUSH_ENABLED = "N"; 

	private static PushWNHandler pushInstance = null;

	private PushWNHandler() {
	}

	/**
	 * Lazy creation is unsynchronized, so two threads racing here can each build an instance.
	 */
	public static PushWNHandler getInstance() {
		if (pushInstance == null) {
			pushInstance = new PushWNHandler();
		}

		return pushInstance;
	}

	/**
	 * Push Init
	 * @param ctx
	 */
	public void pushInit(Context ctx) {

		try {

			PushManager.getInstance().initPushServer(ctx);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Register User
	 * @param ctx
	 * @param cuid
	 * @param cname
	 * @param callback
	 */
	public void pushRegisterUser(Context ctx, String cuid, String cname,
			String callback) {		
		
		if (this.checkNetwork(ctx)) {

			PushManager.getInstance().setCurrentCallback(ctx, callback);

			String phoneNumber = PushUtils.getPhoneNumber(ctx);

			PushManager.getInstance().setUserInfo(ctx, cuid, cname, phoneNumber);

			PushManager.getInstance().registerPushUser(ctx, cuid, cname);
		}
	}

	/**
	 * Register Service
	 * @param ctx
	 */
	public void pushRegisterService(Context ctx, String callback) {
		
		Logger.i("pushRegisterService : pushRegisterService");

		if (this.checkNetwork(ctx)) {
			PushManager.getInstance().setCurrentCallback(ctx, callback);
			PushManager.getInstance().initPushServer(ctx);			
			PushManager.getInstance().registerPushService(ctx);
		}
	}

	/**
	 * Unregister Service
	 * @param ctx
	 * @param callback
	 */
	public void pushUnregisterService(Context ctx, String callback) {

		if (this.checkNetwork(ctx)) {		
			PushManager.getInstance().setCurrentCallback(ctx, callback);			
			PushManager.getInstance().unregisterPushService(ctx);
		}
	}

	/**
	 * Get PSID from ASM
	 * @param ctx
	 * @return PSID
	 */
	public String getPushPSID(Context ctx) {

		return PushManager.getInstance().getPushPsid(ctx);
	}

	/**
	 * Set UserInfo for ASM Message Push Service
	 * @param ctx
	 * @param cuid
	 * @param name
	 * @param phonenumber
	 */
	public void setPushUserInfo(Context ctx, String cuid, String name, String phonenumber) {

		PushManager.getInstance().setUserInfo(ctx, cuid, name, phonenumber);
	}

	/**
	 * Get UserInfo from ASM Message Push Service
	 * @param ctx
	 * @return userinfo data as JSONObject
	 */
	public JSONObject getPushUserInfo(Context ctx) {

		return PushManager.getInstance().getUserInfo(ctx);
	}

	/**
	 * Remove UserInfo from ASM Message Push Service
	 * @param ctx
	 */
	public void removePushUserInfo(Context ctx) {

		PushManager.getInstance().removeUserInfo(ctx);
	}

	/**
	 * Get last ASM Message
	 * @param ctx
	 * @return (String) push message data
	 */
	public String getLastPushNotification(Context ctx) {

		return PushManager.getInstance().getPushJsonData(ctx);
	}

	/**
	 * Set ASM Message
	 * @param ctx
	 * @param jsonString push message data
	 */
	public void setPushNotification(Context ctx, String jsonString) {

		PushManager.getInstance().setPushJsonData(ctx, jsonString);		
	}

	/**
	 * Remove ASM Message
	 * @param ctx
	 */
	public void removePushNotification(Context ctx) {

		PushManager.getInstance().removePushJsonData(ctx);		
	}

	/**
	 * Check Does ASM Message exist
	 * @param ctx
	 * @return (String) result from PushManager
	 */
	public String hasPushNotification(Context ctx) {

		return PushManager.getInstance().hasPushJsonData(ctx);
	}

	/**
	 * Send Message Receive Confirm
	 * @param ctx
	 * @param String jsonString
	 * @param String psid
	 */
	public void sendMessageReceiveConfirm(Context ctx, String jsonString, String psid) {

		try {
			Logger.i("sendMessageReceiveConfirm:: " + jsonString);
			PushManager.getInstance().pushMessageReceiveConfirm(ctx, jsonString);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send Message Read Confirm
	 * @param ctx
	 * @param String jsonString
	 */
	public void sendMessageReadConfirm(Context ctx, String cuid, String jsonString, String callback) {

		PushManager.getInstance().setCurrentCallback(ctx, callback);
		try {
			Logger.i("sendMessageReadConfirm:: " + jsonString);
			PushManager.getInstance().pushMessageReadConfirm(ctx, jsonString);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get CUID
	 * @param ctx
	 * @return CUID
	 */
	public String getPushCUID(Context ctx) {

		return PushManager.getInstance().getPushCuid(ctx);
	}

	/**
	 * Install Push Agent
	 * @param ctx
	 */
	public void installPushAgent(Context ctx) {

		PushManager.getInstance().installPushAgent(ctx);
	}

	/**
	 * Check whether the Push Agent is installed
	 * @param ctx
	 * @return (String) YES/NO
	 */
	public String checkPushAgentInstalled(Context ctx) {

		String isInstalled = "NO";

		if (PushManager.getInstance().isInstalledPushAgent(ctx)) {
			isInstalled = "YES";
		}

		return isInstalled;
	}	

	/**
	 * Send ASM Message
	 * @param ctx
	 * @param cuid target CUID (if empty, the CUID from the stored user info is used)
	 * @param message
	 * @param serviceCode
	 * @param ext
	 * @param callback
	 */
	public void sendPushNotification(Context ctx, String cuid, String message, String serviceCode, String ext, String callback) {

		PushManager.getInstance().setCurrentCallback(ctx, callback);

		Date date = new Date();
		SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String sendDate = sdformat.format(date);
		String pushType = PushManager.getInstance().getPushConfigInfo(ctx).getPushType();
		String senderCUID = PushManager.getInstance().getPushCuid(ctx);
		String flag = "3";
		String notificationType = pushType;

		// With no target given, the CUID is taken from the stored user info; if the key is absent
		// the exception is only printed and cuid stays empty.
		if(TextUtils.isEmpty(cuid)){

			try {
				cuid = getPushUserInfo(ctx).getString("CLIENT_UID");
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}	

		String appPackageName = ctx.getPackageName();
		PushManager.getInstance().sendPushMessage(ctx, cuid, appPackageName, 
				message, "alert.aif", sendDate, pushType, senderCUID, ext, flag, notificationType, serviceCode);

	}	

	/* ============= Local Notification ============ */

	public JSONArray pushLocalNotifications() {
		
		JSONArray args = new JSONArray();
		String jsonData = null;

		Set<String> keys = mLocalNotificationMap.keySet();
        for (String key : keys) {
        	LocalNotification localNotification = mLocalNotificationMap.get(key);
        	jsonData = localNotification.getJsonData();
        	try {
				args.put(new JSONObject(jsonData));
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
        }
		
		return args;
	}
	
	public void pushLocalSchedule(Context ctx, String messageKey, String message, String ext, String wait, String icon, String className, String jsondata) {
		
		// The wait is in milliseconds; a non-numeric string throws NumberFormatException before
		// anything is scheduled.
		int intervalTime = Integer.parseInt(wait);
		Class targetClass = null;
		try {
			// The receiver class is resolved as the app package plus ".push." plus className; if
			// it cannot be loaded targetClass stays null and is still passed to setClass.
			String targetClassPath = ctx.getPackageName() + ".push." + className;
			targetClass = this.getClass().getClassLoader().loadClass(targetClassPath);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        
        String actionString = ctx.getPackageName() + ".LOCAL_MESSAGE_ARRIVED";
        
		Intent intent = new Intent();		
		intent.setClass(ctx.getApplicationContext(), targetClass);
	    intent.setAction(actionString);
	    intent.putExtra("JSON", jsondata);
		intent.putExtra("PSID", "");
		if (PushUtils.higherVersion3dot1()) {
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}

		// PendingIntent matching ignores extras, so each message gets its own request code.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, messageKey.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, intervalTime);
		
		// From KitKat on, set() may be batched by the system, so setExact is used to fire at the
		// requested time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		} 
		else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		}
		
		// The same messageKey overwrites the previous entry without cancelling its alarm.
		mLocalNotificationMap.put(messageKey, new LocalNotification(intent, intervalTime, jsondata));
		
	}

	/**
	 * Fires the stored Intent again after interval milliseconds; an unknown messageId makes
	 * localNotification null and throws.
	 */
	public void pushLocalReSchedule(Context ctx, String messageId, String interval) {
		
		int intervalTime = Integer.parseInt(interval);
		
		LocalNotification localNotification = mLocalNotificationMap.get(messageId);
		
		Intent intent = localNotification.getIntent();
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, messageId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, intervalTime);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        } 
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
        
        // The entry stays, with its new interval, so the new alarm can still be cancelled and listed.
        localNotification.setInterval(intervalTime);
        
	}

	/**
	 * An unknown messageId throws NullPointerException here rather than being ignored.
	 */
	public void pushLocalScheduleCancel(Context ctx, String messageId) {
		
		LocalNotification localNotification = mLocalNotificationMap.get(messageId);
		
		Intent intent = localNotification.getIntent();
		// The PendingIntent has to be built the same way as in scheduling, with the message's
		// request code and the same Intent, for cancel to match it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, messageId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (intent != null) {
			AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);			
		}
		
		mLocalNotificationMap.remove(messageId);
		
	}

	public void pushLocalScheduleCancelAll(Context ctx) {
		
		LocalNotification localNotification = null;

		Set<String> keys = mLocalNotificationMap.keySet();
        for (String key : keys) {
        	localNotification = mLocalNotificationMap.get(key);
			
			Intent intent = localNotification.getIntent();
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (intent != null) {
				AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);			
			}
        }
		
		mLocalNotificationMap.clear();
	}

	/**
	 * Cancel all status bar notifications
	 * @param ctx
	 */
	public void clear(Context ctx) {

		NotificationManager mNM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE); 
		mNM.cancelAll(); 
	}


	/**
	 * Get PushManager Enabled
	 * @param void
	 * @return boolean
	 */
	public boolean pushRemoteGetEnabled() {
		
		if(PushWNHandler.PUSH_ENABLED.equals("Y"))
			return true;
		else
			return false;
	}
	
	/**
	 * Set enabled pushmanager
	 * @param String "Y" enables, anything else disables
	 * @return void
	 */
	public void pushRemoteSetEnabled(String enabled) {
				
		PushWNHandler.PUSH_ENABLED = enabled; 
	}


	/**
	 * Shows a toast and returns false when there is no connection; the register and unregister
	 * calls silently do nothing in that case.
	 */
	public boolean checkNetwork(Context ctx) {

		boolean ok = true;
		PushConnectivityManager connectManager = new PushConnectivityManager(ctx);    

		if (!connectManager.isConnected()) {		      
			Toast.makeText(ctx, "Network Error: Not connected.", Toast.LENGTH_SHORT).show(); 

			ok = false;
		}

		return ok;
	}
}
