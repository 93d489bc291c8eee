/*
 * Wraps a read-only copy of a sequence that is guaranteed to hold at least one element. The
 * private constructor enforces that guarantee and copies the elements into an unmodifiable list
 * that the read methods delegate to, while every mutator throws UnsupportedOperationException. New
 * lists come only from the static of factories or from with, which builds a fresh copy with one
 * more element and leaves the receiver unchanged.
 */
package se.braveto.identityserver.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

public final class NonEmptyList<T> implements List<T>
{
    /**
     * Unmodifiable view over an ArrayList that only this field references, so contents never
     * change after construction and size is at least one.
     */
    private final List<T> _delegate;

    private NonEmptyList(Iterable<T> iterable)
    {
        List<T> list = new ArrayList<>();

        // The iterator is taken once and serves both the emptiness check and the copy, so a
        // one-shot iterable works; null elements are copied as they are.
        Iterator<T> iterator = iterable.iterator();
        if (!iterator.hasNext())
            throw new IllegalArgumentException("Empty Iterable");

        while (iterator.hasNext())
        {
            list.add(iterator.next());
        }

        _delegate = Collections.unmodifiableList(list);
    }

    @Override
    public T getFirst()
    {
        // Index 0 always exists because the constructor rejects empty input.
        return _delegate.get(0);
    }

    @Override
    public T getLast()
    {
        return _delegate.get(_delegate.size() - 1);
    }

    /**
     * Elements after the first, as a read-only view: [a, b, c] gives [b, c], and a single-element
     * list gives an empty list.
     */
    public List<T> getTail()
    {
        if (_delegate.size() > 1)
        {
            return _delegate.subList(1, _delegate.size());
        }
        return Collections.emptyList();
    }

    /**
     * Mirror of getTail from the other end: [a, b, c] gives [a, b], and one element gives an empty
     * list.
     */
    public List<T> getAllExceptLast()
    {
        if (_delegate.size() > 1)
        {
            return _delegate.subList(0, _delegate.size() - 1);
        }
        return Collections.emptyList();
    }

    @Override
    public int size()
    {
        return _delegate.size();
    }

    @Override
    public boolean isEmpty()
    {
        // Constant false is the invariant kept by the constructor.
        return false;
    }

    @Override
    public boolean contains(Object o)
    {
        return _delegate.contains(o);
    }

    @Override
    public Iterator<T> iterator()
    {
        return _delegate.iterator();
    }

    @Override
    public Object[] toArray()
    {
        return _delegate.toArray();
    }

    @Override
    public <T1> T1[] toArray(T1[] a)
    {
        return _delegate.toArray(a);
    }

    /**
     * All mutators, single-element and bulk, throw regardless of argument, so even addAll of an
     * empty collection fails.
     */
    @Override
    public boolean add(T t)
    {
        throw new UnsupportedOperationException("add()");
    }

    @Override
    public boolean remove(Object o)
    {
        throw new UnsupportedOperationException("remove()");
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return _delegate.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c)
    {
        throw new UnsupportedOperationException("addAll()");
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c)
    {
        throw new UnsupportedOperationException("addAll()");
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        throw new UnsupportedOperationException("removeAll()");
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        throw new UnsupportedOperationException("retainAll()");
    }

    @Override
    public void replaceAll(UnaryOperator<T> operator)
    {
        throw new UnsupportedOperationException("replaceAll()");
    }

    @Override
    public void sort(Comparator<? super T> c)
    {
        throw new UnsupportedOperationException("sort()");
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException("clear()");
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal to any List with the same elements, as the List contract asks, so that equality is
        // symmetric and agrees with hashCode.
        return o instanceof List<?> && _delegate.equals(o);
    }

    @Override
    public int hashCode()
    {
        return _delegate.hashCode();
    }

    @Override
    public T get(int index)
    {
        return _delegate.get(index);
    }

    @Override
    public T set(int index, T element)
    {
        throw new UnsupportedOperationException("set()");
    }

    @Override
    public void add(int index, T element)
    {
        throw new UnsupportedOperationException("add()");
    }

    @Override
    public T remove(int index)
    {
        throw new UnsupportedOperationException("remove()");
    }

    @Override
    public int indexOf(Object o)
    {
        return _delegate.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o)
    {
        return _delegate.lastIndexOf(o);
    }

    /**
     * Iterators and sublists come from the unmodifiable delegate, so their mutating operations
     * throw as well.
     */
    @Override
    public ListIterator<T> listIterator()
    {
        return _delegate.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index)
    {
        return _delegate.listIterator(index);
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex)
    {
        return _delegate.subList(fromIndex, toIndex);
    }

    @Override
    public Spliterator<T> spliterator()
    {
        return _delegate.spliterator();
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter)
    {
        throw new UnsupportedOperationException("removeIf()");
    }

    @Override
    public Stream<T> stream()
    {
        return _delegate.stream();
    }

    @Override
    public Stream<T> parallelStream()
    {
        return _delegate.parallelStream();
    }

    @Override
    public void forEach(Consumer<? super T> action)
    {
        _delegate.forEach(action);
    }

    public static <E> NonEmptyList<E> of(Iterable<E> iterable)
    {
        return new NonEmptyList<>(iterable);
    }

    /**
     * An empty array reaches the constructor and is rejected with IllegalArgumentException.
     */
    public static <E> NonEmptyList<E> of(E[] items)
    {
        return new NonEmptyList<>(Arrays.asList(items));
    }

    /**
     * A single item always satisfies the invariant, even when it is null.
     */
    public static <E> NonEmptyList<E> of(E item)
    {
        return new NonEmptyList<>(Collections.singletonList(item));
    }

    /**
     * The concatenated stream is consumed at once by the constructor, so the result is a new list
     * of size n + 1, this list is untouched, and each call copies every element.
     */
    public NonEmptyList<T> with(T item)
    {
        Iterable<T> iterable = () -> Stream.concat(stream(), Stream.of(item)).iterator();

        return new NonEmptyList<>(iterable);
    }

    @Override
    public String toString()
    {
        return _delegate.toString();
    }
}
