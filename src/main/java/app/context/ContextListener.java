package app.context;

import android.content.Context;

/**
 * Told of a context when one becomes available.
 */
public interface ContextListener {
    /**
     * Called on add if a context is already held, then on each later set.
     */
    void onContextAvailable(Context context);
}
