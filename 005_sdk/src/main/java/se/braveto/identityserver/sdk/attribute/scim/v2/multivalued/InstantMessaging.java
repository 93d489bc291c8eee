/*
 * Wraps one map of the SCIM ims attribute as an InstantMessaging; of builds a new instance around
 * the given map, and copyOf routes through of so that copies made by the base class come back as
 * this type.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * Entry of the multi-valued "ims" attribute; each change returns a new InstantMessaging.
 */
public final class InstantMessaging extends MultiValuedAttributeValue<InstantMessaging>
{
    private InstantMessaging(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static InstantMessaging of(MapAttributeValue mapAttributeValue)
    {
        return new InstantMessaging(mapAttributeValue);
    }

    @Override
    protected InstantMessaging copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
