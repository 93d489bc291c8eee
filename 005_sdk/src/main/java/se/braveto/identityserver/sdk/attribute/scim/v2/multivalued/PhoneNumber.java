/*
 * Wraps one phone number entry of a multi-valued attribute. The two-argument factory builds its
 * map from a "value" and a "primary" flag, and copyOf lets the inherited with-methods such as
 * withType return a PhoneNumber.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class PhoneNumber extends MultiValuedAttributeValue<PhoneNumber>
{
    private PhoneNumber(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static PhoneNumber of(MapAttributeValue mapAttributeValue)
    {
        return new PhoneNumber(mapAttributeValue);
    }

    public static PhoneNumber of(String value, boolean isPrimary)
    {
        return of(MapAttributeValue.of(Attributes.of(
                MultiValuedAttributeValue.VALUE, value,
                "primary", isPrimary)));
    }

    /**
     * Rewraps an updated map as a new PhoneNumber, which recomputes the significant value in the
     * constructor.
     */
    @Override
    protected PhoneNumber copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
