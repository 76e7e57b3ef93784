package app.callbacks;

/**
 * Zero-argument callback that produces a value; the result is an untyped Object.
 */
public interface Supplier {
    Object get();
}
