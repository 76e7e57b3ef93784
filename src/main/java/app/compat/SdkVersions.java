package app.compat;

import android.os.Build;
import android.os.ext.SdkExtensions;

/**
 * SdkExtensions exists only from API 30, so each lookup is guarded. Older devices read 0 for every
 * extension.
 */
public final class SdkVersions {
    public static final SdkVersions INSTANCE = new SdkVersions();

    /**
     * True on API 29 and later.
     */
    public static final boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Read once at class load and fixed for the life of the process.
     */
    public static final int extensionVersion30;
    public static final int extensionVersion31;
    public static final int extensionVersion33;
    public static final int extensionVersionAdServices;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            extensionVersion30 = SdkExtensionReader.instance.getExtensionVersion(Build.VERSION_CODES.R);
        } else {
            extensionVersion30 = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            extensionVersion31 = SdkExtensionReader.instance.getExtensionVersion(Build.VERSION_CODES.S);
        } else {
            extensionVersion31 = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            extensionVersion33 = SdkExtensionReader.instance.getExtensionVersion(Build.VERSION_CODES.TIRAMISU);
        } else {
            extensionVersion33 = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            extensionVersionAdServices = SdkExtensionReader.instance.getExtensionVersion(SdkExtensions.AD_SERVICES);
        } else {
            extensionVersionAdServices = 0;
        }
    }

    public static final class SdkExtensionReader {
        public static final SdkExtensionReader instance = new SdkExtensionReader();

        public final int getExtensionVersion(int extension) {
            return SdkExtensions.getExtensionVersion(extension);
        }
    }
}
