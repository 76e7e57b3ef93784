/*
 * Style resource ids, stored as static ints that can be reassigned at runtime.
 */
package app.core;

/**
 * Style resource ids.
 */
public abstract class StyleRes {
    public static int Theme_Dialog = 2131624224;
    public static int Theme_SmartApp = 2131624225;
    public static int Theme_Update = 2131624226;
}
