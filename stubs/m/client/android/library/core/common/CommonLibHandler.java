// Stand-in for the host framework that loads the plug-in: the app-wide values it keeps.
package m.client.android.library.core.common;

public class CommonLibHandler {

	private static CommonLibHandler instance = null;

	public String g_strAppID = "";
	public String g_strDeviceID = "";
	public String g_strHTMLDirForWeb = "";

	public static CommonLibHandler getInstance() {
		if (instance == null) {
			instance = new CommonLibHandler();
		}
		return instance;
	}
}
