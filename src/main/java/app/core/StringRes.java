/*
 * String resource ids, read by AppConfig.loadConfig through Context.getString.
 */
package app.core;

/**
 * String resource ids.
 */
public abstract class StringRes {
    public static int api_domains = 2131558427;
    public static int app_key = 2131558428;
    public static int app_name = 2131558429;
    public static int channel = 2131558437;
    public static int clipboard_max_retry = 2131558438;
    public static int dn = 2131558463;
    public static int fcm_test = 2131558465;
    public static int gcm_defaultSenderId = 2131558466;
    public static int google_api_key = 2131558467;
    public static int google_app_id = 2131558468;
    public static int google_crash_reporting_api_key = 2131558469;
    public static int google_storage_bucket = 2131558470;
    public static int log_url = 2131558471;
    /**
     * The text may be "rgb(...)", "rgba(...)" or any form Color.parseColor accepts; anything else
     * yields black.
     */
    public static int main_color = 2131558472;
    public static int project_id = 2131558474;
    /**
     * Must hold at least two dot-separated integers, such as "3.2", for the major and minor
     * version numbers.
     */
    public static int version = 2131558477;
}
