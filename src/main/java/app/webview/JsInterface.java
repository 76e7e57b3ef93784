/*
 * Methods the page script calls on the object registered as jsInterface: storing login values it
 * sends, opening URLs and the app's notification settings, and reading or setting notification
 * state in MyApp.settings. Calls that touch the activity or the stored login data are posted to
 * the UI thread. setNotificationAskMode and getNotificationStatus run on the calling thread and
 * return directly.
 */
package app.webview;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.quarano.smartapp.MyApp;

import app.startup.AppInitializer;

import util.Crypto;
import app.diag.LogLevel;

public class JsInterface {
    public final Activity activity;

    public JsInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void updateLoginInfos(String dn, String uid, String s, String account, String ep) {
        activity.runOnUiThread(() -> JsInterface.saveLoginInfos(dn, uid, s, account, ep));
    }

    @JavascriptInterface
    public void onWindowOpen(String url) {
        activity.runOnUiThread(() -> openWindow(url));
    }

    @JavascriptInterface
    public void openNotificationSettings() {
        activity.runOnUiThread(() -> openAppNotificationSettings());
    }

    @JavascriptInterface
    public void setNotificationAskMode(String status) {
        // Any value other than "apk" or "h5" is ignored, and the stored mode stays as it was.
        if ("apk".equals(status) || "h5".equals(status)) {
            MyApp.settings.setNotificationAskMode(status);
        }
    }

    @JavascriptInterface
    public int getNotificationStatus() {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService("notification");
        if (notificationManager != null) {
            // Enabled always stores 1; disabled overwrites with 0 only when a status was stored
            // before, so a never-set status keeps whatever default getNotificationStatus returns.
            if (notificationManager.areNotificationsEnabled()) {
                MyApp.settings.setNotificationStatus(1);
            } else if (MyApp.settings.hasNotificationStatus()) {
                MyApp.settings.setNotificationStatus(0);
            }
        }
        return MyApp.settings.getNotificationStatus();
    }

    // Values arrive encrypted with the apk time as key; absent ones fall back to 0 or "".
    public static void saveLoginInfos(String dn, String uid, String s, String account, String ep) {
        try {
            // Read before setLoginInfos overwrites it, so the check below can tell whether the
            // user changed.
            int oldUid = MyApp.settings.getUid();
            int dnInt = dn != null && !dn.isEmpty() && !"undefined".equals(dn) ? Integer.parseInt(Crypto.decrypt(dn, MyApp.settings.getApkTime())) : 0;
            String sDecrypt = s != null && !s.isEmpty() && !"undefined".equals(s) ? Crypto.decrypt(s, MyApp.settings.getApkTime()) : "";
            int uidInt = uid != null && !uid.isEmpty() && !"undefined".equals(uid) ? Integer.parseInt(Crypto.decrypt(uid, MyApp.settings.getApkTime())) : 0;
            // Compares against the still-unchanged stored uid; for example, stored uid 42 and
            // incoming 42 sets logout to false.
            if (uidInt == MyApp.settings.getUid()) {
                MyApp.settings.setLogout(false);
            }
            String accountDecrypt = account != null && !account.isEmpty() && !"undefined".equals(account) ? Crypto.decrypt(account, MyApp.settings.getApkTime()) : "";
            String epDecrypt = ep != null && !ep.isEmpty() && !"undefined".equals(ep) ? Crypto.decrypt(ep, MyApp.settings.getApkTime()) : "";
            // All values are decrypted before anything is stored, so a failed decrypt or parseInt
            // leaves every stored value untouched and only logs.
            MyApp.settings.setLoginInfos(dnInt, sDecrypt, uidInt, accountDecrypt, epDecrypt);
            // Uid 0 means absent, so the token update runs on the executor only for a real,
            // different user when an FCM token is already known.
            if (uidInt != 0 && uidInt != oldUid && !MyApp.settings.getFcmToken().isEmpty()) {
                MyApp.executor.execute(AppInitializer::updateApkFcmToken);
            }
        } catch (Exception e) {
            MyApp.logger.log(LogLevel.ERROR, "JsInterface", "Update login infos failed", "data", "dn: " + dn + ", uid: " + uid + ", s: " + s + ", account: " + account + ", ep: " + ep, "error", e.toString());
        }
    }

    public final void openWindow(String url) {
        try {
            // Null, empty or the literal "undefined" make this a no-op.
            if (url != null) {
                if (!url.isEmpty()) {
                    if (!"undefined".equals(url)) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        MyApp.logger.log(LogLevel.INFO, "JsInterface", "Opened window", "url", url);
                    }
                }
            }
        } catch (Exception e) {
            MyApp.logger.log(LogLevel.ERROR, "JsInterface", "Error opening window", "url", url, "error", e.toString());
        }
    }

    public final void openAppNotificationSettings() {
        try {
            Intent intent = new Intent();
            // Opens this app's page in the system notification settings, naming the package
            // through the extra.
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            MyApp.logger.log(LogLevel.INFO, "JsInterface", "Opened notification settings");
        } catch (Exception e) {
            MyApp.logger.log(LogLevel.ERROR, "JsInterface", "Error opening notification settings", "error", e.getMessage());
        }
    }
}
