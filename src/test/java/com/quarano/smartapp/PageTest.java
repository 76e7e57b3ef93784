package com.quarano.smartapp;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarano.smartapp.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.diag.StartupTimer;
import app.report.FacebookReport;
import app.report.JsCallbacks;
import app.webview.JsBridge;
import app.webview.JsInterface;
import app.webview.WebViewSetup;
import util.Crypto;

import static com.quarano.smartapp.AppTest.launch;
import static com.quarano.smartapp.AppTest.logged;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's side of the app: what the WebView is given and what it calls, with no server. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    MainActivity activity;
    WebView webView;
    ShadowWebView shadowWebView;
    WebViewClient client;

    @Before
    public void openMainScreen() throws Exception {
        // The show delay is in milliseconds, as the 60 seconds idled in the show-delay test show;
        // the ask interval is 3600 seconds.
        MyApp.settings.saveInitConfig(new JSONObject().put("webUrl", "https://site.test/#/home")
                .put("webViewShowDelay", 60000).put("exitTip", "Exit?").put("gameBackTip", "Leave game?")
                .put("facebookAppId", "200").put("facebookClientToken", "token")
                .put("notificationAskEnabled", true).put("notificationAskInterval", 3600));
        JsCallbacks.initFacebookSdk();
        StartupTimer.markAppCreate();
        activity = launch();
        webView = activity.getWebView();
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    /**
     * Every method of this proxy returns the parsed Uri, so it only serves callers that read
     * getUrl.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(PageTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Finds name:'…' in the injected script and decrypts it under the apk time.
     */
    static String global(String js, String name) {
        Matcher matcher = Pattern.compile(name + ":'([^']*)'").matcher(js);
        assertTrue(matcher.find());
        return Crypto.decrypt(matcher.group(1), MyApp.settings.getApkTime());
    }

    @Test
    public void cachedUrlIsShownAfterTheShowDelay() {
        // The cached URL loads at once but stays hidden, alpha 0, until the show delay passes.
        assertEquals("https://site.test/#/home", shadowWebView.getLastLoadedUrl());
        assertEquals(0f, webView.getAlpha(), 0);
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertEquals(1f, webView.getAlpha(), 0);
    }

    @Test
    public void pageGlobalsCarryEncryptedLoginInfos() {
        MyApp.settings.setLoginInfos(7, "session", 42, "account", "ep");
        // Start and finish both inject the globals; only the apk time is plain, the rest are
        // encrypted under it.
        client.onPageStarted(webView, "https://site.test/", null);
        String started = shadowWebView.getLastEvaluatedJavascript();
        client.onPageFinished(webView, "https://site.test/");
        String finished = shadowWebView.getLastEvaluatedJavascript();
        for (String js : new String[]{started, finished}) {
            assertTrue(js.contains("window.__pp_apk_apktime='" + MyApp.settings.getApkTime() + "';"));
            assertEquals("7", global(js, "dn"));
            assertEquals("42", global(js, "uid"));
            assertEquals("session", global(js, "s"));
            assertEquals("account", global(js, "account"));
            // The apk code is the apk time encrypted under itself.
            assertEquals(MyApp.settings.getApkTime(), Crypto.decrypt(
                    js.replaceAll("(?s).*__pp_apk_code='([^']*)'.*", "$1"), MyApp.settings.getApkTime()));
        }
    }

    boolean asksForNotifications(String url) {
        client.onPageFinished(webView, url);
        // The ask call, when injected, is the last statement of the script.
        return shadowWebView.getLastEvaluatedJavascript().endsWith("window.__pp_web_open_notification_ask();");
    }

    @Test
    public void notificationAskIsInjectedOnHomeOnlyWhenItsConditionsHold() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Asking needs system notifications off, mode apk, the home route, no ask yet this run,
        // the interval passed and no suppression.
        shadowOf(manager).setNotificationsEnabled(false);
        MyApp.settings.setNotificationAskMode("h5");
        assertFalse(asksForNotifications("https://site.test/#/home"));
        MyApp.settings.setNotificationAskMode("apk");
        assertFalse(asksForNotifications("https://site.test/#/game"));
        assertTrue(asksForNotifications("https://site.test/#/home"));
        assertTrue(MyApp.settings.getLastNotificationAskTime() > 0);
        // Once a run, and then not within the interval.
        assertFalse(asksForNotifications("https://site.test/#/home"));
        MyApp.settings.setNotificationAskInjected(false);
        // Clearing the per-run flag is not enough while the last ask is within the interval.
        assertFalse(asksForNotifications("https://site.test/#/home"));
        // One second past the 3600-second interval, so only the enabled notifications block the
        // ask.
        MyApp.settings.setLastNotificationAskTime(System.currentTimeMillis() / 1000 - 3601);
        shadowOf(manager).setNotificationsEnabled(true);
        assertFalse(asksForNotifications("https://site.test/#/home"));
        shadowOf(manager).setNotificationsEnabled(false);
        MyApp.settings.saveInitConfig(MyApp.settings.config.put("notificationAskSuppressed", true));
        assertFalse(asksForNotifications("https://site.test/#/home"));
    }

    @Test
    public void pageCallsOpenWindowsAndSettingsAndKeepNotificationState() {
        JsInterface page = (JsInterface) shadowWebView.getJavascriptInterface("jsInterface");
        page.onWindowOpen("undefined");
        assertNull(shadowOf(activity).getNextStartedActivity());
        page.onWindowOpen("https://site.test/promo");
        assertEquals("https://site.test/promo", shadowOf(activity).getNextStartedActivity().getDataString());
        page.openNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.quarano.smartapp", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        page.setNotificationAskMode("apk");
        // An unknown mode is ignored and apk is kept.
        page.setNotificationAskMode("other");
        assertEquals("apk", MyApp.settings.getNotificationAskMode());

        MyApp.settings.setNotificationStatus(0);
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The status follows the system setting, not the stored 0.
        assertEquals(0, page.getNotificationStatus());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertEquals(1, page.getNotificationStatus());
    }

    @Test
    public void loginInfosUnderAnotherKeyAreLoggedAndNotSaved() {
        JsInterface page = (JsInterface) shadowWebView.getJavascriptInterface("jsInterface");
        // Values encrypted under a key other than the apk time fail to decrypt, so nothing is
        // saved.
        page.updateLoginInfos(Crypto.encrypt("7", "other"), Crypto.encrypt("42", "other"), "", "", "");
        assertEquals(0, MyApp.settings.getUid());
        assertTrue(logged("JsInterface", "Update login infos failed"));
    }

    @Test
    public void otherSchemesApkDownloadsAndOtherSitesGoToOtherApps() {
        // False leaves the load to the WebView, for the same site only; other hosts, .apk files
        // and other schemes start another app.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://site.test/page")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.test/page")));
        assertEquals("https://other.test/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://site.test/app.apk")));
        assertEquals("https://site.test/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tg://resolve?domain=x")));
        assertEquals("tg", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    boolean back() {
        return WebViewSetup.handleBackKey(webView, activity, webView, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackAndAsksTwiceOnGamesAndToExit() {
        // The last press time is static; resetting it keeps earlier tests from counting as a
        // recent press.
        WebViewSetup.lastBackPressTime = 0;
        assertFalse(WebViewSetup.handleBackKey(webView, activity, webView, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // With no history the first press shows the exit tip; a second within 3 seconds returns
        // false, leaving the key to the activity.
        assertTrue(back());
        assertEquals("Exit?", ShadowToast.getTextOfLatestToast());
        assertFalse(back());
        // 3001 ms back is outside the 3-second window, so the tip shows again.
        WebViewSetup.lastBackPressTime = System.currentTimeMillis() - 3001;
        assertTrue(back());

        shadowWebView.setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, shadowWebView.getGoBackInvocations());
        // On a game route the first press only shows the game tip; a second goes back.
        webView.loadUrl("https://site.test/#/game/1");
        WebViewSetup.lastBackPressTime = System.currentTimeMillis() - 3001;
        assertTrue(back());
        assertEquals("Leave game?", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(back());
        assertEquals(2, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void loadAndHttpErrorsAreLogged() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "host lookup";
            }
        };
        client.onReceivedError(webView, request("https://site.test/a"), error);
        assertTrue(logged("WebView", "ReceivedError", "\"error_code\":\"-2\"", "host lookup"));
        client.onReceivedHttpError(webView, request("https://site.test/b"), new WebResourceResponse("text/plain",
                "UTF-8", 503, "Unavailable", null, new ByteArrayInputStream("try later".getBytes())));
        assertTrue(logged("WebView", "ReceivedHttpError", "\"status_code\":\"503\"", "\"data\":\"try later\""));
    }

    @Test
    public void eventNamesAmountsAndCurrenciesFollowTheirRules() throws Exception {
        // No amount gives 0, an unknown currency falls back to USD and a non-numeric amount is
        // logged as an error.
        JsCallbacks.reportEvent("firstrecharge", null);
        assertTrue(logged("AppEventsLogger", "purchase 0 USD"));
        JsCallbacks.reportEvent("firstrecharge", new JSONObject("{\"amount\":3,\"currency\":\"???\"}"));
        assertTrue(logged("AppEventsLogger", "purchase 3 USD"));
        JsCallbacks.reportEvent("firstrecharge", new JSONObject("{\"amount\":\"lots\"}"));
        assertTrue(logged("FacebookReport", "Error logging event", "firstrecharge"));
        JsCallbacks.reportEvent("recharge", new JSONObject("{\"amount\":2.5}"));
        assertTrue(logged("AppEventsLogger", "Subscribe 2.5 Bundle[{amount=2.5}]"));
        // rechargeClick maps to the add-to-cart event; an unmapped name passes through unchanged.
        JsCallbacks.reportEvent("rechargeClick", null);
        JsCallbacks.reportEvent("custom", null);
        assertTrue(logged("AppEventsLogger", "fb_mobile_add_to_cart"));
        assertTrue(logged("AppEventsLogger", "custom Bundle"));
        assertEquals("unknown", FacebookReport.mapEventName(null));
        assertEquals("StartTrial", FacebookReport.mapEventName("enterGame"));
    }

    @Test
    public void pageDataKeepsItsTypesAndBadPayloadsAreHandled() throws Exception {
        // Types are kept: a number past int range stays a Long and a nested object becomes its
        // JSON text.
        Bundle bundle = JsCallbacks.toBundle(new JSONObject(
                "{\"s\":\"x\",\"i\":5,\"d\":5.5,\"l\":12345678901,\"b\":true,\"o\":{\"k\":1}}"));
        assertEquals("x", bundle.get("s"));
        assertEquals(5, bundle.get("i"));
        assertEquals(5.5, bundle.get("d"));
        assertEquals(12345678901L, bundle.get("l"));
        assertEquals(true, bundle.get("b"));
        assertEquals("{\"k\":1}", bundle.get("o"));

        // The string undefined is read as no data; broken JSON is logged, not thrown.
        JsBridge.dispatchEvent("undefined", "login");
        assertTrue(logged("AppEventsLogger", "SubmitApplication Bundle[{}]"));
        JsBridge.dispatchEvent("{broken", "logout");
        assertTrue(logged("JsBridge", "Error reporting event", "logout"));
    }
}
