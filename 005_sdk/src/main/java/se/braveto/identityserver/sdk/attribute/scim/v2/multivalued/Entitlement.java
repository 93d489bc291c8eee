/*
 * Wraps one map of the SCIM entitlements attribute; of builds a new Entitlement around the given
 * map, and copyOf routes through of so that copies made by the base class come back typed as
 * Entitlement.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * Entry of the multi-valued "entitlements" attribute; each change returns a new Entitlement.
 */
public final class Entitlement extends MultiValuedAttributeValue<Entitlement>
{
    private Entitlement(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static Entitlement of(MapAttributeValue mapAttributeValue)
    {
        return new Entitlement(mapAttributeValue);
    }

    @Override
    protected Entitlement copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
