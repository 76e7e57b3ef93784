package com.quarano.smartapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import app.core.AppConfig;
import app.core.DrawableRes;
import app.core.StringRes;
import app.diag.LogLevel;
import app.startup.AppInitializer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quarano.smartapp.ui.MainActivity;

import com.google.android.gms.tasks.Task;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class FcmService extends FirebaseMessagingService {

    /**
     * Sends a blocking GET and ignores the body, so call it off the main thread. Any failure,
     * including a malformed URL, is logged and swallowed.
     */
    public static void reportEvent(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            // getInputStream throws for HTTP error statuses, so 4xx and 5xx responses are logged
            // as failures too.
            conn.getInputStream().close();
            conn.disconnect();
        } catch (Exception e) {
            MyApp.logger.log(LogLevel.ERROR, "FcmService", "Failed to report notification event",
                    "url", url, "error", e.toString());
        }
    }

    /**
     * Runs on the shared pool so callers on the main thread never wait on the network.
     */
    public static void reportEventAsync(String url) {
        MyApp.executor.execute(() -> reportEvent(url));
    }

    public static void logTokenRefresh(String token, String topic, Task<?> task) {
        MyApp.logger.log(LogLevel.INFO, "FcmService", "Refreshed token and subscribed to topic",
                "token", token,
                "topic", topic,
                "success", String.valueOf(task.isSuccessful()));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        // Messages with no data payload are ignored here.
        if (data.isEmpty()) {
            return;
        }
        String jobId = data.get("jobId");
        String icon = data.get("icon");
        String title = data.get("title");
        String body = data.get("body");
        String domain = data.get("domain");
        String deliveredPath = data.get("deliveredPath");
        String displayedPath = data.get("displayedPath");
        String clickedPath = data.get("clickedPath");

        // Reporting happens only when a non-empty domain is sent. Each report URL is domain + path
        // with no separator added, so a missing path gives a URL ending in "null".
        boolean needReport = domain != null && !domain.isEmpty();
        // The icon download is network I/O, so the whole build-and-post runs on the executor.
        MyApp.executor.execute(() -> processMessage(icon, needReport, domain, clickedPath, title, body, displayedPath, deliveredPath, jobId));
    }

    /**
     * The topic has the form N-<dnId>-<majorVersion>. The "-TEST" variant is added only when
     * fcm_test is "TRUE", and its completion is not logged.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        String topic = "N-" + AppConfig.dnId + "-" + AppConfig.majorVersion;
        FirebaseMessaging.getInstance()
                .subscribeToTopic(topic)
                .addOnCompleteListener(task -> logTokenRefresh(token, topic, task));
        if ("TRUE".equals(getString(StringRes.fcm_test))) {
            FirebaseMessaging.getInstance()
                    .subscribeToTopic(topic + "-TEST");
        }
        MyApp.settings.setFcmToken(token);
        MyApp.executor.execute(AppInitializer::updateApkFcmToken);
    }

    public final void showNotification(boolean needReport, String domain, String clickedPath, Bitmap bitmap,
                                  String title, String body, String displayedPath) {
        // Re-creating a channel with the same id keeps the user's existing settings for it.
        NotificationChannel channel = new NotificationChannel(
                "default_channel_id",
                "Notification",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("needReport", needReport);
        intent.putExtra("fromNotification", true);
        intent.putExtra("domain", domain);
        intent.putExtra("clickedPath", clickedPath);
        // This flag pair reuses a running MainActivity, which then gets the extras through
        // onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with UPDATE_CURRENT means all notifications share one PendingIntent
        // carrying the latest extras. Notification id 1 likewise replaces the previous
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default_channel_id")
                .setSmallIcon(DrawableRes.notification)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        // Without the permission nothing is shown and no "displayed" report is sent. The
        // "delivered" report from processMessage still goes out.
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        nmc.notify(1, builder.build());
        if (needReport) {
            reportEventAsync(domain + displayedPath);
        }
    }

    /**
     * Any exception here, including a failed icon download, skips both the notification and the
     * delivered report. A null or empty icon only omits the large icon.
     */
    public final void processMessage(String icon, boolean needReport, String domain, String clickedPath, String title, String body, String displayedPath, String deliveredPath, String jobId) {
        try {
            Bitmap bitmap;
            if (icon != null && !icon.isEmpty()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(icon).openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream input = conn.getInputStream()) {
                    // decodeStream returns null for undecodable data, leaving the notification
                    // without a large icon.
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    conn.disconnect();
                }
            } else {
                bitmap = null;
            }
            // The notification is posted on the main thread; the delivery report goes out right away.
            new Handler(Looper.getMainLooper()).post(() ->
                    showNotification(needReport, domain, clickedPath, bitmap, title, body, displayedPath));
            // This can run before the posted notification, so "delivered" may precede "displayed".
            if (needReport) {
                reportEventAsync(domain + deliveredPath);
            }
        } catch (Exception e) {
            MyApp.logger.log(LogLevel.ERROR, "FcmService", "Failed to process FCM message",
                    "job_id", jobId, "error", e.toString());
        }
    }
}
