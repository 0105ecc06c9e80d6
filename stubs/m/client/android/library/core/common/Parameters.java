// Stand-in for the host framework that loads the plug-in: the parameters handed to a new screen.
package m.client.android.library.core.common;

import org.json.JSONException;
import org.json.JSONObject;

public class Parameters extends JSONObject {

	public void putParam(String key, String value) {
		try {
			put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
