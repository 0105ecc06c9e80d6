// Stand-in for the host framework that loads the plug-in: its log.
package m.client.android.library.core.utils;

import android.util.Log;

public class Logger {

	private static final String TAG = "Logger";

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}
}
