/*
 * Color resource ids; AppConfig passes cooler to Context.getColor.
 */
package app.core;

/**
 * Color resource ids.
 */
public abstract class ColorRes {
    public static int black = 2131034144;
    public static int cooler = 2131034180;
    public static int white = 2131034228;
}
