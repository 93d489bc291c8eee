/*
 * Holds the attributes an update adds as an unmodifiable list that is copied from any iterable
 * when the object is built. Iteration, equals and hashCode all go through that list, so two
 * instances with the same attributes in the same order are equal. A null iterable fails in forEach
 * before any instance exists.
 */
package se.braveto.identityserver.sdk.data.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.braveto.identityserver.sdk.attribute.Attribute;

/**
 * Value object holding the attributes an update adds to a container; an added value of a multi-valued attribute joins its existing values.
 */
public final class AttributeAdditions implements Iterable<Attribute>
{
    /**
     * One shared empty instance. of with an empty iterable still builds a new instance, but it
     * equals this one because both lists are empty.
     */
    private static final AttributeAdditions EMPTY = new AttributeAdditions(Collections.emptyList());

    private final List<Attribute> _attributes;

    public static AttributeAdditions empty()
    {
        return EMPTY;
    }

    public static AttributeAdditions of(Iterable<Attribute> attributes)
    {
        // The copy is taken first, so later changes to the caller's iterable don't reach this
        // object.
        List<Attribute> list = new ArrayList<>();
        attributes.forEach(list::add);
        return new AttributeAdditions(Collections.unmodifiableList(list));
    }

    private AttributeAdditions(List<Attribute> attributes)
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
        return _attributes.equals(((AttributeAdditions) other)._attributes);
    }

    @Override
    public int hashCode()
    {
        return _attributes.hashCode();
    }

    @Override
    public String toString()
    {
        return "AttributeAdditions{" +
                "_attributes=" + _attributes +
                '}';
    }
}
