// The example host, not a test: it does the part of the app that loads the plug-in, under
// Robolectric, and runs the calls of a calls file (-Dcalls=, default example/calls.txt) through the
// plug-in as its page's bridge does. See README.md.
package m.client.library.plugin.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs as one JUnit test so that Robolectric provides the Android environment. run() sets up the
 * device and reads the calls file, call() maps each line to a method, and report() prints what
 * changed after each line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	private MainActivity activity;
	/**
	 * Sum of all wait commands in milliseconds, which report adds to the current time to decide
	 * which alarms are due.
	 */
	private long clockShift = 0;
	/**
	 * The last script, toast and counts already printed, so that only changes are printed.
	 */
	private String lastScript = null;
	private Toast lastToast = null;
	private int lastAlarmCount = 0;
	private int lastNotificationCount = 0;
	/**
	 * The messageUIDs from the latest wn2PluginPushLocalNotifications reply, in list order, which
	 * call lines can refer to as $1, $2 and so on.
	 */
	private final ArrayList<String> localIds = new ArrayList<String>();

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
		// An optional -DpushPage value goes to PUSH_PAGE in the push_library preferences before
		// the plug-in starts, so enabling push opens that page.
		String pushPage = System.getProperty("pushPage");
		if (pushPage != null) {
			app.getSharedPreferences("push_library", Context.MODE_PRIVATE).edit().putString("PUSH_PAGE", pushPage).commit();
		}

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WNInterfacePush plugin = new WNInterfacePush(activity, activity.getWebView());
		plugin.onPluginCreate(activity);

		String calls = System.getProperty("calls", "example/calls.txt");
		// Each line holds a command word and an optional rest, split at the first whitespace, and
		// the rest is passed as one string. For example, in wn2PluginPushLocalCancel
		// {"messageUID":"$1"} the text after the name is passed once $1 is replaced.
		for (String line : Files.readAllLines(Paths.get(calls))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\s+", 2);
			String text = parts.length > 1 ? parts[1] : "";
			if (parts[0].equals("wait")) {
				long wait = Long.parseLong(text);
				clockShift += wait;
				ShadowLooper.idleMainLooper(wait, java.util.concurrent.TimeUnit.MILLISECONDS);
			} else if (parts[0].equals("network")) {
				NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
				shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
						.setActiveNetworkInfo(text.equals("off") ? null : info);
			} else {
				// Placeholders are replaced from the highest number down. With twelve ids,
				// replacing $1 first would turn $12 into the first id followed by 2.
				for (int i = localIds.size(); i > 0; i--) {
					text = text.replace("$" + i, localIds.get(i - 1));
				}
				Object reply = call(plugin, parts[0], text);
				System.out.println(parts[0] + " -> " + reply);
				if (parts[0].equals("wn2PluginPushLocalNotifications")) {
					localIds.clear();
					JSONArray list = new JSONObject((String) reply).getJSONArray("notifications");
					for (int i = 0; i < list.length(); i++) {
						localIds.add(list.getJSONObject(i).getString("messageUID"));
					}
				}
			}
			// report runs after every line, including waits and network changes, so alarms that
			// came due during a wait fire here.
			report(app);
		}
	}

	/** The bridge calls the plug-in's method by name; the handler's own calls take the activity first. */
	private Object call(WNInterfacePush plugin, String name, String text) throws Exception {
		for (Method method : WNInterfacePush.class.getMethods()) {
			if (method.getName().equals(name)) {
				// copyOf pads the single text argument with null or drops it to fit the parameter
				// count. If several methods share the name, the first one getMethods lists is
				// used.
				return method.invoke(plugin, Arrays.copyOf(new Object[] {text}, method.getParameterCount()));
			}
		}
		PushWNHandler handler = PushWNHandler.getInstance();
		for (Method method : PushWNHandler.class.getMethods()) {
			if (method.getName().equals(name)) {
				// A two-parameter handler method gets the activity and the text, and a
				// three-parameter one also gets the current PSID.
				Object[] args = {activity, text, handler.getPushPSID(activity)};
				return method.invoke(handler, Arrays.copyOf(args, method.getParameterCount()));
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Runs the main looper, fires the alarms whose time has come and prints what the page and the user see. */
	private void report(Application app) {
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
			// An alarm is due once its trigger time is at or before now plus clockShift. A 60000
			// ms schedule is due at the latest after waits totalling 60000.
			if (alarm.triggerAtTime <= System.currentTimeMillis() + clockShift) {
				alarms.fireAlarm(alarm);
				ShadowLooper.idleMainLooper();
				System.out.println("   alarm fired");
				// Printed after each alarm because only the last loaded script is kept, and a
				// later alarm would overwrite it.
				printNew();
			}
		}
		printNew();
		if (alarms.getScheduledAlarms().size() != lastAlarmCount) {
			lastAlarmCount = alarms.getScheduledAlarms().size();
			System.out.println("   alarms set: " + lastAlarmCount);
		}
		int notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
		if (notifications != lastNotificationCount) {
			lastNotificationCount = notifications;
			System.out.println("   status bar: " + notifications + " notification(s)");
		}
		Intent screen;
		// getNextStartedActivity consumes each started intent, so every opened screen is printed
		// once.
		while ((screen = shadowOf(app).getNextStartedActivity()) != null) {
			String url = screen.getStringExtra("TARGET_URL");
			// Push-page screens carry TARGET_URL and payload extras, and other screens, such as
			// the store page, are shown by their data URI.
			System.out.println("   screen opened: " + (url != null ? url + " payload " + screen.getStringExtra("payload") : screen.getData()));
		}
	}

	private void printNew() {
		String script = shadowOf(activity.getWebView()).getLastLoadedUrl();
		if (script != null && !script.equals(lastScript)) {
			System.out.println("   page <- " + script);
			lastScript = script;
		}
		Toast toast = ShadowToast.getLatestToast();
		// Toasts are compared by identity, so a new toast with the same text is still printed.
		if (toast != null && toast != lastToast) {
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
			lastToast = toast;
		}
	}
}
