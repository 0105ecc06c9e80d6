// Stand-in for the host framework that loads the plug-in: a screen showing one web page.
package m.client.android.library.core.view;

import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;

public class MainActivity extends AbstractActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonLibHandler handler = CommonLibHandler.getInstance();
		handler.g_strAppID = getPackageName();
		handler.g_strDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		handler.g_strHTMLDirForWeb = "file:///android_asset/www/";

		webView = new WebView(this);
		setContentView(webView);
		String url = getIntent().getStringExtra("TARGET_URL");
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	public WebView getWebView() {
		return webView;
	}
}
