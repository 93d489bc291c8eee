/*
 * Wraps one map of the SCIM addresses attribute as an Address; of and copyOf both build a new
 * instance around the given map, and copyOf is the hook through which the base class gets its
 * results back typed as Address.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2;

import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.MultiValuedAttributeValue;

/**
 * Address entry of the multi-valued "addresses" attribute (RFC 7643 4.1.2).
 */
public final class Address extends MultiValuedAttributeValue<Address>
{
    private Address(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static Address of(MapAttributeValue mapAttributeValue)
    {
        return new Address(mapAttributeValue);
    }

    @Override
    protected Address copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
