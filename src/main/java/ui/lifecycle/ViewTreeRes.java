package ui.lifecycle;

/**
 * View id resources.
 */
public abstract class ViewTreeRes {
    /**
     * This is non-final, so it cannot be a switch case label or an annotation value.
     */
    public static int view_tree_view_model_store_owner = 2131230947;
}
