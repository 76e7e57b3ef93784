/*
 * Drawable resource ids held in public static fields that are not final, so code can reassign them
 * and they are not compile-time constants.
 */
package app.core;

/**
 * Drawable resource ids.
 */
public abstract class DrawableRes {
    public static int icon = 2131165307;
    public static int load = 2131165308;
    public static int notification = 2131165318;
    public static int splash = 2131165332;
    public static int update_bg = 2131165335;
    public static int update_button = 2131165336;
    public static int update_close = 2131165337;
}
