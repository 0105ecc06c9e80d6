/*
 * Checks the push plug-in under Robolectric. setUp builds a MainActivity, wraps its web view in a
 * WNInterfacePush and creates the plug-in, and each test calls the plug-in's wn2Plugin methods
 * with JSON text. Results reported through a callback are read from the last javascript: URL
 * loaded into the web view. Alarms, notifications, toasts and started screens are read from
 * Robolectric's shadows, and stored values are read back through the plug-in's getters.
 * resetPluginState clears the handler's schedules, the enabled flag and the payload variable after
 * each test.
 */
package m.client.library.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WNInterfacePushTest {

	/**
	 * A valid local schedule request, in which wait is the delay in milliseconds as text. Tests
	 * derive bad requests from it by dropping badge or by replacing the wait with text that is not
	 * a number.
	 */
	private static final String SCHEDULE = "{\"message\":\"Hi\",\"ext\":\"\",\"wait\":\"60000\",\"badge\":\"1\",\"icon\":\"\"}";

	private Application app;
	private MainActivity activity;
	private WNInterfacePush plugin;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID, which wn2PluginGetUpnsUUID returns unchanged.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The permission and this line number supply the device phone number that registerUser
		// stores as PHONE_NUMBER.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		plugin = new WNInterfacePush(activity, activity.getWebView());
		plugin.onPluginCreate(activity);
	}

	@After
	public void resetPluginState() {
		// The handler singleton and the static payload variable may outlast a test, so each test
		// ends with no local schedules, push disabled and no held payload.
		PushWNHandler.getInstance().pushLocalScheduleCancelAll(app);
		PushWNHandler.getInstance().pushRemoteSetEnabled("N");
		CommonLibUtil.setVariable("payload", "");
	}

	private String lastScript() {
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}

	/**
	 * Asserts that the last script calls the named callback, then parses its argument. From
	 * javascript:cb({"status":"SUCCESS"}) it takes the text between the first '(' and the final
	 * character, the closing ')'.
	 */
	private JSONObject callbackResult(String callback) throws Exception {
		String script = lastScript();
		assertTrue(script, script.startsWith("javascript:" + callback + "("));
		return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private int statusBarCount() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/**
	 * Fires every scheduled alarm whatever its trigger time, iterating over a copy of the list. It
	 * then idles the looper so that the receiver's work has run before the assertions.
	 */
	private void fireAll() {
		for (ScheduledAlarm alarm : new ArrayList<ScheduledAlarm>(alarms().getScheduledAlarms())) {
			alarms().fireAlarm(alarm);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Lists the local schedules through the plug-in and returns their messageUIDs in reply order.
	 */
	private List<String> localIds() throws Exception {
		JSONArray list = new JSONObject(plugin.wn2PluginPushLocalNotifications("{}")).getJSONArray("notifications");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			ids.add(list.getJSONObject(i).getString("messageUID"));
		}
		return ids;
	}

	/**
	 * Writes PUSH_PAGE to the same preferences file and key that PushManager's config reads.
	 */
	private void setPushPage(String page) {
		app.getSharedPreferences("push_library", Context.MODE_PRIVATE).edit().putString("PUSH_PAGE", page).commit();
	}

	@Test
	public void startLogsTheBanner() {
		// The first entry logged under the Logger tag, written while setUp creates the plug-in,
		// holds the banner with a tab after "name".
		assertTrue(ShadowLog.getLogsForTag("Logger").get(0).msg.contains("name	[ Plug-In Push ]"));
	}

	@Test
	public void registerServiceReportsPsid() throws Exception {
		// The call answers PROCESSING at once, and the outcome reaches the page as a cb(...)
		// script. The PSID in that script must match the one the getter returns.
		assertEquals("{\"status\":\"PROCESSING\"}", plugin.wn2PluginPushRemoteRegisterService("{\"callback\":\"cb\"}"));
		JSONObject result = callbackResult("cb");
		assertEquals("SUCCESS", result.getString("status"));
		assertTrue(result.getString("psid").length() > 0);
		assertEquals(result.getString("psid"), plugin.wn2PluginUpnsPSID());
	}

	@Test
	public void unregisterServiceDropsPsidAndUserInfo() throws Exception {
		plugin.wn2PluginPushRemoteRegisterService("{\"callback\":\"cb\"}");
		plugin.wn2PluginSetPushInfo("{\"cuid\":\"u1\",\"cname\":\"Kim\",\"phonenumber\":\"010\"}");
		// Unregistering clears the PSID and also the stored user info, which then reads back as an
		// empty object.
		assertEquals("{\"status\":\"PROCESSING\"}", plugin.wn2PluginPushRemoteUnregisterService("{\"callback\":\"gone\"}"));
		assertEquals("SUCCESS", callbackResult("gone").getString("status"));
		assertEquals("", plugin.wn2PluginUpnsPSID());
		assertEquals("{}", plugin.wn2PluginPushInfo());
	}

	@Test
	public void registerUserKeepsCuidAndDevicePhoneNumber() throws Exception {
		plugin.wn2PluginPushRemoteRegisterUser("{\"cuid\":\"u1\",\"name\":\"Kim\",\"callback\":\"cb\"}");
		assertEquals("u1", callbackResult("cb").getString("cuid"));
		assertEquals("u1", plugin.wn2PluginGetUpnsCUID());
		// The request sent no phone number, yet PHONE_NUMBER holds the line number set in setUp,
		// read from the device.
		assertEquals("+15550100", new JSONObject(plugin.wn2PluginPushInfo()).getString("PHONE_NUMBER"));
	}

	@Test
	public void readNotificationReportsTheMessage() throws Exception {
		// The notification is a JSON object encoded as a string inside the request, and the
		// callback returns it parsed, as an object under message.
		plugin.wn2PluginPushRemoteReadNotification("{\"cuid\":\"u1\",\"notification\":\"{\\\"MESSAGE\\\":\\\"Hi\\\"}\",\"callback\":\"cb\"}");
		assertEquals("Hi", callbackResult("cb").getJSONObject("message").getString("MESSAGE"));
	}

	@Test
	public void storedUserInfoIsSetReadAndRemoved() throws Exception {
		plugin.wn2PluginSetPushInfo("{\"cuid\":\"u1\",\"cname\":\"Kim\",\"phonenumber\":\"010\"}");
		JSONObject info = new JSONObject(plugin.wn2PluginPushInfo());
		assertEquals("u1", info.getString("CLIENT_UID"));
		assertEquals("Kim", info.getString("CLIENT_NAME"));
		assertEquals("010", info.getString("PHONE_NUMBER"));
		plugin.wn2PluginRemovePushInfo();
		assertEquals("{}", plugin.wn2PluginPushInfo());
	}

	@Test
	public void notificationCentreKeepsAndClearsTheLastMessage() throws Exception {
		String empty = "{\"status\":\"FAIL\",\"error\":\"notification is empty.\"}";
		assertEquals("NO", plugin.wn2PluginPushNotificationCenterHasNotification());
		assertEquals(empty, plugin.wn2PluginPushNotificationCenterLastOne("{\"status\":\"\"}"));
		// An empty object counts as no notification, so LastOne still answers the FAIL text after
		// {} is set.
		plugin.wn2PluginSetPushNotification("{}");
		assertEquals(empty, plugin.wn2PluginPushNotificationCenterLastOne("{\"status\":\"\"}"));

		plugin.wn2PluginSetPushNotification("{\"MESSAGE\":\"Hi\"}");
		assertEquals("YES", plugin.wn2PluginPushNotificationCenterHasNotification());
		JSONObject last = new JSONObject(plugin.wn2PluginPushNotificationCenterLastOne("{\"status\":\"\"}"));
		assertEquals("SUCCESS", last.getString("status"));
		assertEquals("{\"MESSAGE\":\"Hi\"}", last.getString("notification"));
		plugin.wn2PluginPushNotificationCenterClear();
		assertEquals("NO", plugin.wn2PluginPushNotificationCenterHasNotification());
	}

	@Test
	public void identifiersComeFromTheAppAndDevice() {
		// The app ID is the package name and the UUID is the ANDROID_ID; MainActivity's onCreate
		// copies both into CommonLibHandler.
		assertEquals("m.client.library.plugin", plugin.wn2PluginGetUpnsAppID());
		assertEquals("a1b2c3d4e5f60789", plugin.wn2PluginGetUpnsUUID());
	}

	@Test
	public void pushAgentIsCheckedAndInstalledFromTheStore() {
		// The agent is found by package lookup, and install only opens the store page. The test
		// therefore installs a package named by that page's id parameter before it expects YES.
		assertEquals("NO", plugin.wn2PluginPushAgentIsInstalled());
		plugin.wn2PluginPushAgentInstall();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertTrue(store.getDataString().startsWith("market://details?id="));
		PackageInfo agent = new PackageInfo();
		agent.packageName = store.getData().getQueryParameter("id");
		shadowOf(app.getPackageManager()).installPackage(agent);
		assertEquals("YES", plugin.wn2PluginPushAgentIsInstalled());
	}

	@Test
	public void sendWithEmptyCuidGoesToStoredUserWithTwentyFourHourDate() throws Exception {
		// A send with an empty cuid goes to this stored user, as the cuid in the callback shows.
		plugin.wn2PluginSetPushInfo("{\"cuid\":\"u2\",\"cname\":\"Lee\",\"phonenumber\":\"010\"}");
		TimeZone zone = TimeZone.getDefault();
		// (38 - utcHour) % 24 gives the offset that makes the local hour 14. For utcHour 3 it
		// gives GMT+11, and for utcHour 20 it gives GMT+18, since 20 + 18 = 38 is 14 on the next
		// day.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// A zone where it is now afternoon, where a 12-hour clock would show another hour.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (38 - utcHour) % 24));
		// The send date is formed during this call, so the zone only needs to hold around it.
		// Restoring it in finally keeps other tests on the original zone even if the call fails.
		try {
			assertEquals("{\"status\":\"PROCESSING\"}", plugin.wn2PluginPushRemoteSendNotification(
					"{\"cuid\":\"\",\"serviceCode\":\"S1\",\"message\":\"Hi\",\"ext\":\"\",\"callback\":\"cb\"}"));
		} finally {
			TimeZone.setDefault(zone);
		}
		JSONObject result = callbackResult("cb");
		assertEquals("u2", result.getString("cuid"));
		assertEquals("Hi", result.getString("message"));
		// Hour 15 allows for the UTC hour turning between the offset and the send, while a 12-hour
		// format would show 02 or 03 instead.
		assertTrue(result.getString("sendDate"), result.getString("sendDate").matches("\\d{4}/\\d\\d/\\d\\d 1[45]:\\d\\d:\\d\\d"));
	}

	@Test
	public void enablingDeliversTheHeldPayloadToThePage() throws Exception {
		// Push starts disabled, which GetEnabled reports as FAIL.
		assertEquals("{\"status\":\"FAIL\"}", plugin.wn2PluginPushRemoteGetEnabled());
		CommonLibUtil.setVariable("payload", "{\"MESSAGE\":\"Hi\"}");
		// Setting N neither loads a script nor clears the held payload.
		plugin.wn2PluginPushRemoteSetEnabled("{\"enabled\":\"N\"}");
		assertNull(lastScript());
		assertEquals("{\"MESSAGE\":\"Hi\"}", CommonLibUtil.getVariable("payload"));

		assertEquals("{\"status\":\"SUCCESS\"}", plugin.wn2PluginPushRemoteSetEnabled("{\"enabled\":\"Y\"}"));
		assertEquals("{\"status\":\"SUCCESS\"}", plugin.wn2PluginPushRemoteGetEnabled());
		// Enabling hands the held payload to onReceiveNotification as an escaped string, with
		// status START and push-type UPNS, the PUSH_TYPE default in PushManager's config. It then
		// empties the payload variable.
		assertEquals("javascript:onReceiveNotification({\"payload\":\"{\\\"MESSAGE\\\":\\\"Hi\\\"}\",\"push-type\":\"UPNS\",\"status\":\"START\"})", lastScript());
		assertEquals("", CommonLibUtil.getVariable("payload"));
	}

	@Test
	public void enablingOpensThePushPage() {
		String[][] pages = {{"push.html", "file:///android_asset/www/push.html"}, {"https://host.test/p.html", "https://host.test/p.html"}};
		for (String[] page : pages) {
			setPushPage(page[0]);
			CommonLibUtil.setVariable("payload", "{\"MESSAGE\":\"Hi\"}");
			plugin.wn2PluginPushRemoteSetEnabled("{\"enabled\":\"Y\"}");
			Intent screen = shadowOf(app).getNextStartedActivity();
			assertEquals(page[1], screen.getStringExtra("TARGET_URL"));
			assertEquals("{\"MESSAGE\":\"Hi\"}", screen.getStringExtra("payload"));
			// The screen for the push page opens with NO_HISTORY as its only flag, so it is not
			// kept on the back stack once left.
			assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, screen.getFlags());
		}
	}

	@Test
	public void missingKeysAnswerFail() throws Exception {
		// A missing name makes registerUser answer FAIL, and a missing badge makes schedule answer
		// FAIL without setting an alarm.
		assertEquals("FAIL", new JSONObject(plugin.wn2PluginPushRemoteRegisterUser("{\"cuid\":\"u1\",\"callback\":\"cb\"}")).getString("status"));
		assertTrue(plugin.wn2PluginPushLocalSchedule(SCHEDULE.replace("\"badge\":\"1\",", "")).startsWith("{\"status\":\"FAIL\""));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void noNetworkShowsToastAndRegistersNothing() {
		// A null active network reads as not connected. Both register calls then show the toast,
		// store no PSID or CUID and load no script.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		plugin.wn2PluginPushRemoteRegisterService("{\"callback\":\"cb\"}");
		plugin.wn2PluginPushRemoteRegisterUser("{\"cuid\":\"u1\",\"name\":\"Kim\",\"callback\":\"cb\"}");
		assertEquals("Network Error: Not connected.", ShadowToast.getTextOfLatestToast());
		assertEquals("", plugin.wn2PluginUpnsPSID());
		assertEquals("", plugin.wn2PluginGetUpnsCUID());
		assertNull(lastScript());
	}

	@Test
	public void handlerConfirmsReceiptAndSurvivesMalformedMessages() {
		// pushInit comes first, then receipt confirmations with valid and malformed JSON. None of
		// them may throw, and a malformed notification sent to ReadNotification produces no
		// callback script.
		PushWNHandler.getInstance().pushInit(activity);
		PushWNHandler.getInstance().sendMessageReceiveConfirm(activity, "{\"MESSAGE\":\"Hi\"}", "");
		PushWNHandler.getInstance().sendMessageReceiveConfirm(activity, "not json", "");
		plugin.wn2PluginPushRemoteReadNotification("{\"cuid\":\"u1\",\"notification\":\"not json\",\"callback\":\"cb\"}");
		assertNull(lastScript());
	}

	@Test
	public void localSchedulesGetTheirOwnAlarms() throws Exception {
		// Each schedule sets its own alarm and listing entry. Cancelling by messageUID removes
		// only that entry, ALL removes every schedule, and CancelAll does the same.
		plugin.wn2PluginPushLocalSchedule(SCHEDULE);
		plugin.wn2PluginPushLocalSchedule(SCHEDULE.replace("Hi", "Bye"));
		assertEquals(2, alarms().getScheduledAlarms().size());
		List<String> ids = localIds();
		assertEquals(2, ids.size());

		assertEquals("{\"status\":\"SUCCESS\"}", plugin.wn2PluginPushLocalCancel("{\"messageUID\":\"" + ids.get(0) + "\"}"));
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(ids.subList(1, 2), localIds());

		plugin.wn2PluginPushLocalSchedule(SCHEDULE);
		plugin.wn2PluginPushLocalCancel("{\"messageUID\":\"ALL\"}");
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(localIds().isEmpty());

		plugin.wn2PluginPushLocalSchedule(SCHEDULE);
		assertEquals("{\"status\":\"SUCCESS\"}", plugin.wn2PluginPushLocalCancelAll());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void localBadWaitAndUnknownIdAnswerFail() throws Exception {
		// A wait that is not a number and an unknown messageUID both answer FAIL, and no schedule
		// is added.
		assertTrue(plugin.wn2PluginPushLocalSchedule(SCHEDULE.replace("60000", "soon")).startsWith("{\"status\":\"FAIL\""));
		assertTrue(plugin.wn2PluginPushLocalPresent("{\"messageUID\":\"L_unknown\"}").startsWith("{\"status\":\"FAIL\""));
		assertTrue(plugin.wn2PluginPushLocalCancel("{\"messageUID\":\"L_unknown\"}").startsWith("{\"status\":\"FAIL\""));
		assertTrue(localIds().isEmpty());
	}

	@Test
	public void presentFiresNowShowsAndHoldsThePayloadWhilePushIsOff() throws Exception {
		plugin.wn2PluginPushLocalSchedule(SCHEDULE);
		String id = localIds().get(0);
		// Present keeps the schedule listed and moves its alarm to now or earlier, so firing it
		// shows the notification at once.
		assertEquals("{\"status\":\"SUCCESS\"}", plugin.wn2PluginPushLocalPresent("{\"messageUID\":\"" + id + "\"}"));
		assertEquals(Collections.singletonList(id), localIds());
		ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis());
		fireAll();

		// With push off, the receiver posts the notification with MESSAGE as its text and holds
		// the payload, which carries the schedule's messageUID, but it loads no script.
		assertEquals(1, statusBarCount());
		String shown = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(PushWNHandler.NOTI_TAG, PushWNHandler.NOTI_SINGLE_INDEX)).getContentText().toString();
		assertEquals("Hi", shown);
		assertEquals(id, new JSONObject(CommonLibUtil.getVariable("payload")).getString("messageUID"));
		assertNull(lastScript());

		// The handler's clear removes the notification from the status bar.
		PushWNHandler.getInstance().clear(activity);
		assertEquals(0, statusBarCount());
	}

	@Test
	public void firedAlarmReachesThePageWhilePushIsOn() throws Exception {
		// Push is enabled before scheduling, so firing the alarm sends the payload straight to
		// onReceiveNotification and leaves the payload variable empty.
		plugin.wn2PluginPushRemoteSetEnabled("{\"enabled\":\"Y\"}");
		plugin.wn2PluginPushLocalSchedule(SCHEDULE);
		fireAll();
		assertEquals(1, statusBarCount());
		JSONObject delivered = new JSONObject(callbackResult("onReceiveNotification").getString("payload"));
		assertEquals("Hi", delivered.getString("MESSAGE"));
		assertEquals("", CommonLibUtil.getVariable("payload"));
	}
}
