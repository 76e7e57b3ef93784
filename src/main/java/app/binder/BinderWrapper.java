/*
 * Wraps a custom-tabs callback so that wrappers compare and hash by the callback's underlying
 * IBinder, which makes two wrappers around the same remote binder equal keys; it also holds an
 * empty callback instance.
 */
package app.binder;

import android.os.IBinder;
import android.support.customtabs.ICustomTabsCallback;

import androidx.browser.customtabs.CustomTabsCallback;

public class BinderWrapper {
    public final ICustomTabsCallback binder;
    public final CustomTabsCallback stub;

    public BinderWrapper(ICustomTabsCallback service) {
        binder = service;
        stub = new CustomTabsCallback() {};
    }

    public IBinder getBinder() {
        return binder.asBinder();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BinderWrapper))
            return false;
        return ((BinderWrapper) other).getBinder().equals(binder.asBinder());
    }

    @Override
    public int hashCode() {
        // Hashes the same IBinder that equals compares, so equal wrappers land in the same hash
        // bucket.
        return getBinder().hashCode();
    }
}
