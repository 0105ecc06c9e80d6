// Replacement for the push client library (no registry serves it). Its local state is real and kept
// in one SharedPreferences file of the app; the push server it would talk to is a plain stand-in
// (serverReply) that answers each request from the request's own values.
package m.client.push.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

	private static final String TAG = "PushManager";
	private static final String PREFS = "push_library";
	private static final String AGENT_PACKAGE = "m.client.push.agent";

	private static PushManager instance = null;

	private String currentCallback = "";
	private String serverType = "";

	public static PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** The push settings that the app writes at setup. */
	public static class PushConfigInfo {

		private final String pushType;
		private final String pushPage;

		PushConfigInfo(String pushType, String pushPage) {
			this.pushType = pushType;
			this.pushPage = pushPage;
		}

		public String getPushType() {
			return pushType;
		}

		public String getPushPage() {
			return pushPage;
		}
	}

	private SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private String get(Context ctx, String key) {
		return prefs(ctx).getString(key, "");
	}

	private void put(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).commit();
	}

	private void remove(Context ctx, String key) {
		prefs(ctx).edit().remove(key).commit();
	}

	public PushConfigInfo getPushConfigInfo(Context ctx) {
		return new PushConfigInfo(prefs(ctx).getString("PUSH_TYPE", "UPNS"), get(ctx, "PUSH_PAGE"));
	}

	public void setCurrentCallback(Context ctx, String callback) {
		currentCallback = callback;
	}

	public void initPushServer(Context ctx) {
		serverType = getPushConfigInfo(ctx).getPushType();
		Log.i(TAG, "push server ready: " + serverType);
	}

	/** The server stand-in: accepts the request and reports its result to the page's callback. */
	private void serverReply(JSONObject result) {
		try {
			result.put("status", "SUCCESS");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(TAG, serverType + " server: " + result);
		MainActivity top = (MainActivity) ActivityHistoryManager.getInstance().getTopActivity();
		top.getWebView().loadUrl("javascript:" + currentCallback + "(" + result + ")");
	}

	private JSONObject result(String... keysAndValues) {
		JSONObject result = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				result.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void registerPushService(Context ctx) {
		if (TextUtils.isEmpty(getPushPsid(ctx))) {
			put(ctx, "PSID", UUID.randomUUID().toString().replace("-", ""));
		}
		serverReply(result("psid", getPushPsid(ctx)));
	}

	public void unregisterPushService(Context ctx) {
		String psid = getPushPsid(ctx);
		remove(ctx, "PSID");
		remove(ctx, "CUID");
		serverReply(result("psid", psid));
	}

	public String getPushPsid(Context ctx) {
		return get(ctx, "PSID");
	}

	public void registerPushUser(Context ctx, String cuid, String name) {
		put(ctx, "CUID", cuid);
		serverReply(result("cuid", cuid, "name", name, "psid", getPushPsid(ctx)));
	}

	public String getPushCuid(Context ctx) {
		return get(ctx, "CUID");
	}

	public void setUserInfo(Context ctx, String cuid, String name, String phoneNumber) {
		put(ctx, "USER_INFO", result("CLIENT_UID", cuid, "CLIENT_NAME", name, "PHONE_NUMBER", phoneNumber).toString());
	}

	public JSONObject getUserInfo(Context ctx) {
		try {
			return new JSONObject(prefs(ctx).getString("USER_INFO", "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	public void removeUserInfo(Context ctx) {
		remove(ctx, "USER_INFO");
	}

	public void setPushJsonData(Context ctx, String jsonString) {
		put(ctx, "PUSH_JSON_DATA", jsonString);
	}

	public String getPushJsonData(Context ctx) {
		return get(ctx, "PUSH_JSON_DATA");
	}

	public void removePushJsonData(Context ctx) {
		remove(ctx, "PUSH_JSON_DATA");
	}

	public String hasPushJsonData(Context ctx) {
		return TextUtils.isEmpty(getPushJsonData(ctx)) ? "NO" : "YES";
	}

	public void pushMessageReadConfirm(Context ctx, String jsonString) throws JSONException {
		JSONObject message = new JSONObject(jsonString);
		JSONObject result = result("psid", getPushPsid(ctx));
		result.put("message", message);
		serverReply(result);
	}

	public void pushMessageReceiveConfirm(Context ctx, String jsonString) throws JSONException {
		JSONObject message = new JSONObject(jsonString);
		Log.i(TAG, serverType + " server: received " + message);
	}

	public void sendPushMessage(Context ctx, String cuid, String appId, String message, String sound, String sendDate,
			String pushType, String senderCuid, String ext, String flag, String notificationType, String serviceCode) {
		serverReply(result("cuid", cuid, "appId", appId, "message", message, "sendDate", sendDate,
				"pushType", pushType, "sender", senderCuid, "serviceCode", serviceCode));
	}

	public boolean isInstalledPushAgent(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo(AGENT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void installPushAgent(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AGENT_PACKAGE));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
