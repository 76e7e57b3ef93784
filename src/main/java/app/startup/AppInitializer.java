package app.startup;

import android.net.Uri;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.quarano.smartapp.MyApp;
import com.quarano.smartapp.ui.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.core.AppConfig;
import app.core.StringRes;
import app.diag.LogLevel;
import app.diag.StartupTimer;
import app.referrer.ReferrerTracker;
import app.report.JsCallbacks;
import app.webview.WebViewSetup;

/**
 * Talks to the app's server: the init config at start-up and the FCM token. Each call tries the
 * api_domains in order until one answers 200.
 */
public abstract class AppInitializer {

    /**
     * Sends a GET, or a POST of body as JSON when body is not null, and returns the answer. Any
     * status other than 200 throws.
     */
    public static String request(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 10 s each for connect and read, so a dead domain gives way to the next one in bounded
        // time.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // A null body leaves the default GET with no output.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any other status, including other 2xx codes, throws so requestApi moves on to the
            // next domain.
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine drops line breaks, so a multi-line answer is joined without them.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } finally {
            // Runs on success and on every throw.
            conn.disconnect();
        }
    }

    /**
     * Returns the first answer of base + path over api_domains, or throws the last failure.
     */
    public static String requestApi(String path, String body) throws IOException {
        // Each failing base replaces this, so the error thrown is the last domain's.
        IOException failure = new IOException("No api domain");
        for (String base : MyApp.application.getString(StringRes.api_domains).split(",")) {
            try {
                // Bases are comma-separated and trimmed: "a, b" tries "a" then "b". Only an
                // IOException moves on to the next base.
                return request(base.trim() + path, body);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    public static void requestInitConfig() {
        JSONObject config;
        try {
            // Package, version and channel are URL-encoded; dn and uid are numbers and are added
            // as they are.
            String query = "/init?package=" + URLEncoder.encode(MyApp.application.getPackageName(), "UTF-8")
                    + "&dn=" + AppConfig.dnId
                    + "&version=" + URLEncoder.encode(AppConfig.version, "UTF-8")
                    + "&channel=" + URLEncoder.encode(AppConfig.channel, "UTF-8")
                    + "&uid=" + MyApp.settings.getUid();
            config = new JSONObject(requestApi(query, null));
        } catch (Exception e) {
            // Any failure, including an answer that is not JSON, leaves the stored config
            // untouched and skips every later step.
            MyApp.logger.log(LogLevel.ERROR, "AppInitializer", "Init config request failed", "error", e.toString());
            return;
        }
        // Stored first, so the steps below read the new values.
        MyApp.settings.saveInitConfig(config);
        JsCallbacks.initFacebookSdk();
        // The referrer is fetched only when the SDK came up.
        if (FacebookSdk.isInitialized()) {
            ReferrerTracker.fetchReferrer(referrer -> {
                // The referrer is a bare query string, and the leading "?" lets Uri parse it:
                // "utm_source=facebook&fbclid=fb-click" gives "fb-click".
                String fbclid = Uri.parse("?" + referrer).getQueryParameter("fbclid");
                if (fbclid != null) {
                    MyApp.settings.setFbclid(fbclid);
                }
            });
        }
        // WebView calls belong on the main thread, and this method may run on a background
        // executor.
        MyApp.mainHandler.post(AppInitializer::showWebUrl);
    }

    /**
     * On a first run the main activity's WebView has loaded nothing; it gets the URL of the config
     * just fetched.
     */
    public static void showWebUrl() {
        MainActivity activity = MyApp.getMainActivity();
        String webUrl = MyApp.settings.getWebUrl();
        // An empty webUrl means no config has supplied one yet.
        if (activity == null || webUrl.isEmpty()) {
            return;
        }
        WebView webView = activity.getWebView();
        // A WebView that already shows a URL, for example one loaded from the stored config, is
        // left alone.
        if (webView == null || webView.getUrl() != null) {
            return;
        }
        webView.loadUrl(webUrl);
        StartupTimer.markUrlLoaded();
        WebViewSetup.revealWebView(webView, activity);
        if (StartupTimer.shouldLogWebViewShow()) {
            // Measured from markAppCreate; using_cache is false because the URL came from the
            // fresh answer.
            long elapsed = System.currentTimeMillis() - StartupTimer.getStartTime();
            MyApp.logger.log(LogLevel.INFO, "MainActivity", "WebviewShow", "using_cache", String.valueOf(false), "duration", String.valueOf(elapsed));
            StartupTimer.markWebViewShowLogged();
        }
    }

    /**
     * Sends the stored FCM token with the package, dn and uid; does nothing while no token is
     * stored.
     */
    public static void updateApkFcmToken() {
        String token = MyApp.settings.getFcmToken();
        // Empty is the stored default when there is no token.
        if (token.isEmpty()) {
            return;
        }
        try {
            JSONObject body = new JSONObject()
                    .put("package", MyApp.application.getPackageName())
                    .put("dn", AppConfig.dnId)
                    .put("uid", MyApp.settings.getUid())
                    .put("token", token);
            requestApi("/token", body.toString());
        } catch (Exception e) {
            // A failure is only logged; nothing retries here.
            MyApp.logger.log(LogLevel.ERROR, "AppInitializer", "FCM token update failed", "error", e.toString());
        }
    }
}
