package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.quarano.smartapp.MyApp;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings kept in one SharedPreferences file. The init config is stored as one JSON string and
 * read through config; the package info and the notification ask flag live for this run only.
 */
public class AppSettings {
    /**
     * Null until load runs; every prefs getter and setter needs load first.
     */
    public SharedPreferences prefs;
    /**
     * Starts empty, so getters called before init return their defaults.
     */
    public JSONObject config = new JSONObject();
    public String apkTime = "";
    public String sign = "";
    /**
     * Kept in memory only, so every run starts with false.
     */
    public boolean notificationAskInjected;

    public AppSettings load() {
        prefs = MyApp.application.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return this;
    }

    /** Applies the cached init config; a missing or broken one leaves every value at its default. */
    public AppSettings init() {
        try {
            // A missing entry reads as "{}", which is an empty config.
            config = new JSONObject(prefs.getString("init_config", "{}"));
        } catch (JSONException e) {
            // Unparseable stored text is treated like no config and stays stored until the next
            // save.
            config = new JSONObject();
        }
        return this;
    }

    public void saveInitConfig(JSONObject json) {
        // apply writes in the background; config is updated at once for readers in this process.
        prefs.edit().putString("init_config", json.toString()).apply();
        config = json;
    }

    public void loadPackageInfo() throws Exception {
        PackageInfo info = MyApp.application.getPackageManager()
                .getPackageInfo(MyApp.application.getPackageName(), PackageManager.GET_SIGNATURES);
        // lastUpdateTime in milliseconds, written as a decimal string.
        apkTime = String.valueOf(info.lastUpdateTime);
        Signature[] signatures = info.signatures;
        // With no signatures, sign is left empty instead of hashed.
        if (signatures == null || signatures.length == 0) {
            sign = "";
            return;
        }
        StringBuilder hex = new StringBuilder();
        // Only the first signature is hashed; the result is 64 lowercase hex characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
            // %02x keeps leading zeros and treats bytes as unsigned: 0x0a gives "0a" and -1 gives
            // "ff".
            hex.append(String.format("%02x", b));
        }
        sign = hex.toString();
    }

    public String getApkTime() { return apkTime; }

    public String getSign() { return sign; }

    /**
     * The opt getters give "", 0 or false when the key is missing.
     */
    public String getWebUrl() { return config.optString("webUrl"); }

    public long getWebViewShowDelay() { return config.optLong("webViewShowDelay"); }

    public String getExitTip() { return config.optString("exitTip"); }

    public String getGameBackTip() { return config.optString("gameBackTip"); }

    public String getFacebookAppId() { return config.optString("facebookAppId"); }

    public String getFacebookClientToken() { return config.optString("facebookClientToken"); }

    public long getPermissionRequestDelay() { return config.optLong("permissionRequestDelay"); }

    public boolean isNotificationAskEnabled() { return config.optBoolean("notificationAskEnabled"); }

    public boolean isNotificationAskSuppressed() { return config.optBoolean("notificationAskSuppressed"); }

    public long getNotificationAskInterval() { return config.optLong("notificationAskInterval"); }

    /**
     * Reads the in-memory injected flag, not a stored value.
     */
    public boolean isNotificationAskDone() { return notificationAskInjected; }

    public void setNotificationAskInjected(boolean injected) { notificationAskInjected = injected; }

    /**
     * A single apply, so the five values are written together.
     */
    public void setLoginInfos(int dn, String s, int uid, String account, String ep) {
        prefs.edit().putInt("dn", dn).putString("s", s).putInt("uid", uid)
                .putString("account", account).putString("ep", ep).apply();
    }

    public int getDn() { return prefs.getInt("dn", 0); }

    public String getS() { return prefs.getString("s", ""); }

    /**
     * 0 until setLoginInfos stores a uid; Logger and the init request send it as it is.
     */
    public int getUid() { return prefs.getInt("uid", 0); }

    public String getAccount() { return prefs.getString("account", ""); }

    public String getEp() { return prefs.getString("ep", ""); }

    public boolean isLogout() { return prefs.getBoolean("logout", false); }

    public void setLogout(boolean logout) { prefs.edit().putBoolean("logout", logout).apply(); }

    public String getFcmToken() { return prefs.getString("fcm_token", ""); }

    public void setFcmToken(String token) { prefs.edit().putString("fcm_token", token).apply(); }

    public String getFbclid() { return prefs.getString("fbclid", ""); }

    public void setFbclid(String fbclid) { prefs.edit().putString("fbclid", fbclid).apply(); }

    /**
     * Tells an unset status apart from a stored 0, which getNotificationStatus cannot do.
     */
    public boolean hasNotificationStatus() { return prefs.contains("notification_status"); }

    public int getNotificationStatus() { return prefs.getInt("notification_status", 0); }

    public void setNotificationStatus(int status) { prefs.edit().putInt("notification_status", status).apply(); }

    public boolean isNotificationDenied() { return prefs.getBoolean("notification_denied", false); }

    public void setNotificationDenied(boolean denied) { prefs.edit().putBoolean("notification_denied", denied).apply(); }

    public String getNotificationAskMode() { return prefs.getString("notification_ask_mode", ""); }

    public void setNotificationAskMode(String mode) { prefs.edit().putString("notification_ask_mode", mode).apply(); }

    /**
     * 0 when no ask time has been stored.
     */
    public long getLastNotificationAskTime() { return prefs.getLong("last_notification_ask_time", 0L); }

    public void setLastNotificationAskTime(long time) { prefs.edit().putLong("last_notification_ask_time", time).apply(); }
}
