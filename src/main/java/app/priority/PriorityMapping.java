/*
 * Keeps a fixed two-way table between transport priorities and small integers, built once in the
 * static block. getValue and getPriority look up either direction and throw when an entry is
 * missing, rather than returning a default.
 */
package app.priority;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps {@link Priority} priorities to integer values and back.
 */
public abstract class PriorityMapping {

    public static SparseArray<Priority> priorityByValue;

    public static HashMap<Priority, Integer> valueByPriority;

    static {
        priorityByValue = new SparseArray<>();
        valueByPriority = new HashMap<>();
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);
        // The reverse table is filled from the forward map's own keys, so the two stay in step;
        // for example HIGHEST maps to 2, and 2 maps back to HIGHEST.
        for (Iterator<Priority> iterator = valueByPriority.keySet().iterator(); iterator.hasNext();) {
            Priority priority = iterator.next();
            priorityByValue.append(valueByPriority.get(priority), priority);
        }

    }

    public static int getValue(Priority priority) {
        Integer value = valueByPriority.get(priority);
        if (value == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        } else {
            return value;
        }
    }

    public static Priority getPriority(int value) {
        Priority priority = priorityByValue.get(value);
        if (priority == null) {
            // Any value outside 0 to 2, such as 3 or -1, reaches this throw.
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        } else {
            return priority;
        }
    }
}
