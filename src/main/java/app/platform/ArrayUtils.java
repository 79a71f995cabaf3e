/*
 * Linear membership tests for int and object arrays; each answers false for a null array.
 */
package app.platform;

import app.core.EqualityHelper;

public abstract class ArrayUtils {

    public static boolean containsInt(int[] targetArray, int value) {
        if (targetArray != null) {
            int i = 0;
            while (i < targetArray.length) {
                if (targetArray[i] == value) {
                    return true;
                } else {
                    i++;
                }
            }
        }

        return false;
    }

    public static boolean containsObject(Object[] targetArray, Object value) {
        int count;
        int i = 0;
        // A null array is treated as empty and gives false.
        if (targetArray != null) {
            count = targetArray.length;
        } else {
            count = 0;
        }

        while (i < count) {
            // Elements are compared through EqualityHelper.isEqual, and the scan returns true at
            // the first equal element.
            if (!EqualityHelper.isEqual(targetArray[i], value)) {
                i++;
            } else if (i >= 0) {
                return true;
            }
        }

        return false;
    }
}
