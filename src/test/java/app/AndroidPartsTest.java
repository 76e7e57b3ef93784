package app;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ext.SdkExtensions;
import android.support.customtabs.ICustomTabsCallback;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.datatransport.Priority;
import com.quarano.smartapp.MyApp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.binder.BinderWrapper;
import app.compat.BundleCompat;
import app.compat.CancellationSignalHolder;
import app.compat.SdkVersions;
import app.compat.UserManagerCompat;
import app.context.ContextHolder;
import app.core.AppConfig;
import app.core.ColorRes;
import app.core.StringRes;
import app.installreferrer.InstallReferrerService;
import app.priority.PriorityMapping;
import app.referrer.ReferrerTracker;
import app.referrer.UnityInstallSource;
import app.report.FacebookReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The library parts that run on Android classes. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPartsTest {
    final Application app = MyApp.application;

    /** A context whose main_color resource reads as the given text. */
    Context withMainColor(String color) {
        Resources base = app.getResources();
        // A Resources copy that answers main_color with the given text and hands every other id to
        // the app's resources.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == StringRes.main_color ? color : base.getString(id);
            }
        };
        // Only getResources is changed; everything else goes to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void mainColorIsReadInEachFormAndFallsBackToBlack() {
        // Paired by index with colors. In "rgba(10,20,30,0.5)" the alpha 0.5 × 255 = 127.5 rounds
        // to 128, and malformed forms fall back to black.
        String[] forms = {"rgb(1, 2, 3)", "rgba(10,20,30,0.5)", "#FF8800", "rgb(1,2)", "blue-ish"};
        int[] colors = {Color.rgb(1, 2, 3), Color.argb(128, 10, 20, 30), 0xFFFF8800, Color.BLACK, Color.BLACK};
        for (int i = 0; i < forms.length; i++) {
            AppConfig.loadConfig(withMainColor(forms[i]));
            assertEquals(forms[i], colors[i], AppConfig.mainColor);
        }
        // These values come from the app's resources and are not affected by the main_color
        // override.
        assertEquals(1001, AppConfig.dnId);
        assertEquals(0, AppConfig.minorVersion);
        assertEquals(3, AppConfig.clipboardMaxRetry);
        assertEquals(String.valueOf(app.getColor(ColorRes.cooler)), AppConfig.coolerColor);
    }

    @Test
    public void cancellationRunsListenerAndSignalOnce() {
        CancellationSignalHolder holder = new CancellationSignalHolder();
        CancellationSignal signal = CancellationSignalHolder.CancellationSignalImpl.createSignal();
        holder.signal = signal;
        int[] calls = new int[2];
        // calls[0] counts the first listener, and calls[1] counts the one set after cancelling.
        holder.setOnCancelListener(() -> calls[0]++);
        holder.cancel();
        // A second cancel must not run the listener again.
        holder.cancel();
        assertEquals(1, calls[0]);
        assertTrue(signal.isCanceled());
        assertTrue(holder.isCanceled());
        // A listener set after cancel runs at once.
        holder.setOnCancelListener(() -> calls[1]++);
        assertEquals(1, calls[1]);
    }

    @Test
    public void contextListenersHearTheContextNowAndOnEachSet() {
        ContextHolder holder = new ContextHolder();
        List<Context> heard = new ArrayList<>();
        holder.addListener(heard::add);
        // No context is held yet, so adding a listener hears nothing.
        assertTrue(heard.isEmpty());
        holder.setContext(app);
        // Added while a context is held, this listener hears it at once.
        holder.addListener(heard::add);
        // clear keeps the listeners, so both hear the next set.
        holder.clear();
        holder.setContext(app.getBaseContext());
        // Order: the first listener on the first set, the second on add, then both on the second
        // set.
        assertEquals(List.of(app, app, app.getBaseContext(), app.getBaseContext()), heard);
    }

    @Test
    public void prioritiesMapBothWaysAndUnknownOnesThrow() {
        for (Priority priority : new Priority[]{Priority.DEFAULT, Priority.VERY_LOW, Priority.HIGHEST}) {
            // Each priority must survive the round trip through its value.
            assertSame(priority, PriorityMapping.getPriority(PriorityMapping.getValue(priority)));
        }
        assertEquals(2, PriorityMapping.getValue(Priority.HIGHEST));
        assertThrows(IllegalArgumentException.class, () -> PriorityMapping.getPriority(3));
        // null throws IllegalStateException, unlike the IllegalArgumentException for an unknown
        // value.
        assertThrows(IllegalStateException.class, () -> PriorityMapping.getValue(null));
    }

    static InstallReferrerClient client(String referrer) {
        // Always ready and answers with the given referrer; connecting and ending do nothing.
        return new InstallReferrerClient() {
            public boolean isReady() {
                return true;
            }

            public void startConnection(InstallReferrerStateListener listener) {
            }

            public void endConnection() {
            }

            public ReferrerDetails getInstallReferrer() {
                Bundle bundle = new Bundle();
                bundle.putString("install_referrer", referrer);
                return new ReferrerDetails(bundle);
            }
        };
    }

    @Test
    public void referrerIsMarkedAskedOnCodesZeroAndTwoOnly() {
        FacebookReport.initialize("300", "token");
        List<String> received = new ArrayList<>();
        ReferrerTracker.InstallReferrerListener google = new ReferrerTracker.InstallReferrerListener(
                client("utm_source=google-play"), received::add);
        // Code 1 leaves the referrer marked as not asked; codes 0 and 2 mark it as asked.
        google.onInstallReferrerSetupFinished(1);
        assertFalse(ReferrerTracker.INSTANCE.isReferrerUpdated());
        google.onInstallReferrerSetupFinished(0);
        assertTrue(ReferrerTracker.INSTANCE.isReferrerUpdated());
        // None of these calls passes a referrer to the callback.
        assertTrue(received.isEmpty());
        // Clears the Facebook SDK's event preferences before the next listener runs.
        app.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().clear().commit();
        new ReferrerTracker.InstallReferrerListener(client("utm_source=facebook"), received::add)
                .onInstallReferrerSetupFinished(2);
        assertTrue(ReferrerTracker.INSTANCE.isReferrerUpdated());
        assertTrue(received.isEmpty());

        UnityInstallSource.unityReferrer = null;
        assertFalse(UnityInstallSource.isUnityReferrer());
        // Case matters: only "Unity" with a capital U counts.
        UnityInstallSource.unityReferrer = "Unity.campaign";
        assertTrue(UnityInstallSource.isUnityReferrer());
        UnityInstallSource.unityReferrer = "unity.campaign";
        assertFalse(UnityInstallSource.isUnityReferrer());
    }

    @Test
    public void installReferrerProxyAsksOverTheBinder() throws Exception {
        assertNull(InstallReferrerService.Stub.asInterface(null));
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Fails the call unless the proxy wrote this interface token first.
                data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                // Parcel convention: an int flag, 1 before a present Bundle and 0 for null.
                Bundle asked = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                Bundle answer = new Bundle();
                // Echoes the package and the transaction code so the assert can check both; the
                // proxy sends code 1.
                answer.putString("install_referrer", "for " + asked.getString("package_name") + " " + code);
                reply.writeNoException();
                // The same flag convention applies to the answer Bundle.
                reply.writeInt(1);
                answer.writeToParcel(reply, 0);
                return true;
            }
        };
        Bundle asked = new Bundle();
        asked.putString("package_name", "com.quarano.smartapp");
        InstallReferrerService service = InstallReferrerService.Stub.asInterface(remote);
        // The proxy hands back the binder it wraps.
        assertSame(remote, service.asBinder());
        assertEquals("for com.quarano.smartapp 1", service.getInstallReferrer(asked).getString("install_referrer"));
    }

    static ICustomTabsCallback callback(IBinder binder) {
        // Every method of the proxy returns the binder, so asBinder yields it.
        return (ICustomTabsCallback) Proxy.newProxyInstance(ICustomTabsCallback.class.getClassLoader(),
                new Class<?>[]{ICustomTabsCallback.class}, (proxy, method, args) -> binder);
    }

    @Test
    public void binderWrappersAreEqualWhenTheirBindersAre() {
        Binder binder = new Binder();
        BinderWrapper wrapper = new BinderWrapper(callback(binder));
        // Equality and hash follow the binder, not the callback object.
        assertEquals(wrapper, new BinderWrapper(callback(binder)));
        assertEquals(wrapper.hashCode(), new BinderWrapper(callback(binder)).hashCode());
        assertNotEquals(wrapper, new BinderWrapper(callback(new Binder())));
        // A bare binder is not equal to a wrapper around it.
        assertNotEquals(wrapper, binder);
    }

    @Test
    public void compatCallsReachThePlatform() {
        Bundle bundle = new Bundle();
        Binder binder = new Binder();
        BundleCompat.putBinder(bundle, "binder", binder);
        assertSame(binder, BundleCompat.getBinder(bundle, "binder"));
        assertNull(BundleCompat.getBinder(bundle, "missing"));
        assertTrue(UserManagerCompat.isUserUnlocked(app));
        assertTrue(SdkVersions.isAtLeastQ());
        // The stored values must match what the platform reports.
        assertEquals(SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R), SdkVersions.extensionVersion30);
        assertEquals(SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES), SdkVersions.extensionVersionAdServices);
    }
}
