package jp.co.raldetia.clipbox4Gp.util;

import android.net.Uri;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Values from the remote configuration service. KEY_USER_AGENT holds a JSON object that maps a
 * host to the user agent for it, e.g. {"m.youtube.com":"Mozilla/5.0 ..."}; hosts are lower case.
 */
public class RemoteConfig {
	public static final String KEY_USER_AGENT = "user_agent";

	private final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

	// リモートの値を取得して有効にする
	public void setUp() {
		config.fetchAndActivate();
	}

	/**
	 * The user agent configured for the URI's host, or "" when there is none (or the value is not
	 * valid JSON).
	 */
	public String getUserAgent(Uri uri) {
		String host = uri.getHost();
		String json = config.getString(KEY_USER_AGENT);
		if (host == null || json.isEmpty()) {
			return "";
		}
		try {
			return new JSONObject(json).optString(host.toLowerCase(Locale.ROOT), "");
		} catch (JSONException e) {
			return "";
		}
	}
}
