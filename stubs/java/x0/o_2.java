/*
 * Stand-in for the Facebook SDK's app events logger (an ad service, not rebuilt here): each event
 * is written with android.util.Log.
 */
package x0;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class o_2 {
    public static final String TAG = "AppEventsLogger";

    /** Activates app events for the application. */
    public static void a(Application application) {
        Log.i(TAG, "activated " + application.getPackageName());
    }

    /** A logger for the context. */
    public static o_2 f(Context context) {
        return new o_2();
    }

    /** A purchase. */
    public void e(BigDecimal amount, Currency currency, Bundle params) {
        Log.i(TAG, "purchase " + amount + " " + currency + " " + params);
    }

    /** An event with a value. */
    public void c(String name, double value, Bundle params) {
        Log.i(TAG, name + " " + value + " " + params);
    }

    /** An event. */
    public void d(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
