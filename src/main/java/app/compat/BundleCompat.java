package app.compat;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Passes binder values straight through to Bundle. getBinder returns null when the key has no
 * mapping.
 */
public abstract class BundleCompat {

    public static void putBinder(Bundle bundle, String key, IBinder value) {
        BundleImpl.putBinder(bundle, key, value);
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        return BundleImpl.getBinder(bundle, key);
    }

    public abstract static class BundleImpl {
        public static void putBinder(Bundle bundle, String key, IBinder value) {
            bundle.putBinder(key, value);
        }

        public static IBinder getBinder(Bundle bundle, String key) {
            return bundle.getBinder(key);
        }
    }
}
