/*
 * Sends app events to the Facebook app-events logger. initialize sets the app id and client token
 * and starts the SDK. logEvent drops events until the SDK is initialized and a main activity
 * exists, then attaches an fbc value built from a stored fbclid. It sends "firstrecharge" as a
 * purchase, "recharge" as a valued "Subscribe" event, and every other name through mapEventName.
 * Errors in either path are logged and not rethrown.
 */
package app.report;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.quarano.smartapp.MyApp;
import com.quarano.smartapp.ui.MainActivity;

import java.math.BigDecimal;
import java.util.Currency;

import app.diag.LogLevel;

public abstract class FacebookReport {

    /**
     * Created lazily by the first event that finds a main activity, then reused for all later
     * events.
     */
    public static AppEventsLogger logger;

    public static void initialize(String appId, String clientToken) {
        try {
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.setClientToken(clientToken);
            FacebookSdk.sdkInitialize(MyApp.application);
            FacebookSdk.fullyInitialize();

            AppEventsLogger.activateApp(MyApp.application);
            MyApp.logger.log(LogLevel.INFO, "FacebookReport", "Facebook SDK initialized",
                "appId", appId, "sdk_initialized", String.valueOf(FacebookSdk.isInitialized()));
        } catch (Exception e) {
            MyApp.logger.log(LogLevel.ERROR, "FacebookReport", "Error initializing Facebook SDK",
                "error", e.toString());
        }
    }

    public static void logEvent(String eventName, Bundle params) {
        try {
            if (!FacebookSdk.isInitialized()) {
                return;
            }

            if (logger == null) {
                MainActivity activity = MyApp.getMainActivity();
                if (activity == null) {
                    return;
                }
                logger = AppEventsLogger.newLogger(activity);
            }

            String fbclid = MyApp.settings.getFbclid();
            if (!fbclid.isEmpty()) {
                // For example, fbclid "abc" at time 1234 gives "fb.1.1234.abc"; an empty stored
                // fbclid adds no fbc key.
                String fbc = "fb.1." + System.currentTimeMillis() + "." + fbclid;
                params.putString("fbc", fbc);
            }

            if ("firstrecharge".equals(eventName)) {
                BigDecimal rawAmount = BigDecimal.ZERO;
                Currency currency = Currency.getInstance("USD");

                if (params.containsKey("amount")) {
                    // String.valueOf lets numeric and string amounts both parse, so 9.99 and
                    // "9.99" both become 9.99. A non-numeric value throws NumberFormatException,
                    // which the outer catch logs, and the event is not sent.
                    String amountStr = String.valueOf(params.get("amount"));
                    rawAmount = new BigDecimal(amountStr);
                }

                if (params.containsKey("currency")) {
                    String curr = params.getString("currency");
                    // An unknown or null currency code keeps USD, because the lookup exception is
                    // swallowed.
                    try {
                        currency = Currency.getInstance(curr);
                    } catch (Exception ignored) {
                    }
                }

                logger.logPurchase(rawAmount, currency, params);
            } else if ("recharge".equals(eventName)) {
                BigDecimal rawAmount = BigDecimal.ZERO;
                Currency currency = Currency.getInstance("USD");

                if (params.containsKey("amount")) {
                    String amountStr = String.valueOf(params.get("amount"));
                    rawAmount = new BigDecimal(amountStr);
                }

                if (params.containsKey("currency")) {
                    String curr = params.getString("currency");
                    try {
                        currency = Currency.getInstance(curr);
                    } catch (Exception ignored) {
                    }

                    // Unlike firstrecharge, this branch copies the resolved code into fb_currency,
                    // but only when the params named a currency. The amount is then sent as a
                    // double.
                    params.putString("fb_currency", currency.getCurrencyCode());
                }

                logger.logEvent("Subscribe", rawAmount.doubleValue(), params);
            } else {
                String mappedEventName = mapEventName(eventName);
                logger.logEvent(mappedEventName, params);
            }
        } catch (Exception e) {
            MyApp.logger.log(LogLevel.ERROR, "FacebookReport", "Error logging event",
                "event", eventName, "error", e.toString());
        }
    }

    public static String mapEventName(String eventName) {
        // Null maps to "unknown", and names without a case pass through unchanged; for example
        // "share" stays "share".
        if (eventName == null) {
            return "unknown";
        }

        switch (eventName) {
            case "register": return "fb_mobile_complete_registration";
            case "login": return "SubmitApplication";
            case "logout": return "fb_mobile_tutorial_completion";
            case "enterGame": return "StartTrial";
            case "viewContent": return "fb_mobile_content_view";
            case "rechargeClick": return "fb_mobile_add_to_cart";
            case "registerClick": return "fb_mobile_add_to_wishlist";
            default: return eventName;
        }
    }
}
