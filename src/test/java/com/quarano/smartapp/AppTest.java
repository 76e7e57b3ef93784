package com.quarano.smartapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.quarano.smartapp.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import app.core.AppConfig;
import app.diag.LogLevel;
import app.diag.StartupTimer;
import app.referrer.ReferrerTracker;
import app.report.JsCallbacks;
import app.startup.AppInitializer;
import app.webview.JsBridge;
import app.webview.JsInterface;
import util.Crypto;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as its host starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The init config's webUrl must equal this for the loads below to match.
     */
    static final String WEB_URL = "http://localhost:8910/#/home";
    /**
     * Used for the permission result calls and for grant and deny.
     */
    static final String[] NOTIFICATIONS = {"android.permission.POST_NOTIFICATIONS"};

    Application app;
    ShadowNotificationManager notifications;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        TestServer.stop();
    }

    /** MyApp.onCreate asked the server for the init config; its answer is applied. */
    @Before
    public void awaitInitConfig() throws Exception {
        app = MyApp.application;
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Waits until the start-up init request has filled webUrl and started the Facebook SDK,
        // which every test relies on.
        TestServer.awaitMain(() -> !MyApp.settings.getWebUrl().isEmpty() && FacebookSdk.isInitialized());
    }

    /** Each test is a new run, which starts the Facebook SDK again with its own context. */
    @After
    public void forgetFacebookSdk() {
        JsCallbacks.lastAppId = "";
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launch() {
        // The same intent the launcher would send.
        return launch(MyApp.application.getPackageManager().getLaunchIntentForPackage("com.quarano.smartapp"));
    }

    static boolean logged(String tag, String... parts) {
        // True when some entry for the tag contains every part, in any order.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> java.util.List.of(parts).stream().allMatch(item.msg::contains));
    }

    @Test
    public void startUpReadsResourcesAndAppliesInitConfig() throws Exception {
        // uid is 0 because no login has stored one yet.
        TestServer.awaitRequest("GET /init?package=com.quarano.smartapp&dn=1001&version=1.0&channel=default&uid=0");
        assertEquals(1001, AppConfig.dnId);
        assertEquals(1, AppConfig.majorVersion);
        assertEquals(Color.parseColor("#1E88E5"), AppConfig.mainColor);
        // Read from the init config the server answered.
        assertEquals(1500, MyApp.settings.getWebViewShowDelay());
        assertEquals("100000000000001", FacebookSdk.appId);
        assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime),
                MyApp.settings.getApkTime());
    }

    @Test
    public void mainScreenShowsInitConfigUrlOnFirstRunThenCachedUrl() throws Exception {
        // An empty config turns the launch into a first run with no URL to load.
        MyApp.settings.saveInitConfig(new JSONObject());
        // Reset so this test sees its own WebviewShow log.
        StartupTimer.webViewShowLogged = false;
        MainActivity first = launch();
        WebView webView = first.getWebView();
        assertEquals(AppConfig.mainColor, first.getWindow().getStatusBarColor());
        assertEquals(AppConfig.mainColor, first.getWindow().getNavigationBarColor());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // The WebView stays hidden at alpha 0 until a URL is shown.
        assertEquals(0f, webView.getAlpha(), 0);
        assertTrue(logged("AppEventsLogger", "fb_mobile_content_view"));

        // Runs the init request on the executor, as start-up does, so showWebUrl reaches the main
        // thread through post.
        MyApp.executor.execute(AppInitializer::requestInitConfig);
        TestServer.awaitMain(() -> WEB_URL.equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(1f, webView.getAlpha(), 0);
        // Logged with using_cache false because the URL came from the fresh config.
        assertTrue(logged("MainActivity", "WebviewShow", "\"using_cache\":\"false\""));

        // A new start mark for the second launch.
        StartupTimer.markAppCreate();
        MainActivity next = launch();
        // The stored config's URL is loaded at launch, so showWebUrl would now find a URL and do
        // nothing.
        assertEquals(WEB_URL, shadowOf(next.getWebView()).getLastLoadedUrl());
        // 1500 ms is the config's webViewShowDelay; after it passes, the page loaded from the
        // stored URL is revealed.
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        assertEquals(1f, next.getWebView().getAlpha(), 0);
    }

    @Test
    public void fbclidOfAFacebookInstallReferrerIsStored() throws Exception {
        // The bind intent and component the install referrer client looks for.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(
                new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(playStore);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = bind.getComponent().getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new IGetInstallReferrerService.Stub() {
            // Answers every request with a referrer that carries fbclid=fb-click.
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", "utm_source=facebook&fbclid=fb-click");
                return answer;
            }
        });
        // The start's own request found no Play Store, which marks the referrer as asked.
        TestServer.awaitMain(ReferrerTracker.INSTANCE::isReferrerUpdated);
        app.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().clear().commit();
        // This second init finds the bound service and reads fbclid from its referrer.
        MyApp.executor.execute(AppInitializer::requestInitConfig);
        TestServer.awaitMain(() -> MyApp.settings.getFbclid().equals("fb-click"));
        assertTrue(ReferrerTracker.INSTANCE.isReferrerUpdated());
    }

    @Test
    public void notificationPermissionIsAskedAfterDelayAndItsResultStored() {
        notifications.setNotificationsEnabled(false);
        MainActivity activity = launch();
        // Nothing is asked at launch.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The ask waits for a delay that fits within 2000 ms here.
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granted while notifications stay off system-wide still counts as denied.
        activity.onRequestPermissionsResult(1001, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(MyApp.settings.isNotificationDenied());
        // A denial leaves no status stored.
        assertFalse(MyApp.settings.hasNotificationStatus());
        notifications.setNotificationsEnabled(true);
        activity.onRequestPermissionsResult(1001, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        // With notifications on, a grant stores status 1.
        assertEquals(1, MyApp.settings.getNotificationStatus());
    }

    @Test
    public void loginInfosFromThePageAreSavedAndTheTokenResent() throws Exception {
        MyApp.settings.setFcmToken("token-login");
        MainActivity activity = launch();
        JsInterface page = (JsInterface) shadowOf(activity.getWebView()).getJavascriptInterface("jsInterface");
        // The page encrypts login fields with the apk time as the Crypto key.
        String key = MyApp.settings.getApkTime();
        page.updateLoginInfos(Crypto.encrypt("7", key), Crypto.encrypt("42", key), Crypto.encrypt("session", key),
                Crypto.encrypt("account", key), "undefined");
        assertEquals(7, MyApp.settings.getDn());
        assertEquals(42, MyApp.settings.getUid());
        assertEquals("session", MyApp.settings.getS());
        assertEquals("account", MyApp.settings.getAccount());
        assertEquals("", MyApp.settings.getEp());
        // Storing a new uid resends the stored token together with it.
        TestServer.awaitRequest("POST /token", "\"uid\":42", "\"token\":\"token-login\"");
    }

    @Test
    public void pageEventsReachTheFacebookLogger() throws Exception {
        MainActivity activity = launch();
        MyApp.settings.setFbclid("click1");
        JsBridge bridge = (JsBridge) shadowOf(activity.getWebView()).getJavascriptInterface("jsBridge");
        bridge.postMessage("firstrecharge", "{\"amount\":\"9.99\",\"currency\":\"EUR\"}");
        // XYZ is reported as USD, and amount 5 as 5.0, as the assert below expects.
        bridge.postMessage("recharge", "{\"amount\":5,\"currency\":\"XYZ\"}");
        bridge.postMessage("register", "{\"cid\":\"c1\"}");
        bridge.postMessage("openWindow", "{\"url\":\"https://example.com/offer\"}");
        // fbc carries the stored fbclid after an fb.1. prefix.
        TestServer.awaitMain(() -> logged("AppEventsLogger", "purchase 9.99 EUR", "fbc=fb.1.", ".click1")
                && logged("AppEventsLogger", "Subscribe 5.0", "fb_currency=USD")
                && logged("AppEventsLogger", "fb_mobile_complete_registration"));
        // The register event is also reported, with cid sent as webview_ch.
        assertTrue(logged("ReportManager", "\"event_name\":\"register\"", "\"webview_ch\":\"c1\""));
        TestServer.awaitMain(() -> shadowOf(app).peekNextStartedActivity() != null);
        // openWindow starts an outside activity for the url.
        assertEquals("https://example.com/offer", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void newTokenSubscribesItsTopicAndReachesTheServer() throws Exception {
        FcmService service = Robolectric.setupService(FcmService.class);
        service.onNewToken("token-new");
        // The -TEST topic must not be subscribed here.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("N-1001-1"));
        assertFalse(FirebaseMessaging.getInstance().topics.contains("N-1001-1-TEST"));
        assertEquals("token-new", MyApp.settings.getFcmToken());
        TestServer.awaitRequest("POST /token", "\"token\":\"token-new\"", "\"dn\":1001", "\"package\":\"com.quarano.smartapp\"");
        TestServer.awaitMain(() -> logged("FcmService", "Refreshed token", "\"success\":\"true\""));
    }

    /**
     * Each report path is relative to domain and tagged with the job id, so the requests can be
     * told apart.
     */
    static RemoteMessage push(String job) {
        Map<String, String> data = new HashMap<>();
        data.put("jobId", job);
        data.put("icon", "http://localhost:8910/icon.png");
        data.put("title", "Title " + job);
        data.put("body", "Body");
        data.put("domain", "http://localhost:8910");
        data.put("deliveredPath", "/delivered?job=" + job);
        data.put("displayedPath", "/displayed?job=" + job);
        data.put("clickedPath", "/clicked?job=" + job);
        return new RemoteMessage(data);
    }

    @Test
    public void pushShowsNotificationReportsItAndItsTapReportsOnce() throws Exception {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        Robolectric.setupService(FcmService.class).onMessageReceived(push("p1"));
        // Shown once, then reported as both delivered and displayed.
        TestServer.awaitMain(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Title p1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.getLargeIcon());
        TestServer.awaitRequest("GET /delivered?job=p1");
        TestServer.awaitRequest("GET /displayed?job=p1");

        Intent tap = new Intent(shadowOf(notification.contentIntent).getSavedIntent());
        MainActivity activity = launch(tap);
        TestServer.awaitRequest("GET /clicked?job=p1");
        // The extra is removed after reporting, so the click is reported only once.
        assertFalse(activity.getIntent().hasExtra("fromNotification"));

        Intent secondTap = new Intent(shadowOf(notification.contentIntent).getSavedIntent());
        secondTap.putExtra("clickedPath", "/clicked?job=p1-again");
        // A later tap arrives through onNewIntent and is reported with its own path.
        activity.onNewIntent(secondTap);
        TestServer.awaitRequest("GET /clicked?job=p1-again");
    }

    @Test
    public void pushWithoutPermissionIsOnlyReportedDelivered() throws Exception {
        shadowOf(app).denyPermissions(NOTIFICATIONS);
        Robolectric.setupService(FcmService.class).onMessageReceived(push("p2"));
        TestServer.awaitRequest("GET /delivered?job=p2");
        // Runs pending main-thread work so that a late notification would be counted.
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());
        // Without permission nothing is shown, and displayed is never reported.
        assertFalse(TestServer.requests.stream().anyMatch(line -> line.startsWith("GET /displayed?job=p2")));
    }

    @Test
    public void loggerPostsEachEntryToLogUrl() throws Exception {
        // One key and value pair, sent as its own JSON field; uid is 0 because no login is stored.
        MyApp.logger.log(LogLevel.ERROR, "Test", "remote entry", "key", "value");
        TestServer.awaitRequest("POST /log", "\"level\":\"ERROR\"", "\"tag\":\"Test\"", "\"message\":\"remote entry\"",
                "\"package\":\"com.quarano.smartapp\"", "\"uid\":0", "\"key\":\"value\"");
    }
}
