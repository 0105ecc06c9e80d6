// Stand-in for the host framework that loads the plug-in: the base class of every plug-in.
package m.client.android.library.core.control;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface {

	protected AbstractActivity callerObject;
	protected WebView webView;

	public PluginInterface(AbstractActivity callerObject, WebView webView) {
		this.callerObject = callerObject;
		this.webView = webView;
	}

	public abstract void onPluginCreate(Activity activity);

	public abstract void onPluginActivityResult(int requestCode, int resultCode, String data);
}
