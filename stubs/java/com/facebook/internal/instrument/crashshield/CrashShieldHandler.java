/*
 * Stand-in for the Facebook SDK's crash shield (an ad service, not rebuilt here): an object that
 * threw once is marked and skipped from then on.
 */
package com.facebook.internal.instrument.crashshield;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class CrashShieldHandler {
    public static final Set<Object> crashed = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Whether the object crashed before. */
    public static boolean isObjectCrashing(Object o) {
        return crashed.contains(o);
    }

    /** Marks the object as crashed. */
    public static void handleThrowable(Throwable t, Object o) {
        Log.e("CrashShield", "crashed: " + o, t);
        crashed.add(o);
    }
}
