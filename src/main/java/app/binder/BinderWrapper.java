package app.binder;

import android.os.IBinder;

public class BinderWrapper {
    public final a.a_2 binder;
    public final r.a_2 stub;

    public BinderWrapper(a.a_2 service) {
        binder = service;
        stub = new r.a_2() {};
    }

    public IBinder getBinder() {
        return binder.asBinder();
    }

    /**
     * Equality and hash both use the wrapped IBinder, so two wrappers around the same binder are
     * equal. stub plays no part in either.
     */
    @Override
    public boolean equals(Object paramObject) {
        if (!(paramObject instanceof BinderWrapper))
            return false;
        return ((BinderWrapper) paramObject).getBinder().equals(binder.asBinder());
    }

    @Override
    public int hashCode() {
        return getBinder().hashCode();
    }
}
