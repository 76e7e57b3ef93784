package com.quarano.smartapp.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.quarano.smartapp.FcmService;
import com.quarano.smartapp.MyApp;

import app.core.AppConfig;
import app.core.StringRes;

import app.diag.LogLevel;

import app.report.JsCallbacks;

import app.webview.WebViewSetup;

public class MainActivity extends Activity {
    public WebView webView;

    public WebView getWebView() { return webView; }

    /**
     * Sends the click report for a notification tap. Removing fromNotification afterwards stops a
     * re-handled copy of this intent from reporting again.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;
        boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        boolean needReport = intent.getBooleanExtra("needReport", false);
        if (fromNotification && needReport) {
            String domain = intent.getStringExtra("domain");
            String clickedPath = intent.getStringExtra("clickedPath");
            if (domain != null && clickedPath != null) {
                FcmService.reportEventAsync(domain + clickedPath);
            }
            intent.removeExtra("fromNotification");
        }
    }

    public final void requestNotificationPermission() {
        // 1001 must match the request code checked in onRequestPermissionsResult.
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);

        MyApp.setMainActivity(this);
        getWindow().setStatusBarColor(AppConfig.mainColor);
        getWindow().setNavigationBarColor(AppConfig.mainColor);

        // Checks when no status is stored yet, and on every launch when fcm_test is "TRUE".
        boolean checkNotificationStatus = !MyApp.settings.hasNotificationStatus() || "TRUE".equals(getString(StringRes.fcm_test));
        if (checkNotificationStatus) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.areNotificationsEnabled()) {
                MyApp.settings.setNotificationStatus(1);
            } else if (!MyApp.settings.isNotificationDenied()) {
                // The runtime notification permission exists only from API 33. Below that,
                // disabled notifications are recorded as denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The handler keeps a reference to this activity until the delayed request
                    // fires or onDestroy removes it.
                    MyApp.mainHandler.postDelayed(this::requestNotificationPermission, this, MyApp.settings.getPermissionRequestDelay());
                } else {
                    MyApp.settings.setNotificationDenied(true);
                }
            }
        }
        WebViewSetup.setupWebView(this);

        // A restored activity has already handled its launch intent, so skipping it here avoids a
        // duplicate click report.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }

        JsCallbacks.reportEvent("viewContent", null);
    }

    @Override
    public void onDestroy() {
        MyApp.mainHandler.removeCallbacksAndMessages(this);
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the notification's intent, not the original
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1001) {
            boolean granted = false;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.areNotificationsEnabled()) {
                granted = true;
            }
            // && binds tighter than ||. The result counts as denied if the first grant failed, or
            // whenever notifications are disabled system-wide. An empty result array falls through
            // to the enabled check.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED || !granted) {
                MyApp.logger.log(LogLevel.INFO, "MainActivity", "Notification permission denied by user");
                MyApp.settings.setNotificationDenied(true);
            } else {
                MyApp.settings.setNotificationStatus(1);
            }
        }
    }
}
