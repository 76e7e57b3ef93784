package app.priority;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps {@link Priority} priorities to integer values and back.
 */
public abstract class PriorityMapping {

    public static SparseArray priorityByValue;

    public static HashMap valueByPriority;

    static {
        priorityByValue = new SparseArray();
        valueByPriority = new HashMap();
        valueByPriority.put(Priority.DEFAULT, Integer.valueOf(0));
        valueByPriority.put(Priority.VERY_LOW, Integer.valueOf(1));
        valueByPriority.put(Priority.HIGHEST, Integer.valueOf(2));
        // Builds the reverse table from the forward one so the two never disagree. HashMap order
        // is unspecified, and append still stores entries correctly when keys arrive out of order.
        for (Iterator priority = valueByPriority.keySet().iterator(); priority.hasNext();) {
            Priority priority1 = (Priority)priority.next();
            priorityByValue.append(((Integer)valueByPriority.get(priority1)).intValue(), priority1);
        }

    }

    public PriorityMapping() {
    }

    /**
     * Throws for any priority other than the three mapped above, including null.
     */
    public static int getValue(Priority priority) {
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
    public static Priority getPriority(int value) {
        Priority priority = (Priority)priorityByValue.get(value);
        if (priority == null) {
            throw new IllegalArgumentException((new StringBuilder()).append("Unknown Priority for value ").append(value).toString());
        } else {
            return priority;
        }
    }
}
