/*
 * Holds a Handler, a Runnable, an interval and a JSON string for one local notification; each
 * getter returns what the constructor or the matching setter last stored, unchecked for null or
 * range.
 */
package m.client.library.plugin.push;

import android.os.Handler;

public class CopyOfLocalNotification {
	
	private long mInterval = 0L;
	private String mJsonData = null;

	public CopyOfLocalNotification(Handler handler, Runnable runnable, long interval, String jsonData) {
		mHandler = handler;
		mRunnable = runnable;
		mInterval = interval;
		mJsonData = jsonData;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public Runnable getRunnable() {
		return mRunnable;
	}

	public void setRunnable(Runnable mRunnable) {
		this.mRunnable = mRunnable;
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

	/**
	 * Declared below the methods, yet set by the constructor like the other fields.
	 */
	private Handler mHandler = null;
	private Runnable mRunnable = null;
}
