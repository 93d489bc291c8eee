/*
 * Holds a named set of attributes by wrapping one MapAttributeValue, and hands every lookup,
 * iteration, size and key query to it. Changing methods (append, with, removeAttributes,
 * retainAttributes) never assign the final field. Instead they take the new MapAttributeValue or
 * concatenated iterable and wrap it again through of(Iterable), which gives back the shared EMPTY
 * instance when there is nothing to hold. The static factories build instances from name/value
 * pairs, Attribute arrays, iterables or maps. The typed value readers use the AttributeContainer
 * defaults, which hand conversion to AttributeValueHelper.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.braveto.identityserver.sdk.Nullable;

public class Attributes implements AttributeContainer<Attributes>, SerializableAsMap
{

    /**
     * Shared empty instance: empty() and any factory that gets no attributes return this same
     * object instead of allocating a new one.
     */
    private static final Attributes EMPTY = new Attributes(Collections.emptySet());

    /**
     * The only state. equals, hashCode, toString and size all read it, and the copy constructor
     * shares this reference with the new object.
     */
    private final MapAttributeValue _value;

    public static Attributes empty()
    {
        return EMPTY;
    }

    /**
     * Each pair becomes one attribute whose value is wrapped by AttributeValue.of, e.g. of("a", 1)
     * holds one attribute "a" with value 1.
     */
    public static Attributes of(String name, Comparable<?> value)
    {
        return createAttributes(name, value);
    }

    public static Attributes of(String name1, Comparable<?> value1, String name2, Comparable<?> value2)
    {
        return createAttributes(name1, value1, name2, value2);
    }

    public static Attributes of(String name1, Comparable<?> value1,
                                String name2, Comparable<?> value2,
                                String name3, Comparable<?> value3)
    {
        return createAttributes(name1, value1, name2, value2, name3, value3);
    }

    public static Attributes of(String name1, Comparable<?> value1,
                                String name2, Comparable<?> value2,
                                String name3, Comparable<?> value3,
                                String name4, Comparable<?> value4)
    {
        return createAttributes(name1, value1, name2, value2, name3, value3, name4, value4);
    }

    public static Attributes of(String name1, Comparable<?> value1,
                                String name2, Comparable<?> value2,
                                String name3, Comparable<?> value3,
                                String name4, Comparable<?> value4,
                                String name5, Comparable<?> value5)
    {
        return createAttributes(name1, value1, name2, value2, name3, value3, name4, value4, name5, value5);
    }

    /**
     * @param attributes attributes to include in collection
     * @return attributes
     */
    public static Attributes of(Attribute... attributes)
    {
        // A call with no arguments returns EMPTY.
        if (attributes.length == 0)
        {
            return EMPTY;
        }
        // Collected into a list because the constructor accepts an Iterable, not an array.
        return new Attributes(Stream.of(attributes).collect(Collectors.toList()));
    }

    public static Attributes of(Iterable<Attribute> attributes)
    {
        // An existing Attributes, including a subclass instance, is returned as is rather than
        // wrapped again.
        if (attributes instanceof Attributes)
        {
            return (Attributes) attributes;
        }

        // Checks emptiness with a fresh iterator so that an empty iterable yields EMPTY.
        if (!attributes.iterator().hasNext())
        {
            return EMPTY;
        }

        return new Attributes(attributes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Attributes createAttributes(Object... objects)
    {
        // Rejects null, zero items and an odd count. For example, three items give "contained 3
        // items". The public of overloads always pass whole pairs, so this guards the private
        // contract.
        if (objects == null || objects.length == 0 || objects.length % 2 != 0)
        {
            String errorMessage = objects == null ?
                    "Null objects" :
                    String.format("Objects should contain an even number of items, but contained %d items",
                            objects.length);

            throw new IllegalArgumentException(errorMessage);
        }

        // One attribute per name/value pair, so the capacity is half the item count.
        List<Attribute> attributes = new ArrayList<>(objects.length / 2);

        for (int i = 0; i < objects.length; i += 2)
        {
            // The name is taken through toString, so a null name fails here with a
            // NullPointerException.
            String attributeName = objects[i].toString();
            Object value = objects[i + 1];

            // A null value also fails this instanceof test and is rejected with "Invalid: null".
            if (!(value instanceof Comparable<?>))
            {
                throw new IllegalArgumentException("Only Comparable values are acceptable. Invalid: " + value);
            }

            // The raw Comparable cast lets a value of unknown type reach AttributeValue.of; this
            // is what the suppressed warnings cover.
            Attribute attribute = Attribute.of(attributeName, AttributeValue.of((Comparable) value));
            attributes.add(attribute);
        }

        return new Attributes(attributes);
    }

    public static Attributes fromMap(Map<String, ?> map)
    {
        // The map is wrapped as a MapAttributeValue, then goes through of(Iterable) like the other
        // factories.
        return of(MapAttributeValue.of(map));
    }

    public static Attributes fromMap(Map<String, ?> map, String nameFormat)
    {
        MapAttributeValue attributes = MapAttributeValue.of(map, nameFormat);
        return of(attributes);
    }

    protected Attributes(Iterable<Attribute> attributes)
    {
        _value = MapAttributeValue.of(attributes);
    }

    protected Attributes(Attributes attributes)
    {
        // Shares the other instance's value without copying it; subclasses use this to rewrap an
        // existing Attributes.
        _value = attributes._value;
    }

    public Map<String, Object> toMap()
    {
        // Includes metadata, unlike toMapWithoutMetadata; asMap returns this form.
        return _value.getValueWithMetadata();
    }

    public Map<String, Object> toMapWithoutMetadata()
    {
        return _value.getValue();
    }

    @Override
    public Map<String, Object> asMap()
    {
        return toMap();
    }

    @Override
    public Attributes append(Attribute attribute)
    {
        return Attributes.of(_value.append(attribute));
    }

    @Override
    public Attributes append(Iterable<Attribute> attributes)
    {
        // The current attributes come first in the concatenation, followed by the added ones.
        return of(AttributeCollectionUtils.concat(this, attributes));
    }

    @Nullable
    @Override
    public Attribute get(String name)
    {
        return _value.get(name);
    }

    @Override
    @Nullable
    public Attribute get(String... pathParts)
    {
        return _value.get(pathParts);
    }

    /**
     * Get the mandatory attribute at the specified path
     *
     * @param pathParts the parts of the path to look for
     * @return the attribute at the path
     */
    @Override
    public Attribute getMandatory(String... pathParts)
    {
        // Path-based lookup is delegated; getMandatoryAttribute below is the single-name variant
        // with its own error.
        return _value.getMandatory(pathParts);
    }

    @Override
    public Collection<Attribute> getAll(String name)
    {
        return _value.getAll(name);
    }

    @Override
    public <Type extends Comparable<?>> List<Type> getValuesOfType(Class<Type> type, String attributeKey)
    {
        // The two-argument form ends up using IGNORE_ON_ERROR through the interface default.
        return AttributeContainer.super.getValuesOfType(type, attributeKey);
    }

    @Override
    public <Type extends Comparable<?>> List<Type> getValuesOfType(Class<Type> type,
                                                                   String attributeKey,
                                                                   TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getValuesOfType(type, attributeKey, strategy);
    }

    @Override
    public <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(Class<Type> type, String attributeKey)
    {
        return AttributeContainer.super.getUniqueValuesOfType(type, attributeKey);
    }

    @Override
    public <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(
            Class<Type> type, String attributeKey, TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getUniqueValuesOfType(type, attributeKey, strategy);
    }


    public Attribute getMandatoryAttribute(String name)
    {
        @Nullable Attribute attribute = get(name);

        if (attribute == null)
        {
            // A missing name is reported with a NoSuchElementException, not with null.
            throw new NoSuchElementException("Missing attribute: " + name);
        }

        return attribute;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<?>> T getMandatoryValue(String name, Class<T> type)
    {
        Attribute attribute = getMandatoryAttribute(name);

        // Conversion uses Attribute's own default for getValueOfType; the cast to T is unchecked.
        return (T) attribute.getValueOfType(type);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<?>> T getMandatoryValue(
            String name, Class<T> type, TypeConversionStrategy strategy)
    {
        Attribute attribute = getMandatoryAttribute(name);

        return (T) attribute.getValueOfType(type, strategy);
    }

    @Override
    public Object getOptionalValue(String name)
    {
        return AttributeContainer.super.getOptionalValue(name);
    }

    @Override
    public <V> V getOptionalValue(String name, Class<V> type)
    {
        // Through the interface default this uses IGNORE_ON_ERROR and returns null when the name
        // is absent.
        return AttributeContainer.super.getOptionalValue(name, type);
    }

    @Override
    public <V> V getOptionalValue(String name, Class<V> type, TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getOptionalValue(name, type, strategy);
    }

    @Override
    public boolean contains(String name)
    {
        // Asks the wrapped value directly, which gives the same result as get(name) because get
        // delegates there too.
        return _value.get(name) != null;
    }

    @Override
    public Attributes removeAttributes(Set<String> exclusionNames)
    {
        // The reduced value is wrapped again through of, so removing every attribute yields EMPTY.
        return of(_value.removeAttributes(exclusionNames));
    }

    @Override
    public Attributes retainAttributes(Set<String> inclusionNames)
    {
        return of(_value.retainAttributes(inclusionNames));
    }

    @Override
    public Iterator<Attribute> iterator()
    {
        return _value.iterator();
    }

    @Override
    public Stream<Attribute> stream()
    {
        return _value.stream();
    }

    @Override
    public Attributes with(Iterable<Attribute> attributes)
    {
        return of(_value.with(attributes));
    }

    @Override
    public Attributes with(Attribute attribute)
    {
        return of(_value.with(attribute));
    }

    @Override
    public boolean equals(@Nullable Object other)
    {
        if (this == other)
        {
            return true;
        }

        // The instanceof test accepts subclasses, so an AuthenticationActionAttributes equals a
        // plain Attributes that holds an equal value.
        if (!(other instanceof Attributes))
        {
            return false;
        }

        Attributes that = (Attributes) other;
        return _value.equals(that._value);
    }

    @Override
    public int hashCode()
    {
        // Built from the same field as equals, which keeps the two consistent.
        return _value.hashCode();
    }

    @Override
    public String toString()
    {
        return "Attributes{" +
                "_value=" + _value +
                '}';
    }

    public int size()
    {
        return _value.size();
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public Set<String> keys()
    {
        // Delegates to the wrapped value rather than using the interface default, which collects
        // simple names from the stream.
        return _value.keys();
    }
}
