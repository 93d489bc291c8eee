package se.braveto.identityserver.sdk.attribute.scim.v2;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The SCIM "name" attribute of a user (RFC 7643 4.1.1), such as givenName and familyName.
 */
public final class Name extends MapAttributeValue
{
    public static Name of(MapAttributeValue mapAttributeValue)
    {
        // No key is checked here; any map value, including an empty one, becomes a Name.
        return new Name(mapAttributeValue);
    }

    private Name(Iterable<Attribute> attributes)
    {
        super(attributes);
    }
}
