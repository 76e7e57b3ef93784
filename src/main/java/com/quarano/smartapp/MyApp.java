package com.quarano.smartapp;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.quarano.smartapp.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.core.AppConfig;
import app.core.StringRes;

import app.startup.AppInitializer;

import prefs.AppSettings;

import app.diag.StartupTimer;
import app.diag.LogLevel;
import app.diag.Logger;

import app.report.JsCallbacks;

/**
 * Process-wide holders. settings and logger stay null until onCreate runs.
 */
public class MyApp extends Application {
    public static AppSettings settings;
    public static Logger logger;
    public static ScheduledExecutorService executor;
    public static Application application;
    /**
     * Held weakly so a destroyed activity can be collected. getMainActivity may return null.
     */
    public static WeakReference<MainActivity> mainActivityRef;

    public static MainActivity getMainActivity() {
        return mainActivityRef != null ? mainActivityRef.get() : null;
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivityRef = new WeakReference<>(activity);
    }

    public static Handler mainHandler;

    static {
        // Created at class load so the pool and handler exist before onCreate. Four threads are
        // shared by reports, icon downloads and startup work.
        executor = Executors.newScheduledThreadPool(4);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StartupTimer.markAppCreate();

        application = this;
        AppConfig.loadConfig(this);
        settings = new AppSettings().load().init();
        // Settings must load before the logger, which reads them. The package-info failure below
        // is logged through this logger.
        logger = new Logger(getString(StringRes.log_url), getPackageName(), settings);
        try {
            settings.loadPackageInfo();
        } catch (Exception e) {
            logger.log(LogLevel.ERROR, "MyApp", "Error getting package info",
                    "error", e.toString());
        }

        JsCallbacks.initFacebookSdk();
        StartupTimer.markConfigLoad();

        // Remote config is requested off the main thread, once local config and settings are
        // ready.
        executor.execute(AppInitializer::requestInitConfig);
    }
}
