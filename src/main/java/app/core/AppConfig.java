/*
 * Reads the app's settings from Android resources into static fields, using the ids in StringRes
 * and ColorRes. loadConfig must run before any field is read; until then the ints are 0 and the
 * strings null. Parse failures are swallowed, so a field can keep its earlier value while the
 * fields before it are updated.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;

public abstract class AppConfig {

    public static int dnId;
    public static String version;
    public static String channel;
    public static String coolerColor;
    public static int majorVersion;
    public static int minorVersion;
    public static int clipboardMaxRetry;
    public static int mainColor;

    public static void loadConfig(Context context) {
        version = context.getString(StringRes.version);
        channel = context.getString(StringRes.channel);
        // Stores the packed ARGB int as decimal text, so opaque black becomes "-16777216".
        coolerColor = String.valueOf(context.getColor(ColorRes.cooler));
        try {
            dnId = Integer.parseInt(context.getString(StringRes.dn));
            // A version with no dot throws at split[1], which leaves minorVersion and
            // clipboardMaxRetry unset while dnId and majorVersion are kept.
            String[] split = version.split("\\.");
            majorVersion = Integer.parseInt(split[0]);
            minorVersion = Integer.parseInt(split[1]);
            clipboardMaxRetry = Integer.parseInt(context.getString(StringRes.clipboard_max_retry));
        } catch (Exception ignored) {
        }
        String mainColorString = context.getString(StringRes.main_color);
        try {
            if (mainColorString.startsWith("rgb")) {
                // Stripping every character except digits, commas and dots turns "rgba(0, 0, 0,
                // 0.5)" into "0,0,0,0.5".
                String[] split = mainColorString.replaceAll("[^0-9,.]", "").split(",");
                if (split.length == 3) {
                    mainColor = Color.rgb(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
                } else if (split.length == 4) {
                    // The fourth part is an alpha from 0 to 1, so 0.5 times 255 gives 127.5, which
                    // rounds to 128.
                    mainColor = Color.argb(Math.round(Float.parseFloat(split[3]) * 255), Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
                } else {
                    throw new Exception(mainColorString);
                }
            } else {
                mainColor = Color.parseColor(mainColorString);
            }
        } catch (Exception e) {
            // Any parse error, including a part count other than 3 or 4, falls back to opaque
            // black.
            mainColor = Color.BLACK;
        }
    }
}
