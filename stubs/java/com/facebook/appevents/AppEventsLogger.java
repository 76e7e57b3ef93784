/*
 * Stand-in for the Facebook SDK's app events logger (an ad service, not rebuilt here): each event
 * is written with android.util.Log.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Only logs events; the real logger sends them to Facebook.
 */
public class AppEventsLogger {
    public static final String TAG = "AppEventsLogger";

    /** Activates app events for the application. */
    public static void activateApp(Application application) {
        Log.i(TAG, "activated " + application.getPackageName());
    }

    /** A logger for the context. */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** A purchase. */
    public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
        Log.i(TAG, "purchase " + amount + " " + currency + " " + params);
    }

    /** An event with a value. */
    public void logEvent(String name, double value, Bundle params) {
        Log.i(TAG, name + " " + value + " " + params);
    }

    /** An event. */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
