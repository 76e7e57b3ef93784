package app.compat;

import android.os.CancellationSignal;

/**
 * Cancellation happens at most once. The listener and platform signal each run a single time, even
 * with concurrent cancel and listener changes.
 */
public final class CancellationSignalHolder {

    /**
     * Must hold an android.os.CancellationSignal or null, because cancel casts it.
     */
    public Object signal;
    public boolean cancelled;
    public boolean inProgress;
    public OnCancelListener listener;

    public void cancel() {
        OnCancelListener localListener;
        Object localSignal;
        synchronized (this) {
            // Only the first call does any work; later calls return at once, even while callbacks
            // are still running.
            if (cancelled) {
                return;
            }
            cancelled = true;
            inProgress = true;
            localListener = listener;
            localSignal = signal;
        }
        // Callbacks run outside the lock; waiting callers are released afterwards.
        try {
            if (localListener != null) {
                localListener.onCancel();
            }
            if (localSignal != null) {
                CancellationSignalImpl.cancelSignal(localSignal);
            }
        } finally {
            synchronized (this) {
                inProgress = false;
                notifyAll();
            }
        }
    }

    public boolean isCanceled() {
        synchronized (this) {
            return cancelled;
        }
    }

    public void setOnCancelListener(OnCancelListener listener) {
        synchronized (this) {
            // wait releases the lock, so a running cancel can finish before the listener is
            // swapped.
            waitForCancelComplete();

            if (this.listener == listener) {
                return;
            }

            this.listener = listener;
            // A listener set after cancellation runs immediately, outside the lock.
            if (!cancelled || listener == null) {
                return;
            }
        }
        listener.onCancel();
    }

    public final void waitForCancelComplete() {
        // The loop handles spurious wakeups. Interrupts are swallowed and waiting continues.
        while (inProgress) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public abstract static class CancellationSignalImpl {
        public static void cancelSignal(Object signal) {
            ((CancellationSignal) signal).cancel();
        }

        public static CancellationSignal createSignal() {
            return new CancellationSignal();
        }
    }
}
