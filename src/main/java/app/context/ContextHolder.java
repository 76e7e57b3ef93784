package app.context;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {

    public volatile Context context;
    public final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * A listener added after a context is set is called at once with it, and again on every later
     * setContext.
     */
    public void addListener(ContextListener listener) {
        if (context != null) {
            listener.onContextAvailable(context);
        }
        listeners.add(listener);
    }

    /**
     * Clearing does not notify listeners.
     */
    public void clear() {
        context = null;
    }

    public void setContext(Context context) {
        this.context = context;
        for (ContextListener listener : listeners) {
            listener.onContextAvailable(context);
        }
    }
}
