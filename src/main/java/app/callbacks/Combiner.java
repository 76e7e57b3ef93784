package app.callbacks;

/**
 * Two-argument callback that merges a pair of values into one result.
 */
public interface Combiner {
    Object combine(Object first, Object second);
}
