// Replacement for the push client library (no registry serves it): device helpers.
package m.client.push.library.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PushUtils {

	public static String getPhoneNumber(Context ctx) {
		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String number = manager.getLine1Number();
		return number == null ? "" : number;
	}

	public static boolean higherVersion3dot1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
}
