package se.braveto.identityserver.sdk.attribute.client.database;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The "jwt_validation" settings of a client that authenticates with a JWT assertion signed by an asymmetric key.
 */
public final class AssertionJwtValidationAttributes extends MapAttributeValue
{
    /**
     * @return null if {@code attributes} is null
     */
    public static @Nullable AssertionJwtValidationAttributes of(@Nullable Iterable<Attribute> attributes)
    {
        return of(attributes, AssertionJwtValidationAttributes.class, AssertionJwtValidationAttributes::new);
    }

    /**
     * Private, so the static of is the only way to create one.
     */
    private AssertionJwtValidationAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }
}
