/*
 * Wraps one group entry of a multi-valued attribute. The two-argument factory builds its map from
 * a "value" and a "primary" flag, and copyOf lets the inherited with-methods return a Group.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public class Group extends MultiValuedAttributeValue<Group>
{
    private Group(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static Group of(MapAttributeValue mapAttributeValue)
    {
        return new Group(mapAttributeValue);
    }

    public static Group of(String value, boolean isPrimary)
    {
        return of(MapAttributeValue.of(Attributes.of(
                MultiValuedAttributeValue.VALUE, value,
                "primary", isPrimary)));
    }

    /**
     * Rewraps an updated map as a new Group, which recomputes the significant value in the
     * constructor.
     */
    @Override
    protected Group copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
