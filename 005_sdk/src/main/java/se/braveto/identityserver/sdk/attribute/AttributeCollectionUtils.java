/*
 * Static helpers that combine, slice and copy lists, sets and iterables for the attribute package;
 * each builds a new collection or returns a view or copy of its input.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;

final class AttributeCollectionUtils
{
    private AttributeCollectionUtils()
    {
    }

    static <T> List<T> concat(List<T> first, List<T> second)
    {
        // Sized for both lists up front so neither addAll grows the backing array; the first
        // list's items come before the second's.
        List<T> result = new ArrayList<>(first.size() + second.size());
        result.addAll(first);
        result.addAll(second);
        return result;
    }

    static <T> Iterable<T> concat(Iterable<T> first, Iterable<T> second)
    {
        // An Iterable gives no size, so this list grows as the items are copied.
        List<T> result = new ArrayList<>();
        first.forEach(result::add);
        second.forEach(result::add);
        return result;
    }

    @SafeVarargs
    static <T> Iterable<T> iterableOf(T... items)
    {
        // A fixed-size view over the array: writes to the array show through, and add or remove
        // throws.
        return Arrays.asList(items);
    }

    static <T> List<T> join(T head, List<T> tail)
    {
        List<T> result = new ArrayList<>(tail.size() + 1);
        result.add(head);
        result.addAll(tail);
        return result;
    }

    /**
     * @return all items but the first one; empty for an empty list
     */
    static <T> List<T> tailOf(List<T> list)
    {
        // subList gives a view backed by the list, not a copy.
        return list.isEmpty() ? Collections.emptyList() : list.subList(1, list.size());
    }

    /**
     * @return an unmodifiable copy, empty for null
     */
    static <T> List<T> listOf(@Nullable Collection<T> items)
    {
        return items == null ? Collections.emptyList() : List.copyOf(items);
    }

    static <T> List<T> listOf(T[] items)
    {
        // List.of copies the array and throws NullPointerException on a null element.
        return List.of(items);
    }

    /**
     * @return an unmodifiable set of the items in their order, empty for null
     */
    static <T> Set<T> setOf(@Nullable Collection<T> items)
    {
        return items == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(items));
    }
}
