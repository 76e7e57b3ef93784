/*
 * Requests the install referrer once per install and passes it to a callback only when it contains
 * "fb" or "facebook". fetchReferrer checks a boolean in shared preferences and, if it is unset,
 * opens an InstallReferrerClient connection. Its listener reads the referrer, sets that flag on OK
 * or FEATURE_NOT_SUPPORTED, and then ends the connection. The flag is the only state kept between
 * calls, so once it is set, later fetches do nothing.
 */
package app.referrer;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.FacebookSdk;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

import kotlin.text.StringsKt;

public final class ReferrerTracker {

    public static final ReferrerTracker INSTANCE = new ReferrerTracker();

    public interface ReferrerCallback {
        void onReferrerReceived(String referrer);
    }

    public static void fetchReferrer(ReferrerCallback callback) {
        if (!INSTANCE.isReferrerUpdated()) {
            INSTANCE.requestReferrer(callback);
        }
    }

    public void requestReferrer(ReferrerCallback callback) {
        Context context = FacebookSdk.getApplicationContext();

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        InstallReferrerStateListener listener = new InstallReferrerListener(referrerClient, callback);
        try {
            // An exception from startConnection is swallowed without calling back, and the flag
            // stays unset, so the next fetch tries again.
            referrerClient.startConnection(listener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Holds the client so the setup callback can read the referrer from, and close, the same
     * connection it was started on.
     */
    public static final class InstallReferrerListener implements InstallReferrerStateListener {
        public final InstallReferrerClient client;
        public final ReferrerCallback callback;

        public InstallReferrerListener(InstallReferrerClient client, ReferrerCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            // Returns at once when the crash shield has marked this listener as crashing, so no
            // referrer is read, no flag is set and the connection is not ended here.
            if (CrashShieldHandler.isObjectCrashing(this)) {
                return;
            }
            try {
                // Only OK and FEATURE_NOT_SUPPORTED set the flag. Any other code leaves it unset,
                // so a later fetch repeats the request.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        ReferrerDetails referrerDetails;
                        try {
                            referrerDetails = client.getInstallReferrer();
                        } catch (RemoteException e) {
                            // Leaves the switch before the flag is set, so the connection is still
                            // ended and the referrer is requested again next time.
                            break;
                        }

                        String referrerUrl = referrerDetails.getInstallReferrer();
                        if (referrerUrl != null) {
                            // The match is a case-sensitive substring search (ignoreCase is
                            // false), so a referrer containing only "FB" does not pass. A null
                            // referrer, or one with neither word, still sets the flag below
                            // without a callback.
                            if (StringsKt.contains(referrerUrl, "fb", false)
                                    || StringsKt.contains(referrerUrl, "facebook", false)) {
                                callback.onReferrerReceived(referrerUrl);
                            }
                        }
                        markUpdatedStatic(INSTANCE);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        markUpdatedStatic(INSTANCE);
                        break;
                }

                try {
                    // Failures while ending the connection are ignored, so they never reach the
                    // crash-shield handler.
                    client.endConnection();
                } catch (Exception ignored) {
                }
            } catch (Throwable t) {
                // Any other throwable goes to the crash shield instead of propagating out of the
                // listener callback.
                CrashShieldHandler.handleThrowable(t, this);
            }
        }

        /**
         * Disconnects are ignored: no reconnect is attempted and the flag is left as it is.
         */
        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
    }

    public boolean isReferrerUpdated() {
        Context context = FacebookSdk.getApplicationContext();
        // Defaults to false when the key has never been written, which is the state before the
        // first successful request.
        return context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
                .getBoolean("is_referrer_updated", false);
    }

    /**
     * Only ever writes true; nothing in this class clears the flag.
     */
    public void saveReferrerUpdated() {
        Context context = FacebookSdk.getApplicationContext();
        context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_referrer_updated", true)
                .apply();
    }

    public static void markUpdatedStatic(ReferrerTracker tracker) {
        tracker.saveReferrerUpdated();
    }
}
