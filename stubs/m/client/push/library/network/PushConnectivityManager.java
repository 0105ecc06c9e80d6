// Replacement for the push client library (no registry serves it): whether the device is online.
package m.client.push.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PushConnectivityManager {

	private final Context context;

	public PushConnectivityManager(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
