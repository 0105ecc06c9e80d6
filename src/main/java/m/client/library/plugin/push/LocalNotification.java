/*
 * Records one scheduled local notification: its Intent, its delay in milliseconds and its JSON
 * payload. PushWNHandler maps these by message key and rebuilds each alarm's PendingIntent from
 * the stored Intent to reschedule or cancel it.
 */
package m.client.library.plugin.push;

import android.content.Intent;

public class LocalNotification {
	
	private long mInterval = 0L;
	private String mJsonData;

	public LocalNotification(Intent intent, long interval, String jsonData) {
		mIntent = intent;
		mInterval = interval;
		mJsonData = jsonData;
	}

	public Intent getIntent() {
		return mIntent;
	}

	public void setIntent(Intent mIntent) {
		this.mIntent = mIntent;
	}

	public long getInterval() {
		return mInterval;
	}

	public void setInterval(long interval) {
		this.mInterval = interval;
	}

	public String getJsonData() {
		return mJsonData;
	}

	public void setJsonData(String mJsonData) {
		this.mJsonData = mJsonData;
	}

	private Intent mIntent = null;
}
