/*
 * Bridges page script to the push subsystem, covering remote push registration, user info, stored
 * notifications and local notifications. Each entry point takes a JSON string from the page and
 * parses its fields. It hands the work to the PushWNHandler singleton, or to PushManager and
 * Controller in fireNotification, and answers with a small JSON string whose "status" is
 * PROCESSING, SUCCESS or FAIL. The remote calls that take a callback name return PROCESSING at
 * once, and the handler later uses that callback name. Pending push data moves between calls
 * through the shared CommonLibUtil variables "payload", "push-type" and "status". fireNotification
 * consumes these variables and clears them.
 */
package m.client.library.plugin.push;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.util.UUID;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfacePush extends PluginInterface {
    
    private static final String TAG = WNInterfacePush.class.getSimpleName();

    // request code derived from the class's hash code
    @SuppressWarnings("unused")
    public static final int ACTY_PUSH = 0xFF01 + WNInterfacePush.class.hashCode();
    
    /**
     * The version, date and name strings are only joined into the banner that onPluginCreate logs.
     */
    String version = "version [ 2.1.0.1 ]";
    String date = "release_date	[ 2015.03.15 ]";
    String name = "name	[ Plug-In Push ]";
    
    public WNInterfacePush(AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
    }
    
    @Override
    public void onPluginCreate(android.app.Activity activity) {
        
        // Logs the plugin banner once when the plugin is created; nothing else is initialised
        // here.
        Logger.w( "==================================\n" + name + "\n" + version + "\n" + date );
        
    }
    
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String data) {
        
    }

    /**
     * Methods marked JavascriptInterface are called on the WebView's bridge thread, not the UI
     * thread, so the handler call is posted with runOnUiThread. The method returns before that
     * work runs.
     */
    @android.webkit.JavascriptInterface
    public String wn2PluginPushRemoteRegisterService( String jsonData ) {
        JSONObject returnValue = new JSONObject();
        
        try {
            JSONObject value = new JSONObject( jsonData );
            
            // getString throws JSONException when "callback" is missing. That skips the posting
            // and yields {"status":"FAIL"} with an error text.
            final String callback = value.getString( "callback" );
            
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i( "wn2PluginPushNetworkRegisterService : " + jsonData );
                    
                    PushWNHandler.getInstance().pushRegisterService(callerObject, callback);
                }
            });
            
            // "status" is set after the Runnable is posted, so a PROCESSING reply means the work
            // has been queued and not that it has finished.
            returnValue.put( "status", "PROCESSING" );
            
        } catch (JSONException e) {
            Log.e( TAG, "wn2PluginPushNetworkRegisterService:: " + e.getMessage() );
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", "JSON exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }
    
    @android.webkit.JavascriptInterface
    public String wn2PluginPushRemoteUnregisterService( String jsonData ) {
        JSONObject returnValue = new JSONObject();
        
        try {
            // Like register, only "callback" is required, and a missing key gives a FAIL reply
            // with nothing posted.
            JSONObject value = new JSONObject( jsonData );
            
            final String callback = value.getString("callback");
            
            returnValue.put( "status", "PROCESSING" );
            
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i( "wn2PluginPushNetworkUnregisterService : " + jsonData );
                    
                    // Both calls run in one Runnable, in this order, so the service is
                    // unregistered before the locally stored push user info is removed.
                    PushWNHandler.getInstance().pushUnregisterService(callerObject, callback);
                    PushWNHandler.getInstance().removePushUserInfo(callerObject);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkUnregisterService:: " + e.getLocalizedMessage());
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }
    
    @android.webkit.JavascriptInterface
    public String wn2PluginPushRemoteRegisterUser( String jsonData ) {
        JSONObject returnValue = new JSONObject();
        
        try {
            JSONObject value = new JSONObject( jsonData );
            
            // All three keys must be present. If any is absent, nothing is posted and the reply is
            // FAIL.
            final String cuid = value.getString("cuid");
            final String name = value.getString("name");
            final String callback = value.getString("callback");
            
            returnValue.put( "status", "PROCESSING" );
            
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i( "wn2PluginPushNetworkRegisterUser : " + jsonData );
                    
                    // The handler receives the cuid and name from the page together with the
                    // callback name for the later result.
                    PushWNHandler.getInstance().pushRegisterUser(callerObject, cuid, name, callback );
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkRegisterUser:: " + e.getLocalizedMessage());
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }
    
    @android.webkit.JavascriptInterface
    public String wn2PluginPushRemoteReadNotification( String jsonData ) {
        
        JSONObject returnValue = new JSONObject();
        
        try {
            JSONObject value = new JSONObject( jsonData );
            
            // notification is read as a string, so the page must send it as a string value, since
            // getString converts other types only where JSON allows.
            final String cuid = value.getString( "cuid" );
            final String notification = value.getString( "notification" );
            final String callback = value.getString( "callback" );
            
            returnValue.put( "status", "PROCESSING" );
            
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i( "wn2PluginPushNetworkReadNotification : " + notification );
                    
                    // Sends a read confirmation for this notification under the given cuid; the
                    // callback name receives the outcome.
                    PushWNHandler.getInstance().sendMessageReadConfirm( callerObject, cuid, notification, callback );
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkReadNotification:: " + e.getLocalizedMessage());
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }
    
    
    @android.webkit.JavascriptInterface
    public void wn2PluginSetPushInfo( String jsonData ) {
        
        try {
            Logger.i( jsonData );
            JSONObject value = new JSONObject( jsonData );
            
            String cuid = value.getString( "cuid" );
            String name = value.getString( "cname" );
            String phonenumber = value.getString( "phonenumber" );
            
            // The page key "cname" is stored as the user's name.
            PushWNHandler.getInstance().setPushUserInfo(callerObject, cuid, name, phonenumber);
            
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginSetUserInfo:: " + e.getLocalizedMessage());
        }
        
    }
    
    @android.webkit.JavascriptInterface
    public String wn2PluginPushInfo( ) {
        // Returns the handler's stored user info as a JSON string, read directly on the calling
        // thread.
        JSONObject userInfo = PushWNHandler.getInstance().getPushUserInfo(callerObject);
        
        return userInfo.toString();
    }
    
    @android.webkit.JavascriptInterface
    public void wn2PluginRemovePushInfo( ) {
        PushWNHandler.getInstance().removePushUserInfo(callerObject);
    }
    
    @android.webkit.JavascriptInterface
    public String wn2PluginPushNotificationCenterLastOne( String jsonData ) {
        
        JSONObject returnValue = new JSONObject();
        
        try {
            JSONObject value = new JSONObject( jsonData );
            
            // The "status" value is not used. The key must still exist, because a missing key
            // throws and turns the reply into a JSON-exception FAIL.
            value.getString( "status" );
            
            String notification = PushWNHandler.getInstance().getLastPushNotification(callerObject);
            
            // A stored value of null, "" or exactly "{}" counts as no notification. For example,
            // "{}" gives FAIL while "{\"a\":1}" gives SUCCESS.
            if( !TextUtils.isEmpty(notification) && !(notification.equals("{}")) ) {
                returnValue.put( "status", "SUCCESS" );
                // The notification goes in as a string, so it appears escaped inside the reply,
                // not as a nested object.
                returnValue.put( "notification", notification );
            } else {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", "notification is empty.");
            }

        } catch (JSONException e) {
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    
        Log.d( "NAVITE_INTERFACE", "wn2PluginPushNotificationCenterLastOne:: " + returnValue.toString() );
        return returnValue.toString();
    }
    
    @android.webkit.JavascriptInterface
    public void wn2PluginSetPushNotification( String jsonString ) {
        
        // Stores the raw string given by the page as the push notification without parsing it
        // here.
        PushWNHandler.getInstance().setPushNotification(callerObject, jsonString);
        
    }
    
    @android.webkit.JavascriptInterface
    public void wn2PluginPushNotificationCenterClear( ) {
        PushWNHandler.getInstance().removePushNotification(callerObject);
    }

    @android.webkit.JavascriptInterface
    public String wn2PluginPushNotificationCenterHasNotification( ) {
        // Passes the handler's answer through unchanged; its format is decided by PushWNHandler.
        return PushWNHandler.getInstance().hasPushNotification(callerObject);
    }
    
    /**
     * The methods from here down have no JavascriptInterface annotation, unlike the ones above.
     */
    public String wn2PluginUpnsPSID( ) {
        return PushWNHandler.getInstance().getPushPSID(callerObject);
    }
    
    public String wn2PluginGetUpnsAppID( ) {
        // Reads the application id held in the shared CommonLibHandler instance, not from the push
        // handler.
        return CommonLibHandler.getInstance().g_strAppID;
    }
    
    public String wn2PluginGetUpnsUUID( ) {
        // Returns the device id from CommonLibHandler under the UUID name.
        return CommonLibHandler.getInstance().g_strDeviceID;
    }
    
    public String wn2PluginGetUpnsCUID( ) {
        return PushWNHandler.getInstance().getPushCUID(callerObject);
    }
    
    public void wn2PluginPushAgentInstall( ) {
        PushWNHandler.getInstance().installPushAgent(callerObject);
    }
    
    public String wn2PluginPushAgentIsInstalled( ) {
        return PushWNHandler.getInstance().checkPushAgentInstalled(callerObject);
    }
    
    /**
     * Unlike the other remote calls, the send request is made directly on the calling thread,
     * without runOnUiThread.
     */
    public String wn2PluginPushRemoteSendNotification( String jsonData ) {
        
        JSONObject returnValue = new JSONObject();
        
        Logger.i( jsonData );
            
        try {
            JSONObject value = new JSONObject( jsonData );
            
            final String cuid = value.getString( "cuid" );
            final String serviceCode = value.getString( "serviceCode" );
            final String message = value.getString( "message" );
            // All five keys are required. If one is missing, the handler is not called and the
            // reply is FAIL.
            final String ext = value.getString( "ext" );
            final String callback = value.getString( "callback" );
            
            returnValue.put( "status", "PROCESSING" );
            
            // The handler takes message before serviceCode, which is the reverse of the order the
            // keys are read above.
            PushWNHandler.getInstance().sendPushNotification( callerObject, cuid, message, serviceCode, ext, callback );
            
        } catch (JSONException e) {
            Log.e( TAG, "wn2PluginPushNetworkSendNotification:: " + e.getMessage() );
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }
    
    /**
     * Maps the handler's boolean to SUCCESS or FAIL. Only "status" is set, with no separate error
     * text for the disabled case.
     */
    public String wn2PluginPushRemoteGetEnabled( ) {
        JSONObject returnValue = new JSONObject();
        
        try {
            boolean isEnabled = PushWNHandler.getInstance().pushRemoteGetEnabled();
            
            // put with a string value does not realistically throw here, so the catch below only
            // guards the checked exception.
            returnValue.put( "status", isEnabled ? "SUCCESS" : "FAIL" );
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return returnValue.toString();
    }
    
    public String wn2PluginPushRemoteSetEnabled( String jsonData ) {
        
        JSONObject returnValue = new JSONObject();
        
        Logger.i( jsonData );
        
        try {
            
            JSONObject value = new JSONObject( jsonData );
            
            // The value is kept as a string, and only the exact, case-sensitive "Y" triggers
            // delivery below.
            final String enabled = value.getString( "enabled" );
            
            // SUCCESS is set before the handler call. If a JSONException happens later, put
            // replaces it with FAIL under the same key.
            returnValue.put( "status", "SUCCESS" );
            
            PushWNHandler.getInstance().pushRemoteSetEnabled(enabled);
            
            // A payload left in the shared variable store is delivered as soon as push is switched
            // on with "Y". With an empty payload, or any value other than "Y", nothing is fired.
            final String payload = CommonLibUtil.getVariable("payload");
            
            if (enabled.equals("Y") && !TextUtils.isEmpty(payload)) {
                fireNotification(payload);
            }
            
        } catch (JSONException e) {
            Log.e( TAG, "wn2PluginPushRemoteSetEnabled:: " + e.getMessage() );
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }
    
    /**
     * Delivers a payload in one of two ways, chosen by whether the push config names a push page.
     * With a page, a new screen opens carrying the payload as parameters. Without one, the payload
     * is passed to the page script function onReceiveNotification of the top activity.
     */
    public void fireNotification( final String payload ) {
        
        String url = PushManager.getInstance().getPushConfigInfo(callerObject).getPushPage();
            
        if( !TextUtils.isEmpty(url) ) {
            Log.d( "fireNotification", "fireNotification activity:: " + payload );
            int nPopSize = 61455;
            // A relative page is resolved against the local HTML directory. For example,
            // "push.html" becomes g_strHTMLDirForWeb + "push.html".
            String strURL = CommonLibHandler.getInstance().g_strHTMLDirForWeb + url;
            
            // Absolute http or https URLs are used as they are and take the other nPopSize value.
            // Only these two scheme prefixes are checked, in lowercase.
            if( url.startsWith( "http://" ) || url.startsWith( "https://" ) ) {
                nPopSize = 61442;
                strURL = url;
            }
            
            Parameters param = new Parameters();
            param.putParam( "payload", payload );
            param.putParam( "push-type", CommonLibUtil.getVariable("push-type") );
            param.putParam( "ORIENT_TYPE", "DEFAULT" );
            param.putParam( "TARGET_URL", strURL );
            param.putParam( "status", "START" );
            
            // PARAMETERS holds the string form of the parameters put so far, so it includes
            // payload, push-type, ORIENT_TYPE, TARGET_URL and status but not itself.
            param.putParam( "PARAMETERS", param.toString() );
            
            // 초기화
            CommonLibUtil.setVariable("payload", "");
            // Clearing the shared variables makes sure a later wn2PluginPushRemoteSetEnabled with
            // "Y" finds an empty payload and does not deliver the same push again.
            CommonLibUtil.setVariable("push-type", "");
            CommonLibUtil.setVariable("status", "");
            
            // The move uses the NO_HISTORY action type and the NONE animation key, passing the
            // parameter set built above.
            int actionType = CommonLibUtil.getActionType("NO_HISTORY");
            String strAniTypeKey = "NONE";
            
            Controller.getInstance().actionMoveActivity(nPopSize, actionType, callerObject, strAniTypeKey, param);
        } else {
            Log.d("fireNotification", "fireNotification script:: " + payload);
            // The cast requires the top activity to be a MainActivity; any other activity type
            // would throw ClassCastException here.
            final MainActivity activity = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
    
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject tempJSON = new JSONObject();
                    try {

                        // push-type is read when the Runnable runs, and an empty value defaults to
                        // "UPNS".
                        String pushType = CommonLibUtil.getVariable("push-type");
                        if (TextUtils.isEmpty(pushType)) {
                            pushType = "UPNS";
                        }

                        // payload is put as a string, so the script receives it as an escaped
                        // string field, not as a parsed object.
                        tempJSON.put("payload", payload);
                        tempJSON.put("push-type", pushType);
                        tempJSON.put("status", "START");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Calls the page function onReceiveNotification with the object literal. For
                    // example, payload "x" produces
                    // javascript:onReceiveNotification({"payload":"x","push-type":"UPNS","status":"START"}).
                    activity.getWebView().loadUrl("javascript:onReceiveNotification(" + tempJSON.toString() + ")");
                }
            });


            // 초기화
            CommonLibUtil.setVariable("payload", "");
            // Same clearing as in the page branch. It happens after the Runnable is posted, so the
            // posted call does not depend on payload still being stored.
            CommonLibUtil.setVariable("push-type", "");
            CommonLibUtil.setVariable("status", "");
        }
    }
    
    /**
     * jsonData is only logged; the handler returns all local notifications regardless of input.
     */
    public String wn2PluginPushLocalNotifications(String jsonData) {
        Logger.i( "wn2PluginPushLocalNotifications: " + jsonData );
    
        JSONObject returnValue = new JSONObject();
    
        try {
            JSONArray array = PushWNHandler.getInstance().pushLocalNotifications();
    
            returnValue.put( "status", "SUCCESS" );
            // The JSONArray is put as a nested array, unlike the string-valued notification fields
            // elsewhere.
            returnValue.put("notifications", array);
    
            Logger.i("wn2PluginPushLocalNotifications: " + returnValue.toString());
        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalNotifications:: " + e.getMessage());
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    
    
        return returnValue.toString();
    }
    
    public String wn2PluginPushLocalSchedule( String jsonData ) {
        JSONObject returnValue = new JSONObject();
    
        Logger.i( jsonData );
    
        try {
            JSONObject value = new JSONObject( jsonData );

            final String message = value.getString( "message" );
            final String ext = value.getString( "ext" );
            final String wait = value.getString( "wait" );
            // "badge" is read only so that a missing badge fails the request; its value is not
            // passed on.
            value.getString( "badge" );
            final String icon = value.getString( "icon" );

            JSONObject payloadData = new JSONObject();
            // A fresh id is created for every call, so repeating the same request schedules
            // separate notifications.
            final String messageID = createLocalNotificationId();

            // The payload copies message, ext and wait under the keys messageUID, MESSAGE, EXT and
            // WAIT, and is passed on as a string along with the receiver name.
            payloadData.put("messageUID", messageID);
            payloadData.put("MESSAGE", message);
            payloadData.put("EXT", ext);
            payloadData.put("WAIT", wait);

            returnValue.put( "status", "SUCCESS" );

            // SUCCESS is already set, but a handler exception overwrites it with FAIL in the catch
            // block below.
            PushWNHandler.getInstance().pushLocalSchedule(callerObject, messageID, message, ext, wait, icon, "MessageArrivedReceiver", payloadData.toString() );

        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalSchedule:: " + e.getMessage());
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    
        return returnValue.toString();
    }
    
    public String wn2PluginPushLocalPresent( String jsonData ) {
        JSONObject returnValue = new JSONObject();
    
        Logger.i( jsonData );
    
        try {
            JSONObject value = new JSONObject( jsonData );
        
            final String messageID = value.getString( "messageUID" );
    
            returnValue.put( "status", "SUCCESS" );
    
            // Re-schedules an existing local notification by its id with a wait of "0"; no new id
            // is created.
            PushWNHandler.getInstance().pushLocalReSchedule(callerObject, messageID, "0" );
        
        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalPresent:: " + e.getMessage());
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }
    
    public String wn2PluginPushLocalCancel( String jsonData ) {
        JSONObject returnValue = new JSONObject();
    
        Logger.i( jsonData );
    
        try {
            JSONObject value = new JSONObject( jsonData );
        
            final String messageID = value.getString( "messageUID" );
    
            returnValue.put( "status", "SUCCESS" );
        
            // "ALL" is a case-sensitive sentinel that cancels every local notification. Any other
            // value, including "all", is treated as a single messageUID.
            if( messageID.equals("ALL") ) {
                PushWNHandler.getInstance().pushLocalScheduleCancelAll(callerObject);
            } else {
                PushWNHandler.getInstance().pushLocalScheduleCancel(callerObject, messageID);
            }
        
        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalCancel:: " + e.getMessage());
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }
    
    /**
     * Same effect as wn2PluginPushLocalCancel with "ALL", but it takes no input.
     */
    public String wn2PluginPushLocalCancelAll( ) {
        JSONObject returnValue = new JSONObject();
        
        try {
            returnValue.put( "status", "SUCCESS" );
    
            PushWNHandler.getInstance().pushLocalScheduleCancelAll(callerObject);
            
        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalCancelAll:: " + e.getMessage());
            try {
                returnValue.put( "status", "FAIL" );
                returnValue.put( "error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        return returnValue.toString();
    }

    /**
     * Produces "L_" followed by the UUID's 32 hex digits without dashes. For example,
     * 123e4567-e89b-12d3-a456-426614174000 becomes L_123e4567e89b12d3a456426614174000.
     */
    public String createLocalNotificationId () {
        return "L_" + UUID.randomUUID().toString().replace("-", "");
    }
    
    
}
