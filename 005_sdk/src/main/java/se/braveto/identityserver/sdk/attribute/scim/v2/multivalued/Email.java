/*
 * Wraps one email entry of a multi-valued attribute. The two-argument factory builds its map from
 * a "value" and a "primary" flag, and copyOf lets the inherited with-methods return an Email.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class Email extends MultiValuedAttributeValue<Email>
{
    private Email(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static Email of(MapAttributeValue mapAttributeValue)
    {
        return new Email(mapAttributeValue);
    }

    public static Email of(String value, boolean isPrimary)
    {
        return of(MapAttributeValue.of(Attributes.of(
                MultiValuedAttributeValue.VALUE, value,
                "primary", isPrimary)));
    }

    /**
     * Rewraps an updated map as a new Email, which recomputes the significant value in the
     * constructor.
     */
    @Override
    protected Email copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
