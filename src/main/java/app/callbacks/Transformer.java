package app.callbacks;

/**
 * Single-argument callback that maps one untyped value to another.
 */
public interface Transformer {
    Object apply(Object arg);
}
