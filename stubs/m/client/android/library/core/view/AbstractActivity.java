// Stand-in for the host framework that loads the plug-in: the base of its screens.
package m.client.android.library.core.view;

import android.app.Activity;
import android.os.Bundle;

import m.client.android.library.core.managers.ActivityHistoryManager;

public abstract class AbstractActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHistoryManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityHistoryManager.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
