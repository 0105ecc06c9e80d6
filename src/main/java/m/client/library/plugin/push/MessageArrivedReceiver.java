/*
 * Turns a fired local-notification alarm into a status-bar notification and a page event.
 * onReceive reads the payload from the "JSON" extra, shows its MESSAGE under the handler's fixed
 * tag and index, and stores the payload in the shared "payload" variable. If push is enabled and a
 * screen is on top, a WNInterfacePush built on that screen's web view fires the payload to the
 * page.
 */
package m.client.library.plugin.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives a local notification's alarm: shows it in the status bar, holds its payload, and hands
 * the payload to the top page at once when push is enabled.
 */
public class MessageArrivedReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Intent intent) {

		String payload = intent.getStringExtra("JSON");
		String message = "";
		try {
			// A payload that is not JSON or has no MESSAGE leaves the text empty, and the
			// notification is still posted.
			message = new JSONObject(payload).getString("MESSAGE");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification needs a channel; creating it again with the same values on
		// later alarms does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNM.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setAutoCancel(true);
		// Reusing one tag and index means a newer alarm replaces the shown notification instead of
		// adding a second one.
		mNM.notify(PushWNHandler.NOTI_TAG, PushWNHandler.NOTI_SINGLE_INDEX, builder.build());

		// The payload is stored before the enabled check, so it is held even while push is off.
		CommonLibUtil.setVariable("payload", payload);
		MainActivity activity = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
		if (PushWNHandler.getInstance().pushRemoteGetEnabled() && activity != null) {
			new WNInterfacePush(activity, activity.getWebView()).fireNotification(payload);
		}
	}
}
