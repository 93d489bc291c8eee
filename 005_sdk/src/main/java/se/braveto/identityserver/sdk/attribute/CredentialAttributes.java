/*
 * Wraps an attribute set as CredentialAttributes, built from an iterable, a map or nothing, and
 * keeps that type when an attribute is added.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.Map;

/**
 * <p>
 * The CredentialAttributes contains information about the authentication method used and/or level of assurance.
 * </p>
 */
public final class CredentialAttributes extends Attributes
{
    private CredentialAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }

    public static CredentialAttributes of(Iterable<Attribute> attributes)
    {
        return new CredentialAttributes(attributes);
    }

    public static CredentialAttributes fromMap(Map<String, ?> map)
    {
        return new CredentialAttributes(Attributes.fromMap(map));
    }

    public static CredentialAttributes empty()
    {
        return new CredentialAttributes(Attributes.empty());
    }

    @Override
    public CredentialAttributes with(Attribute attribute)
    {
        // Rewraps the result of super.with through of, so chained calls keep getting a
        // CredentialAttributes back.
        return of(super.with(attribute));
    }
}
