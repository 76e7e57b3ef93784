/*
 * Binder interface with one call that sends an optional Bundle and gets an optional Bundle back.
 * asInterface returns the in-process implementation if the binder has one registered under the
 * descriptor, otherwise a Proxy that marshals the call into parcels and sends them across
 * processes.
 */
package app.installreferrer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InstallReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements InstallReferrerService {
        // Uses the local implementation when the binder lives in this process, otherwise a proxy.
        public static InstallReferrerService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The same descriptor string is written as the interface token by the proxy below, so
            // the two must stay identical.
            IInterface iInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (iInterface != null && iInterface instanceof InstallReferrerService) {
                return (InstallReferrerService) iInterface;
            }
            return new Proxy(iBinder);
        }

        public static class Proxy implements InstallReferrerService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                    // Parcel layout is the interface token, then a 1/0 flag telling whether a
                    // Bundle follows, then the Bundle itself; the reply mirrors this after its
                    // exception header.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Transaction code 1 with flags 0 is a blocking two-way call; readException
                    // rethrows a failure reported by the remote side before the result is read.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels go back to the pool even when transact or reading throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
