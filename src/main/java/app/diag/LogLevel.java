package app.diag;

/**
 * ERROR goes to Log.e and INFO to Log.i; name() is sent as the level field.
 */
public enum LogLevel {
    INFO,
    ERROR
}
