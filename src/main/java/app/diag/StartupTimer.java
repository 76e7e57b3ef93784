package app.diag;

/**
 * Start-up marks in milliseconds. markAppCreate is the start; each shouldLog... stays true until
 * its mark...Logged runs.
 */
public abstract class StartupTimer {
    /**
     * Values are System.currentTimeMillis readings; a mark that never ran stays 0.
     */
    public static long appCreateTime;
    public static long configLoadTime;
    public static long contentSetTime;
    public static long urlLoadedTime;
    public static long webViewShownTime;
    /**
     * The flags are static, so each event is logged once per process unless something resets them.
     */
    public static boolean pageStartedLogged;
    public static boolean pageFinishedLogged;
    public static boolean webViewShowLogged;

    /**
     * Call this first, because durations are measured from it; getStartTime returns 0 before it
     * runs.
     */
    public static void markAppCreate() {
        appCreateTime = System.currentTimeMillis();
    }

    public static long getStartTime() {
        return appCreateTime;
    }

    public static void markConfigLoad() {
        configLoadTime = System.currentTimeMillis();
    }

    public static void markContentSet() {
        contentSetTime = System.currentTimeMillis();
    }

    public static void markUrlLoaded() {
        urlLoadedTime = System.currentTimeMillis();
    }

    public static void markWebViewShown() {
        webViewShownTime = System.currentTimeMillis();
    }

    public static boolean shouldLogPageStarted() {
        return !pageStartedLogged;
    }

    public static void markPageStartedLogged() {
        pageStartedLogged = true;
    }

    public static boolean shouldLogPageFinished() {
        return !pageFinishedLogged;
    }

    public static void markPageFinishedLogged() {
        pageFinishedLogged = true;
    }

    public static boolean shouldLogWebViewShow() {
        return !webViewShowLogged;
    }

    public static void markWebViewShowLogged() {
        webViewShowLogged = true;
    }
}
