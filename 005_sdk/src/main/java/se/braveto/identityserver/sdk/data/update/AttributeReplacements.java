/*
 * Holds the attributes an update replaces, as an unmodifiable list copied from the iterable passed
 * to of. Iteration, equals and hashCode use only that list, so equality depends on both the
 * elements and their order.
 */
package se.braveto.identityserver.sdk.data.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.braveto.identityserver.sdk.attribute.Attribute;

/**
 * Value object holding the attributes an update replaces in a container, whatever their current values.
 */
public final class AttributeReplacements implements Iterable<Attribute>
{
    /**
     * Shared empty instance. It equals any instance built from an empty iterable, though it is not
     * the same object.
     */
    private static final AttributeReplacements EMPTY = new AttributeReplacements(Collections.emptyList());

    private final List<Attribute> _attributes;

    public static AttributeReplacements empty()
    {
        return EMPTY;
    }

    public static AttributeReplacements of(Iterable<Attribute> attributes)
    {
        List<Attribute> list = new ArrayList<>();
        // Copying into a fresh list lets the caller go on changing its own iterable without
        // affecting this object. A null iterable throws here.
        attributes.forEach(list::add);
        return new AttributeReplacements(Collections.unmodifiableList(list));
    }

    private AttributeReplacements(List<Attribute> attributes)
    {
        _attributes = attributes;
    }

    @Override
    public Iterator<Attribute> iterator()
    {
        return _attributes.iterator();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        return _attributes.equals(((AttributeReplacements) other)._attributes);
    }

    @Override
    public int hashCode()
    {
        return _attributes.hashCode();
    }

    @Override
    public String toString()
    {
        return "AttributeReplacements{" +
                "_attributes=" + _attributes +
                '}';
    }
}
