package se.braveto.identityserver.sdk.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.NullableFunction;
import se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer;

/**
 * An attribute value that is a direct collection of other attribute values.
 *
 */
public class ListAttributeValue implements AttributeValue, Iterable<AttributeValue>
{
    private final List<AttributeValue> _attributeValues;

    private static String indexedKey(String key, int index)
    {
        return String.format("%s[%d]", key, index);
    }

    public static ListAttributeValue of(Collection<?> value)
    {
        // Each element is wrapped with AttributeValue.of and the list is unmodifiable, so
        // getAttributeValues cannot be used to change this instance.
        return new ListAttributeValue(Collections.unmodifiableList(value.stream().map(AttributeValue::of)
                .collect(Collectors.toList())));
    }

    private ListAttributeValue(List<AttributeValue> attributeValues)
    {
        this._attributeValues = attributeValues;
    }

    @Override
    public List<?> getValue()
    {
        if (_attributeValues.isEmpty())
        {
            return Collections.emptyList();
        }
        return stream().map(AttributeOrAttributeValue::getValue).collect(Collectors.toList());
    }

    @Nullable
    @Override
    public List<?> getValueWithMetadata()
    {
        if (_attributeValues.isEmpty())
        {
            return Collections.emptyList();
        }

        return stream().map(AttributeOrAttributeValue::getValueWithMetadata).collect(Collectors.toList());
    }

    public List<AttributeValue> getAttributeValues()
    {
        return _attributeValues;
    }

    @Override
    public Iterator<AttributeValue> iterator()
    {
        return _attributeValues.iterator();
    }

    public Stream<AttributeValue> stream()
    {
        return _attributeValues.stream();
    }

    /**
     * The size of this list
     *
     * @return the size of this list
     */
    public int size()
    {
        return _attributeValues.size();
    }

    /**
     * Whether this list has no elements, or only empty elements.
     *
     * @return true if the list is empty or all of its elements are empty.
     */
    @Override
    public boolean isEmpty()
    {
        // True also for a non-empty list whose elements are all empty, so size() can be greater
        // than 0 while isEmpty() is true.
        return _attributeValues.isEmpty() || stream().allMatch(AttributeValue::isEmpty);
    }

    /**
     * Add a value to the end of this collection. If the value is itself a list, its elements are appended.
     *
     * @param attributeValue the value to append
     * @return a new ListAttributeValue with an updated list of values
     */
    public ListAttributeValue appendValue(AttributeValue attributeValue)
    {
        final List<AttributeValue> result;

        if (attributeValue instanceof ListAttributeValue)
        {
            ListAttributeValue listAttributeValue = (ListAttributeValue) attributeValue;
            // A list argument is flattened by one level: its elements are added one by one, not as
            // a nested list.
            result = new ArrayList<>(this.size() + listAttributeValue.size());
            result.addAll(listAttributeValue.getAttributeValues());
        }
        else
        {
            result = new ArrayList<>(this.size() + 1);
            result.add(attributeValue);
        }

        // This list's values are put in front of the new ones, so the order is existing first,
        // then appended, for example [a,b] + [c] gives [a,b,c].
        result.addAll(0, this._attributeValues);

        // Goes through of(), which wraps each element again with AttributeValue.of and makes the
        // result unmodifiable.
        return of(result);
    }

    /**
     * Get the element at the given index, 0-based. If the index is larger than the number of elements
     * in this list, or smaller than 0, then return null.
     *
     * @param index A 0-based index
     * @return An AttributeValue, or null if none was found
     */
    @Nullable
    public AttributeValue get(int index)
    {
        if (0 <= index && index < size()) {
            return this._attributeValues.get(index);
        }

        return null;
    }

    /**
     * Map each value of this list with the given function. Values mapped to null are dropped.
     *
     * @param f The function to map values with.
     * @return a new ListAttributeValue with the new values after mapping
     */
    public ListAttributeValue map(NullableFunction<AttributeValue, AttributeValue> f)
    {
        return of(stream()
                .flatMap(v -> {
                    @Nullable AttributeValue mappedValue = f.apply(v);
                    if (null == mappedValue)
                    {
                        return Stream.empty();
                    }
                    else
                    {
                        return Stream.of(mappedValue);
                    }
                }).collect(Collectors.toList()));
    }

    @Nullable
    @Override
    public AttributeValue map(String key, AttributeOrAttributeValueTransformer transformer)
    {
        @Nullable AttributeValue f = transformer.getAttributeValueTransformer().apply(key, this);

        // Comparing by identity: only when the transformer returns this same instance are the
        // items mapped one by one; any other result, null included, replaces the whole list.
        if (f != this) {
            return f;
        }
        else
        {
            return mapItems(key, transformer);
        }
    }

    /**
     * Maps each item of this list with the transformer, using indexed keys. Items mapped to null are dropped.
     * This method will not invoke the attribute value transformer on this instance itself.
     */
    public ListAttributeValue mapItems(String key, AttributeOrAttributeValueTransformer transformer)
    {
        List<AttributeValue> values = new ArrayList<>(_attributeValues.size());

        int index = 0;
        for (AttributeValue value : _attributeValues)
        {
            // Keys are numbered by the position in this list, so item 2 of "roles" gets "roles[2]"
            // even when earlier items were dropped.
            String indexedKey = indexedKey(key, index);

            final @Nullable AttributeValue f = value.map(indexedKey, transformer);
            if (f != null)
            {
                values.add(f);
            }

            index++;
        }

        // Unlike of(), this list is not wrapped as unmodifiable and values are not converted
        // again.
        return new ListAttributeValue(values);
    }

    @Override
    public String toString()
    {
        return "ListAttributeValue{" +
                "_attributeValues=" + _attributeValues +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ListAttributeValue)) return false;
        ListAttributeValue that = (ListAttributeValue) o;
        return _attributeValues.equals(that._attributeValues);
    }

    @Override
    public int hashCode()
    {
        return _attributeValues.hashCode();
    }
}
