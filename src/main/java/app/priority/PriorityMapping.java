package app.priority;

import android.util.SparseArray;

import d2.d_2;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps {@link d_2} priorities to integer values and back.
 */
public abstract class PriorityMapping {

    public static SparseArray priorityByValue;

    public static HashMap valueByPriority;

    static {
        priorityByValue = new SparseArray();
        valueByPriority = new HashMap();
        valueByPriority.put(d_2.DEFAULT, Integer.valueOf(0));
        valueByPriority.put(d_2.VERY_LOW, Integer.valueOf(1));
        valueByPriority.put(d_2.HIGHEST, Integer.valueOf(2));
        // Builds the reverse table from the forward one so the two never disagree. HashMap order
        // is unspecified, and append still stores entries correctly when keys arrive out of order.
        for (Iterator priority = valueByPriority.keySet().iterator(); priority.hasNext();) {
            d_2 priority1 = (d_2)priority.next();
            priorityByValue.append(((Integer)valueByPriority.get(priority1)).intValue(), priority1);
        }

    }

    public PriorityMapping() {
    }

    /**
     * Throws for any priority other than the three mapped above, including null.
     */
    public static int getValue(d_2 priority) {
        Integer i = (Integer)valueByPriority.get(priority);
        if (i == null) {
            throw new IllegalStateException((new StringBuilder()).append("PriorityMapping is missing known Priority value ").append(priority).toString());
        } else {
            return i.intValue();
        }
    }

    /**
     * Only 0, 1 and 2 are valid. Any other value throws.
     */
    public static d_2 getPriority(int value) {
        d_2 priority = (d_2)priorityByValue.get(value);
        if (priority == null) {
            throw new IllegalArgumentException((new StringBuilder()).append("Unknown Priority for value ").append(value).toString());
        } else {
            return priority;
        }
    }
}
