// Stand-in for the host framework that loads the plug-in: process-wide variables and screen flags.
package m.client.android.library.core.utils;

import android.content.Intent;

import java.util.HashMap;

public class CommonLibUtil {

	private static final HashMap<String, String> variables = new HashMap<String, String>();

	public static String getVariable(String key) {
		String value = variables.get(key);
		return value == null ? "" : value;
	}

	public static void setVariable(String key, String value) {
		variables.put(key, value);
	}

	public static int getActionType(String type) {
		return "NO_HISTORY".equals(type) ? Intent.FLAG_ACTIVITY_NO_HISTORY : 0;
	}
}
