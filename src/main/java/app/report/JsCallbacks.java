/*
 * Turns event calls that carry JSON data into Facebook report calls. initFacebookSdk starts the
 * SDK from stored settings only when both the id and the token are non-empty and the id differs
 * from the last one used. reportEvent converts the JSON to a Bundle, logs diagnostics for two key
 * events, and passes every event on to FacebookReport.logEvent.
 */
package app.report;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.quarano.smartapp.MyApp;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.diag.LogLevel;

public abstract class JsCallbacks {

    public static String lastAppId = "";

    public static void initFacebookSdk() {
        String appId = MyApp.settings.getFacebookAppId();
        String clientToken = MyApp.settings.getFacebookClientToken();

        if (!appId.isEmpty() && !clientToken.isEmpty() && !lastAppId.equals(appId)) {
            FacebookReport.initialize(appId, clientToken);
            // This is set even when initialize catches an error internally, so a failed start is
            // not retried for the same id.
            lastAppId = appId;
        }
    }

    public static Bundle toBundle(JSONObject data) {
        Bundle bundle = new Bundle();

        // A null object yields an empty Bundle, so the event is still reported, just without
        // parameters.
        if (data == null) {
            return bundle;
        }

        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = data.get(key);

                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else {
                    // Nested objects, arrays and JSONObject.NULL fall through to here and are
                    // stored in their string form.
                    bundle.putString(key, value.toString());
                }

            } catch (JSONException e) {
                // Ignore conversion errors for individual keys
            }
        }

        return bundle;
    }

    public static void reportEvent(String event, JSONObject data) {
        Bundle params = toBundle(data);

        if ("firstrecharge".equals(event) || "register".equals(event)) {
            MyApp.logger.log(LogLevel.INFO, "ReportManager", "Reporting event",
                "event_name", event,
                "webview_ch", params.getString("cid", ""),
                "fbsdk_initialized", String.valueOf(FacebookSdk.isInitialized()));
        }

        FacebookReport.logEvent(event, params);
    }
}
