package se.braveto.identityserver.sdk.attribute;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.data.update.AttributeDeletions;

/**
 * A container of attributes whose mutating-style methods return T, so implementations can return
 * their own type from append, with, remove and retain.
 */
public interface AttributeContainer<T extends AttributeContainer<T>> extends Iterable<Attribute>
{
    enum TypeConversionStrategy
    {
        IGNORE_ON_ERROR,

        LENIENT,

        STRICT
    }

    default Set<String> keys()
    {
        // Keys are simple names, so two attributes whose names differ only in the non-simple part
        // collapse into one key here.
        return stream().map(a -> a.getName().getSimpleName()).collect(Collectors.toSet());
    }

    T append(Attribute attribute);

    T append(Iterable<Attribute> attributes);

    T with(Attribute attribute);

    T with(Iterable<Attribute> attributes);

    @Nullable
    Attribute get(String name);

    @Nullable
    Attribute get(String... pathParts);

    Attribute getMandatory(String... pathParts);

    Collection<Attribute> getAll(String name);

    @Nullable
    default Object getOptionalValue(String name)
    {
        return AttributesNullUtils.map(get(name), Attribute::getValue);
    }

    @Nullable
    default <V> V getOptionalValue(String name, Class<V> type)
    {
        // The one-argument typed lookup uses IGNORE_ON_ERROR, so a value that cannot be converted
        // yields null rather than an exception.
        return getOptionalValue(name, type, TypeConversionStrategy.IGNORE_ON_ERROR);
    }

    /**
     * Get an attribute's value if it exists.
     *
     * @param name     the name of the attribute to retrieve
     * @param type     the type of the attribute value
     * @param strategy the strategy used to convert the value to {@code type}
     * @return the attribute's value, or {@code null} if that value is {@code null}, or if the attribute is not defined
     */
    @Nullable
    default <V> V getOptionalValue(String name, Class<V> type, TypeConversionStrategy strategy)
    {
        return AttributesNullUtils.map(get(name), a -> a.getOptionalValueOfType(type, strategy));
    }

    default <Type extends Comparable<?>> List<Type> getValuesOfType(Class<Type> type, String attributeKey)
    {
        return getValuesOfType(type, attributeKey, TypeConversionStrategy.IGNORE_ON_ERROR);
    }

    /**
     * Return the list of values for the attribute identified by {@code attributeKey}, converted to {@code type}
     * according to {@code strategy}.
     * <p>
     * An empty list is returned if the attribute is not defined.
     */
    default <Type extends Comparable<?>> List<Type> getValuesOfType(Class<Type> type, String attributeKey,
                                                                    TypeConversionStrategy strategy)
    {
        Attribute attribute = get(attributeKey);

        if (attribute == null)
        {
            return Collections.emptyList();
        }

        // A defined attribute holding a single primitive gives a one-element list; a list
        // attribute gives one element per convertible entry.
        return AttributeValueHelper.getValueStream(type, attribute, strategy).toList();
    }

    default <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(Class<Type> type, String attributeKey)
    {
        return getUniqueValuesOfType(type, attributeKey, TypeConversionStrategy.IGNORE_ON_ERROR);
    }

    /**
     * Return the set of unique values for the attribute identified by {@code attributeKey}, converted to
     * {@code type} according to {@code strategy}.
     * <p>
     * An empty set is returned if the attribute is not defined.
     */
    default <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(
        Class<Type> type, String attributeKey, TypeConversionStrategy strategy)
    {
        Attribute value = get(attributeKey);

        if (value == null)
        {
            return Collections.emptySet();
        }

        // Duplicates after conversion are dropped, and the resulting set has no defined order.
        return AttributeValueHelper.getValueStream(type, value, strategy).collect(Collectors.toSet());
    }


    Stream<Attribute> stream();

    default boolean contains(String name)
    {
        return get(name) != null;
    }

    default boolean contains(AttributeName name)
    {
        // Lookup is by the name's value, then the full AttributeName is compared, so a same-valued
        // name with other parts does not count as contained.
        Attribute attribute = get(name.getValue());

        return attribute != null && attribute.getName().equals(name);
    }

    T removeAttributes(Set<String> exclusionNames);

    /**
     * Removes attributes as a SCIM PATCH remove operation does: a whole attribute by its path, or the items of a
     * multi-valued attribute at the path that match a value filter.
     */
    T removeAttributesByDeletion(Set<AttributeDeletions.Deletion> deletions);

    default T removeAttribute(String attributeName)
    {
        // Removal and retention take simple names as matched by the set-based variants.
        return removeAttributes(Collections.singleton(attributeName));
    }

    T retainAttributes(Set<String> inclusionNames);

    default T retainAttribute(String attributeName)
    {
        return retainAttributes(Collections.singleton(attributeName));
    }
}
