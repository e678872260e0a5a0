/*
 * Copies the items of an ItemSequence, in iteration order, into collections. collectTo appends
 * each item to a given destination and returns that same destination, toArrayList uses a new
 * ArrayList, and toList hands that list to ListUtils.toReadOnly.
 */
package app.collections;

import app.checks.NullChecks;
import app.lists.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class IterablesKt extends HostEntry {
    public static final  <T, C extends Collection<? super T>> C collectTo(ItemSequence<? extends T> sequence, C destination) {
        // Both arguments are null-checked before iteration begins.
        NullChecks.checkParameterNotNull(sequence, "<this>");
        NullChecks.checkParameterNotNull(destination, "destination");
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            destination.add(it.next());
        }
        return destination;
    }

    public static <T> List<T> toList(ItemSequence<? extends T> sequence) {
        NullChecks.checkParameterNotNull(sequence, "<this>");
        return ListUtils.toReadOnly(toArrayList(sequence));
    }

    public static final <T> List<T> toArrayList(ItemSequence<? extends T> sequence) {
        NullChecks.checkParameterNotNull(sequence, "<this>");
        return collectTo(sequence, new ArrayList<>());
    }
}
