/*
 * Receives named events from page script through postMessage and moves them off the calling thread
 * onto the app executor. There the JSON payload is parsed, a URL is opened for openWindow events,
 * and each parsed event is passed to JsCallbacks.reportEvent.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.quarano.smartapp.MyApp;

import org.json.JSONObject;

import app.report.JsCallbacks;

import app.diag.LogLevel;

public class JsBridge {
    @JavascriptInterface
    public void postMessage(String name, String data) {
        // Argument order flips here: dispatchEvent takes data first, then name.
        MyApp.executor.execute(() -> JsBridge.dispatchEvent(data, name));
    }

    // Missing or non-JSON payloads are reported as an empty object.
    public static void dispatchEvent(String data, String name) {
        try {
            if (data == null || data.equals("undefined") || data.equals("null")) {
                JsCallbacks.reportEvent(name, new JSONObject());
                return;
            }
            // That literal is what a JS object becomes when turned into a string, so there is no
            // JSON to parse.
            if (data.equals("[object Object]")) {
                JsCallbacks.reportEvent(name, new JSONObject());
                return;
            }
            JSONObject jsonData = new JSONObject(data);
            if ("openWindow".equals(name)) {
                String url = jsonData.optString("url");
                if (!url.isEmpty()) {
                    Context context = MyApp.application;
                    if (context != null) {
                        try {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A failed launch, such as no app handling the URL, is swallowed so
                            // the event is still reported below.
                            context.startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            JsCallbacks.reportEvent(name, jsonData);
        } catch (Exception e) {
            MyApp.logger.log(LogLevel.ERROR, "JsBridge", "Error reporting event", "event", name, "data", data, "error", e.toString());
        }
    }
}
