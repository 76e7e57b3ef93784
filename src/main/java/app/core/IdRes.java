/*
 * View id integers kept in mutable static fields; because they are not final, they cannot serve as
 * switch case labels.
 */
package app.core;

/**
 * View id resources.
 */
public abstract class IdRes {
    public static int dialog_root = 2131230825;
    public static int iv_close = 2131230850;
    public static int tv_button = 2131230936;
    public static int tv_content = 2131230937;
    public static int tv_tips = 2131230938;
    public static int tv_title = 2131230939;
}
