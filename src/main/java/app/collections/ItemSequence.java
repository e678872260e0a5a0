/*
 * A type that hands out an iterator over its items.
 */
package app.collections;

import java.util.Iterator;

public interface ItemSequence<T> {
    Iterator<T> iterator();
}
