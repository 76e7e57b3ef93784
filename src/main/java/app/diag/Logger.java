package app.diag;

import android.util.Log;

import com.quarano.smartapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

import app.startup.AppInitializer;

import prefs.AppSettings;

/**
 * Writes each entry to android.util.Log and posts it as one JSON object to the log URL. A failed
 * post is written to android.util.Log only.
 */
public class Logger {
    public final String logUrl;
    public final String packageName;
    public final AppSettings settings;

    public Logger(String logUrl, String packageName, AppSettings settings) {
        this.logUrl = logUrl;
        this.packageName = packageName;
        this.settings = settings;
    }

    /**
     * keyValues are pairs: key, value, key, value. A key without a value is dropped.
     */
    public void log(LogLevel level, String tag, String message, String... keyValues) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("level", level.name());
            entry.put("tag", tag);
            entry.put("message", message);
            entry.put("package", packageName);
            entry.put("uid", settings.getUid());
            // Stops before a trailing key, so an odd count drops the last: three values give one
            // pair.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                entry.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // A failed put keeps the fields added so far; the entry is still logged and posted.
            Log.e("Logger", "Could not build log entry", e);
        }
        if (level == LogLevel.ERROR) {
            Log.e(tag, message + " " + entry);
        } else {
            Log.i(tag, message + " " + entry);
        }
        // Turned into a string here, so the background task only needs that string.
        String body = entry.toString();
        // The post runs off the calling thread, and its failures never reach the caller.
        MyApp.executor.execute(() -> {
            try {
                AppInitializer.request(logUrl, body);
            } catch (Exception e) {
                Log.w("Logger", "Log post failed: " + e);
            }
        });
    }
}
