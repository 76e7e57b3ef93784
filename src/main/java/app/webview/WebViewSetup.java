/*
 * Builds the main activity's web view screen and wires it to native code. setupWebView places the
 * web view full screen in a new FrameLayout, configures it, loads the stored web URL, and keeps it
 * transparent until a start-up delay has elapsed. configureWebView enables script and storage and
 * registers JsInterface and JsBridge under the names the injected script calls. It also routes
 * back presses to handleBackKey and installs a client that injects login and notification globals
 * on each page start and finish and sends off-site links to other apps. lastBackPressTime is
 * shared static state for the double-press checks.
 */
package app.webview;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quarano.smartapp.MyApp;
import com.quarano.smartapp.ui.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Objects;

import app.core.ColorRes;
import app.core.StringRes;

import util.Crypto;
import app.diag.LogLevel;
import app.diag.StartupTimer;

public abstract class WebViewSetup {
    /**
     * Time of the last back press that showed a toast, in epoch milliseconds; it is shared by the
     * game-page and exit checks, so a toast from one also arms the other.
     */
    public static long lastBackPressTime = 0L;

    public static void setupWebView(MainActivity activity) {
        FrameLayout rootLayout = new FrameLayout(activity);
        WebView webView = activity.getWebView();
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusableInTouchMode(true);
        // Starts fully transparent; revealWebView or the branch below sets alpha to 1.
        webView.setAlpha(0.0F);
        configureWebView(activity, webView);
        rootLayout.addView(webView);
        activity.setContentView(rootLayout);
        StartupTimer.markContentSet();
        // With no stored web URL nothing loads, and the view stays transparent.
        if (!MyApp.settings.getWebUrl().isEmpty()) {
            webView.loadUrl(MyApp.settings.getWebUrl());
            long elapsed = System.currentTimeMillis() - StartupTimer.getStartTime();
            // Keep the web view hidden until the configured delay has passed since start.
            if (elapsed > MyApp.settings.getWebViewShowDelay()) {
                webView.setAlpha(1.0F);
                StartupTimer.markWebViewShown();
                // Replaces the window background with white once the page is visible.
                activity.getWindow().setBackgroundDrawableResource(ColorRes.white);
            } else {
                // Example: a delay of 800 ms with 300 ms elapsed posts the reveal 500 ms later on
                // the main handler.
                MyApp.mainHandler.postDelayed(() -> WebViewSetup.revealWebView(webView, activity), MyApp.settings.getWebViewShowDelay() - elapsed);
            }
            if (StartupTimer.shouldLogWebViewShow()) {
                MyApp.logger.log(LogLevel.INFO, "MainActivity", "WebviewShow", "using_cache", String.valueOf(true), "duration", String.valueOf(elapsed));
                StartupTimer.markWebViewShowLogged();
            }
            StartupTimer.markUrlLoaded();
        }
        // Focus lets the key listener set in configureWebView receive the back key.
        webView.requestFocus();
    }

    public static void revealWebView(WebView webView, MainActivity activity) {
        webView.setAlpha(1.0F);
        StartupTimer.markWebViewShown();
        activity.getWindow().setBackgroundDrawableResource(ColorRes.white);
    }

    // Back navigates the page history; game pages and leaving the app need a second press within 3 seconds.
    public static boolean handleBackKey(WebView webView, MainActivity activity, View view, int keyCode, KeyEvent event) {
        // Only the down event is handled; the matching up event falls through and returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                if (webView.getUrl() != null && (webView.getUrl().contains("/#/game") || webView.getUrl().contains("/#/pgame"))) {
                    long curTime = System.currentTimeMillis();
                    // Example on a game page: a first press at t=0 shows the tip and consumes the
                    // key; a second press at t=2000 is within 3000 ms, so it falls through to
                    // goBack.
                    if (curTime - WebViewSetup.lastBackPressTime > 3000) {
                        Toast.makeText(activity, MyApp.settings.getGameBackTip(), Toast.LENGTH_SHORT).show();
                        WebViewSetup.lastBackPressTime = curTime;
                        return true;
                    }
                }
                webView.goBack();
                return true;
            }
            // No history left: the first press shows the exit tip, and a second press within 3
            // seconds returns false, so the key is not consumed and goes on to the activity.
            long curTime = System.currentTimeMillis();
            if (curTime - WebViewSetup.lastBackPressTime > 3000) {
                Toast.makeText(activity, MyApp.settings.getExitTip(), Toast.LENGTH_SHORT).show();
                WebViewSetup.lastBackPressTime = curTime;
                return true;
            }
        }
        return false;
    }

    public static void configureWebView(MainActivity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Compatibility mode lets an https page load some http resources instead of blocking all
        // mixed content.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        WebViewClient customWebViewClient = new WebViewClient() {
            // Injects the app globals and bridge functions into the page.
            @Override
            public void onPageFinished(WebView view, String url) {
                final StringBuilder sb = new StringBuilder();
                String appKey = activity.getString(StringRes.app_key);
                // Each value is spliced into script as a literal; the apk time goes in plain, the
                // rest through Crypto.encrypt keyed by the apk time.
                sb.append("window.__pp_apk_apktime='" + MyApp.settings.getApkTime() + "';");
                sb.append("window.__pp_apk_logout=" + (MyApp.settings.isLogout() ? 1 : 0) + ";");
                // When the app_key string resource is empty, the apk time itself is encrypted as
                // the code.
                sb.append("window.__pp_apk_code='" + Crypto.encrypt(appKey.isEmpty() ? MyApp.settings.getApkTime() : appKey, MyApp.settings.getApkTime()) + "';");
                sb.append("window.__pp_apk_sign='" + Crypto.encrypt(MyApp.settings.getSign(), MyApp.settings.getApkTime()) + "';");
                sb.append("window.__pp_apk_getLoginInfos=function(){return {");
                sb.append("dn:'" + Crypto.encrypt(String.valueOf(MyApp.settings.getDn()), MyApp.settings.getApkTime()) + "',");
                sb.append("s:'" + Crypto.encrypt(MyApp.settings.getS(), MyApp.settings.getApkTime()) + "',");
                sb.append("uid:'" + Crypto.encrypt(String.valueOf(MyApp.settings.getUid()), MyApp.settings.getApkTime()) + "',");
                sb.append("account:'" + Crypto.encrypt(MyApp.settings.getAccount(), MyApp.settings.getApkTime()) + "',");
                sb.append("ep:'" + Crypto.encrypt(MyApp.settings.getEp(), MyApp.settings.getApkTime()) + "'");
                sb.append("}};");
                // Each injected function forwards to the matching method of the JsInterface
                // registered as jsInterface in configureWebView.
                sb.append("window.__pp_apk_updateLoginInfos=function(dn, uid, s, account, ep){");
                sb.append("window.jsInterface.updateLoginInfos(dn, uid, s, account, ep);");
                sb.append("};");
                sb.append("window.__pp_apk_open_notification_permission_settings=function(){");
                sb.append("window.jsInterface.openNotificationSettings();");
                sb.append("};");
                // Overrides window.open, so URLs the page opens in a new window go through
                // JsInterface.openWindow to another app.
                sb.append("window.open=function(url){");
                sb.append("window.jsInterface.onWindowOpen(url);");
                sb.append("};");
                // A snapshot at injection time; __pp_apk_get_notification_status reads a fresh
                // value through getNotificationStatus.
                sb.append("window.__pp_apk_notification_status=" + MyApp.settings.getNotificationStatus() + ";");
                sb.append("window.__pp_apk_get_notification_status=function(){");
                sb.append("return window.jsInterface.getNotificationStatus();");
                sb.append("};");
                sb.append("window.__pp_apk_set_notification_ask_mode=function(mode){");
                sb.append("window.jsInterface.setNotificationAskMode(mode);");
                sb.append("};");
                String js = sb.toString();
                // Plain substring test, so any URL containing #/home counts, with or without more
                // path after it.
                boolean isHomePage = url.contains("#/home");
                // On the home page, ask for notification permission when it is off, the ask mode is "apk" and the interval has passed.
                if (!MyApp.settings.isNotificationAskDone() && !MyApp.settings.isNotificationAskSuppressed() && MyApp.settings.isNotificationAskEnabled() && isHomePage) {
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService("notification");
                    boolean notificationsEnabled = notificationManager != null && notificationManager.areNotificationsEnabled();
                    boolean isApkMode = "apk".equals(MyApp.settings.getNotificationAskMode());
                    // Times here are in seconds, while the back-key timing uses milliseconds.
                    long now = System.currentTimeMillis() / 1000L;
                    long lastAsk = MyApp.settings.getLastNotificationAskTime();
                    long cooldownSeconds = MyApp.settings.getNotificationAskInterval();
                    // Example: now 1000, last ask 900 and interval 300 give 100 < 300, so the ask
                    // is in cooldown; an fcm_test resource of "TRUE" disables the cooldown.
                    boolean inCooldown = (now - lastAsk) < cooldownSeconds && !"TRUE".equals(activity.getString(StringRes.fcm_test));
                    if (!notificationsEnabled && isApkMode && !inCooldown) {
                        // Appended after the globals, so if the page lacks this function only this
                        // last call fails; the ask time is recorded here either way, starting the
                        // next cooldown.
                        js = js + "window.__pp_web_open_notification_ask();";
                        MyApp.settings.setNotificationAskInjected(true);
                        MyApp.settings.setLastNotificationAskTime(now);
                        MyApp.logger.log(LogLevel.INFO, "WebView", "Injected notification permission ask JS");
                    }
                }
                // The result callback is null, so any value or error from the script is not seen
                // here.
                view.evaluateJavascript(js, null);
                // Logged only while StartupTimer allows it, then marked so the log is not
                // repeated.
                if (StartupTimer.shouldLogPageFinished()) {
                    long duration = System.currentTimeMillis() - StartupTimer.getStartTime();
                    MyApp.logger.log(LogLevel.INFO, "MainActivity", "PageFinished", "duration", String.valueOf(duration));
                    StartupTimer.markPageFinishedLogged();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String appKey = activity.getString(StringRes.app_key);
                String code = appKey.isEmpty() ? MyApp.settings.getApkTime() : appKey;
                // Sets the same globals as onPageFinished, built in one expression, so they exist
                // as soon as loading starts; a change to one copy needs the same change in the
                // other, and only onPageFinished adds the notification ask call.
                String js = "window.__pp_apk_apktime='" + MyApp.settings.getApkTime() + "';window.__pp_apk_logout=" + (MyApp.settings.isLogout() ? 1 : 0) + ";window.__pp_apk_code='" + Crypto.encrypt(code, MyApp.settings.getApkTime()) + "';window.__pp_apk_sign='" + Crypto.encrypt(MyApp.settings.getSign(), MyApp.settings.getApkTime()) + "';window.__pp_apk_getLoginInfos=function(){return {dn:'" + Crypto.encrypt(String.valueOf(MyApp.settings.getDn()), MyApp.settings.getApkTime()) + "',s:'" + Crypto.encrypt(MyApp.settings.getS(), MyApp.settings.getApkTime()) + "',uid:'" + Crypto.encrypt(String.valueOf(MyApp.settings.getUid()), MyApp.settings.getApkTime()) + "',account:'" + Crypto.encrypt(MyApp.settings.getAccount(), MyApp.settings.getApkTime()) + "',ep:'" + Crypto.encrypt(MyApp.settings.getEp(), MyApp.settings.getApkTime()) + "'}};window.__pp_apk_updateLoginInfos=function(dn, uid, s, account, ep){window.jsInterface.updateLoginInfos(dn, uid, s, account, ep);};window.__pp_apk_open_notification_permission_settings=function(){window.jsInterface.openNotificationSettings();};window.open=function(url){window.jsInterface.onWindowOpen(url);};window.__pp_apk_notification_status=" + MyApp.settings.getNotificationStatus() + ";window.__pp_apk_get_notification_status=function(){return window.jsInterface.getNotificationStatus();};window.__pp_apk_set_notification_ask_mode=function(mode){window.jsInterface.setNotificationAskMode(mode);};";
                view.evaluateJavascript(js, null);
                if (StartupTimer.shouldLogPageStarted()) {
                    long duration = System.currentTimeMillis() - StartupTimer.getStartTime();
                    MyApp.logger.log(LogLevel.INFO, "MainActivity", "PageStarted", "duration", String.valueOf(duration));
                    StartupTimer.markPageStartedLogged();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                MyApp.logger.log(LogLevel.ERROR, "WebView", "ReceivedError", "url", request.getUrl().toString(), "error_code", String.valueOf(error.getErrorCode()), "description", error.getDescription().toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Stays empty when the body cannot be read, for example when the response has no
                // data stream.
                String data = "";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorResponse.getData()));
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line breaks, so the logged body is the lines joined without
                    // separators.
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        sb.append(line);
                    }
                    reader.close();
                    data = sb.toString();
                } catch (Exception ignored) {
                }
                MyApp.logger.log(LogLevel.ERROR, "WebView", "ReceivedHttpError", "url", request.getUrl().toString(), "status_code", String.valueOf(errorResponse.getStatusCode()), "reason_phrase", errorResponse.getReasonPhrase(), "data", data);
            }

            // Non-http(s) links, .apk downloads and pages of other sites than the web URL's are
            // handed to other apps, so no other site gets the login infos or the bridge.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = Uri.parse(request.getUrl().toString());
                String scheme = uri.getScheme();
                external: {
                    // Any scheme other than http or https, including none, breaks out to the
                    // external launch below.
                    if (!"http".equalsIgnoreCase(scheme)) {
                        if (!"https".equalsIgnoreCase(scheme)) {
                            break external;
                        }
                    }
                    if (uri.getPath() != null) {
                        // Example: with the web URL on host A, an A page loads in place (false),
                        // while an A path ending in .apk or any page on host B is opened in
                        // another app; a null path also goes external.
                        if (!uri.getPath().endsWith(".apk") && Objects.equals(uri.getHost(), Uri.parse(MyApp.settings.getWebUrl()).getHost())) {
                            return false;
                        }
                    }
                }
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // If no app can handle the URL, the error is logged and the load is still
                    // consumed.
                    activity.startActivity(intent);
                } catch (Exception e) {
                    MyApp.logger.log(LogLevel.ERROR, "WebView", "Open url failed", "url", request.getUrl().toString(), "error", e.getMessage());
                }
                MyApp.logger.log(LogLevel.INFO, "WebView", "Opened external url", "url", request.getUrl().toString());
                return true;
            }

        };
        webView.setWebViewClient(customWebViewClient);
        webView.setOnKeyListener((view, keyCode, event) -> WebViewSetup.handleBackKey(webView, activity, view, keyCode, event));
        // These names must match the window.jsInterface and jsBridge references used by page
        // script.
        webView.addJavascriptInterface(new JsInterface(activity), "jsInterface");
        webView.addJavascriptInterface(new JsBridge(), "jsBridge");
    }
}
