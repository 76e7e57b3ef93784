/*
 * Exposes a volatile, publicly writable referrer string and reports whether it starts with
 * "Unity." using a case-sensitive match, treating null as no match.
 */
package app.referrer;

import kotlin.text.StringsKt;

public final class UnityInstallSource {
    public static volatile String unityReferrer;
    public static final UnityInstallSource INSTANCE = new UnityInstallSource();

    public static String getUnityReferrer() {
        return unityReferrer;
    }

    public static boolean isUnityReferrer() {
        String referrer = unityReferrer;
        return referrer != null && StringsKt.startsWith(referrer, "Unity.", false);
    }
}
