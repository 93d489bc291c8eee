/*
 * Holds a named list of complex values in which at most one item may be marked primary. Factories
 * and every copy method go through the private constructor, which wraps the list as the
 * attribute's value and rejects more than one primary. Lookups scan the list by position, by
 * primary flag, or by the "type" and "value" sub-attributes. Changes never alter this instance:
 * remove and add build a new list and a new attribute, and add demotes existing primaries so the
 * constructor check still passes.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeName;
import se.braveto.identityserver.sdk.attribute.AttributeValue;
import se.braveto.identityserver.sdk.attribute.AttributeValueException;
import se.braveto.identityserver.sdk.attribute.ListAttributeValue;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * A complex attribute which is a list of other complex attribute values. i.e {@link EmailAttributeValue} which can
 * contain sub attributes.
 */
public class ComplexAttribute<T extends ComplexAttributeValue<T>> extends Attribute
{
    /**
     * The same list object handed to the constructor; getItems and toList both return it.
     */
    private final List<T> _attributeValues;

    public static <V extends ComplexAttributeValue<V>> ComplexAttribute<V> complexAttributeOf(String name,
                                                                                               List<V> values)
    {
        return new ComplexAttribute<>(AttributeName.of(name), "", values);
    }

    public static <V extends ComplexAttributeValue<V>> ComplexAttribute<V> of(
            AttributeName attributeName,
            ListAttributeValue attributeValues,
            String authority,
            Function<MapAttributeValue, V> factory)
    {
        List<V> complexAttributeValues = new ArrayList<>();
        // Each list item must be a map, and the first item that is not aborts the whole conversion
        // with AttributeValueException.
        for (AttributeValue value : attributeValues) {
            if (value instanceof MapAttributeValue) {
                complexAttributeValues.add(factory.apply((MapAttributeValue) value));
            } else {
                throw new AttributeValueException(attributeName.getValue(),
                        "Complex attribute contains an invalid item");
            }
        }

        return new ComplexAttribute<>(attributeName, authority, complexAttributeValues);
    }

    private ComplexAttribute(AttributeName attributeName, String authority, List<T> values)
    {
        super(attributeName, authority, ListAttributeValue.of(values));
        _attributeValues = values;

        // Example: three items with two marked primary give a count of 2, so the constructor
        // throws; zero or one primary passes.
        long primaries = _attributeValues.stream().filter(ComplexAttributeValue::isPrimary).count();
        if (primaries > 1) {
            throw new AttributeValueException(attributeName.getValue(), "More than one primary value");
        }
    }

    public List<T> getItems()
    {
        return _attributeValues;
    }

    public @Nullable T getPrimary()
    {
        // Because the constructor allows at most one primary, findAny can only return that item or
        // null.
        return _attributeValues.stream().filter(ComplexAttributeValue::isPrimary).findAny().orElse(null);
    }

    @Override
    public ListAttributeValue getAttributeValue()
    {
        return (ListAttributeValue)super.getAttributeValue();
    }

    public int size()
    {
        return _attributeValues.size();
    }

    public List<T> toList()
    {
        return _attributeValues;
    }

    public @Nullable T get(int index)
    {
        // Out-of-range indexes give null instead of throwing: with two items, get(2) and get(-1)
        // both return null.
        return index < size() && index >= 0 ? _attributeValues.get(index) : null;
    }

    public @Nullable T getByType(String type)
    {
        for (T attributeValue : _attributeValues) {
            // Items without a "type" sub-attribute yield null, which never equals the argument, so
            // they are skipped; the first match wins.
            @Nullable String attributeType = attributeValue.getOptionalValue("type", String.class);
            if (type.equals(attributeType)) {
                return attributeValue;
            }
        }
        return null;
    }

    /**
     * Removes an attribute value. If the attribute value is not found, this complex attribute is returned unchanged.
     *
     * @param attribute the attribute to remove
     * @return The result of subtracting the attribute
     */
    public ComplexAttribute<T> remove(T attribute)
    {
        List<T> newList = new ArrayList<>(_attributeValues);
        // List.remove drops only the first item equal to the argument, so an equal duplicate would
        // remain.
        boolean removed = newList.remove(attribute);
        if (removed) {
            return new ComplexAttribute<>(getName(), getAuthority(), newList);
        } else {
            return this;
        }
    }

    /**
     * Removes every attribute value that matches the predicate. If none matches, this complex attribute is returned
     * unchanged.
     */
    public ComplexAttribute<T> remove(Predicate<? super T> predicate)
    {
        List<T> newList = new ArrayList<>(_attributeValues);
        return newList.removeIf(predicate) ? new ComplexAttribute<>(getName(), getAuthority(), newList) : this;
    }

    public ComplexAttribute<T> add(T attribute)
    {
        // The set keeps insertion order and drops equal items, so adding a value equal to an
        // existing one does not grow the list.
        LinkedHashSet<T> newAttributes = new LinkedHashSet<>(_attributeValues.size() + 1);
        newAttributes.addAll(_attributeValues);

        return new ComplexAttribute<>(getName(), getAuthority(), withItems(newAttributes, attribute));
    }

    @Override
    public Attribute withName(String name)
    {
        // Renaming reuses the same item list, and the constructor repeats the primary check.
        return new ComplexAttribute<>(getName().withName(name), getAuthority(), _attributeValues);
    }

    @Override
    public Attribute withName(AttributeName name)
    {
        return new ComplexAttribute<>(name, getAuthority(), _attributeValues);
    }

    @Override
    public Attribute withAuthority(String authority)
    {
        return new ComplexAttribute<>(getName(), authority, _attributeValues);
    }

    public @Nullable T getByValue(String value)
    {
        for (T mapAttributeValue : _attributeValues) {
            @Nullable String attributeValue = mapAttributeValue.getOptionalValue("value", String.class);
            if (value.equals(attributeValue)) {
                return mapAttributeValue;
            }
        }

        return null;
    }

    public @Nullable T getPrimaryOrFirst() {
        @Nullable T primary = getPrimary();
        // Falls back to the first item only when no item is primary and the list is non-empty; an
        // empty list gives null.
        if (primary == null && size() > 0) {
            return get(0);
        } else {
            return primary;
        }
    }

    public boolean isEmpty()
    {
        return _attributeValues.isEmpty();
    }

    private List<T> withItems(LinkedHashSet<T> newAttributes, T attribute)
    {
        // When an equal item is already present, Set.add keeps the existing one, so a non-primary
        // argument does not replace it.
        newAttributes.add(attribute);

        List<T> list = new ArrayList<>(newAttributes);

        // The loop puts the new primary at the position of its equal item and demotes every other
        // primary. This keeps the one-primary check in the constructor from failing.
        if (attribute.isPrimary()) {
            // Example: items [a primary, b], adding primary c: a is replaced by a.nonPrimary(), b
            // stays, and c is appended with its flag kept.
            for (int i = 0; i < list.size(); i++) {
                T item = list.get(i);
                if (item.equals(attribute)) {
                    list.set(i, attribute);
                } else if (item.isPrimary()) {
                    list.set(i, item.nonPrimary());
                }
            }
        }

        return list;
    }

}
