/*
 * Holds a collection of Attribute objects by delegating all storage and lookup to a single
 * MapAttributeValue, so queries, iteration, size, keys and map export forward to that value.
 * Factory methods build instances from name/value pairs, Attribute arrays, iterables or maps; the
 * fixed-arity name/value overloads all funnel into createAttributes, which walks an Object array
 * two items at a time. Operations that add, replace or drop attributes ask the wrapped value for a
 * result and rewrap it through of(Iterable), so empty results come back as the shared EMPTY
 * instance. Equality and hashing depend only on the wrapped value.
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
import se.braveto.identityserver.sdk.data.update.AttributeDeletions;

/**
 * A typed immutable collection of {@link Attribute} instances.
 */
public class Attributes implements AttributeContainer<Attributes>, SerializableAsMap
{
    /**
     * Shared instance returned by empty() and by of(...) whenever the input holds no attributes;
     * it is built through the normal constructor from an empty set.
     */
    private static final Attributes EMPTY = new Attributes(Collections.emptySet());

    /**
     * Sole state of the class. The Attributes copy constructor shares this reference instead of
     * rebuilding it, so wrapping subclasses see the same underlying value.
     */
    private final MapAttributeValue _value;

    public static Attributes empty()
    {
        return EMPTY;
    }

    /**
     * Each name/value overload hands its pairs, in argument order, to createAttributes; a null
     * value passes the Comparable check there and is given to AttributeValue.of as null.
     */
    public static Attributes of(String name, Comparable<?> value)
    {
        return createAttributes(name, value);
    }

    public static Attributes of(String name1, Comparable<?> value1,
                                String name2, Comparable<?> value2)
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
     * Zero arguments return EMPTY; otherwise the array is first collected into a new list, so
     * later writes to the caller's array are not seen by the result.
     */
    public static Attributes of(Attribute... attributes)
    {
        if (attributes.length == 0)
        {
            return EMPTY;
        }

        return new Attributes(Stream.of(attributes).collect(Collectors.toList()));
    }

    public static Attributes of(Iterable<Attribute> attributes)
    {
        // An existing Attributes, including any subclass, is returned as it is rather than copied,
        // so of() can hand back the same AuthenticationAttributes or AuthorizationAttributes
        // object it was given.
        if (attributes instanceof Attributes)
        {
            return (Attributes) attributes;
        }

        // Emptiness is tested with a separate iterator before construction; an empty iterable maps
        // to EMPTY, so every empty result of of(Iterable) is that same object.
        if (!attributes.iterator().hasNext())
        {
            return EMPTY;
        }

        return new Attributes(attributes);
    }

    private static Attributes createAttributes(Object... objects)
    {
        // Rejects null, empty or odd-length input; for example ("a", 1, "b") has 3 items and fails
        // with "Objects should contain an even number of items, but contained 3 items".
        if (objects == null || objects.length == 0 || objects.length % 2 != 0)
        {
            String errorMessage = objects == null
                    ? "Null objects"
                    : String.format("Objects should contain an even number of items, but contained %d items", objects.length);
            throw new IllegalArgumentException(errorMessage);
        }

        List<Attribute> attributes = new ArrayList<>(objects.length / 2);

        for (int i = 0; i < objects.length; i += 2)
        {
            // Even indexes are names read through toString, so a null name throws
            // NullPointerException, not IllegalArgumentException.
            String attributeName = objects[i].toString();
            Object value = objects[i + 1];

            // Odd indexes are values: null is let through, any other non-Comparable value is
            // rejected. For ("a", 1, "b", "x") the loop yields attribute a with 1 and attribute b
            // with "x", in that order.
            if (value != null && !(value instanceof Comparable))
            {
                throw new IllegalArgumentException("Only Comparable values are acceptable. Invalid: " + value);
            }

            @SuppressWarnings("unchecked")
            Attribute attribute = Attribute.of(attributeName, AttributeValue.of((Comparable<?>) value));

            attributes.add(attribute);
        }

        return new Attributes(attributes);
    }

    /**
     * MapAttributeValue is itself an Iterable of Attribute, so it goes through of(Iterable); an
     * empty map therefore yields EMPTY.
     */
    public static Attributes fromMap(Map<String, ?> map)
    {
        return of(MapAttributeValue.of(map));
    }

    /**
     * Same as fromMap(map), but nameFormat is forwarded to MapAttributeValue.of, which decides how
     * it affects the resulting names.
     */
    public static Attributes fromMap(Map<String, ?> map, String nameFormat)
    {
        MapAttributeValue attributes = MapAttributeValue.of(map, nameFormat);
        return of(attributes);
    }

    /**
     * Rebuilds a MapAttributeValue from the iterable; subclasses use this to supply their own list
     * of attributes.
     */
    protected Attributes(Iterable<Attribute> attributes)
    {
        _value = MapAttributeValue.of(attributes);
    }

    /**
     * Shares the given instance's wrapped value without rebuilding it; subclasses use this to
     * rewrap an existing Attributes.
     */
    protected Attributes(Attributes attributes)
    {
        _value = attributes._value;
    }

    public Map<String, Object> toMap()
    {
        // The map includes metadata; toMapWithoutMetadata below gives the plain values. asMap,
        // used for SerializableAsMap, goes through this method, so serialized output carries
        // metadata.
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
        return of(_value.append(attribute));
    }

    @Override
    public Attributes append(Iterable<Attribute> attributes)
    {
        // Joins this instance's attributes with the given ones through
        // AttributeCollectionUtils.concat and rebuilds from the combined iterable; how duplicate
        // names are treated is decided there and by MapAttributeValue.
        return of(AttributeCollectionUtils.concat(this, attributes));
    }

    @Override
    @Nullable
    public Attribute get(String name)
    {
        // Returns null when no attribute has that name; contains() relies on this null check.
        return _value.get(name);
    }

    @Nullable
    @Override
    public Attribute get(String... pathParts)
    {
        return _value.get(pathParts);
    }

    @Override
    public Attribute getMandatory(String... pathParts)
    {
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
        // This and the three getValuesOfType/getUniqueValuesOfType overrides below only forward to
        // the AttributeContainer defaults unchanged.
        return AttributeContainer.super.getValuesOfType(type, attributeKey);
    }

    @Override
    public <Type extends Comparable<?>> List<Type> getValuesOfType(Class<Type> type, String attributeKey,
                                                                   AttributeContainer.TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getValuesOfType(type, attributeKey, strategy);
    }

    @Override
    public <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(Class<Type> type, String attributeKey)
    {
        return AttributeContainer.super.getUniqueValuesOfType(type, attributeKey);
    }

    @Override
    public <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(Class<Type> type, String attributeKey,
                                                                        AttributeContainer.TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getUniqueValuesOfType(type, attributeKey, strategy);
    }

    /**
     * Turns a missing name into NoSuchElementException with the message "Missing attribute:
     * <name>"; AuthenticationAttributes.fromAttributes catches that exception and reports it as
     * IllegalArgumentException.
     */
    public Attribute getMandatoryAttribute(String name)
    {
        Attribute attribute = get(name);

        if (attribute == null)
        {
            throw new NoSuchElementException("Missing attribute: " + name);
        }

        return attribute;
    }

    public <T extends Comparable<?>> T getMandatoryValue(String name, Class<T> type)
    {
        // Absence fails here with NoSuchElementException before any conversion; converting the
        // value to the requested type is left to Attribute.getValueOfType.
        Attribute attribute = getMandatoryAttribute(name);
        return attribute.getValueOfType(type);
    }

    public <T extends Comparable<?>> T getMandatoryValue(String name, Class<T> type, TypeConversionStrategy strategy)
    {
        Attribute attribute = getMandatoryAttribute(name);
        return attribute.getValueOfType(type, strategy);
    }

    @Override
    public Object getOptionalValue(String name)
    {
        return AttributeContainer.super.getOptionalValue(name);
    }

    @Override
    public <V> V getOptionalValue(String name, Class<V> type)
    {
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
        // Looks up a single top-level name, not a path, and counts only a non-null result as
        // present.
        return _value.get(name) != null;
    }

    @Override
    public Attributes removeAttributes(Set<String> exclusionNames)
    {
        // The removal and retention results, like the with() results below, are rewrapped through
        // of, so removing every attribute returns EMPTY.
        return of(_value.removeAttributes(exclusionNames));
    }

    @Override
    public Attributes removeAttributesByDeletion(Set<AttributeDeletions.Deletion> deletions)
    {
        return of(_value.removeAttributesByDeletion(deletions));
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

        // Only the wrapped value is compared, so a subclass instance equals a plain Attributes
        // holding the same value, and extra fields kept by subclasses play no part.
        if (!(other instanceof Attributes that))
        {
            return false;
        }

        return _value.equals(that._value);
    }

    @Override
    public int hashCode()
    {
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
        // Derived from size(), so an instance is empty exactly when the wrapped value reports zero
        // attributes.
        return size() == 0;
    }

    @Override
    public Set<String> keys()
    {
        return _value.keys();
    }
}
