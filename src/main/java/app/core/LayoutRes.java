package app.core;

/**
 * Layout resource ids.
 */
public abstract class LayoutRes {
    /**
     * This is non-final, so it is not a compile-time constant and cannot be a case label.
     */
    public static int dialog_update = 2131427364;
}
