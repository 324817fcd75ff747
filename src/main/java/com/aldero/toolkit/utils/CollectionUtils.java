package com.aldero.toolkit.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for Android collection types.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Returns a new, modifiable set holding the values of the sparse array.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        // Equal values collapse into one element. A null array gives an empty set.
        Set<T> result = new HashSet<T>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                result.add(array.valueAt(i));
            }
        }
        return result;
    }
}
