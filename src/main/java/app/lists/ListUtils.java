/*
 * Wraps a list in a read-only view that still reflects later changes to it.
 */
package app.lists;

import java.util.Collections;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static <T> List<T> toReadOnly(List<T> list) {
        return Collections.unmodifiableList(list);
    }
}
