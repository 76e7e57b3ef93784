/*
 * Stand-in for the Facebook SDK's entry point (an ad service, not rebuilt here): keeps the app id,
 * client token and context, and whether the SDK was started.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static volatile String appId;
    public static volatile String clientToken;
    public static volatile Context context;
    public static volatile boolean started;

    /** Sets the app id. */
    public static void setApplicationId(String id) {
        appId = id;
    }

    /** Sets the client token. */
    public static void setClientToken(String token) {
        clientToken = token;
    }

    /** Starts the SDK with a context. */
    public static void sdkInitialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** Completes the start. */
    public static void fullyInitialize() {
        started = true;
    }

    /** Whether the SDK was started. */
    public static boolean isInitialized() {
        return started;
    }

    /** The application context. */
    public static Context getApplicationContext() {
        return context;
    }
}
