// Stand-in for the host framework that loads the plug-in: opens a new screen for a page.
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;

import java.util.Iterator;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.view.MainActivity;

public class Controller {

	private static Controller instance = null;

	public static Controller getInstance() {
		if (instance == null) {
			instance = new Controller();
		}
		return instance;
	}

	public void actionMoveActivity(int screenType, int actionType, Activity caller, String animation, Parameters params) {
		Intent intent = new Intent(caller, MainActivity.class);
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String key = keys.next();
			intent.putExtra(key, params.optString(key));
		}
		intent.setFlags(actionType);
		caller.startActivity(intent);
	}
}
