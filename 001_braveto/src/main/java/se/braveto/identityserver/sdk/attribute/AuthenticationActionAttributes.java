/*
 * Wraps an existing Attributes by sharing its underlying value. Only with(Attribute) is
 * overridden, so the other changing methods still return a plain Attributes.
 */
package se.braveto.identityserver.sdk.attribute;

public final class AuthenticationActionAttributes extends Attributes
{
    /**
     * Built from Attributes.empty(), so it shares EMPTY's value, and empty() returns this one
     * instance each time.
     */
    private final static AuthenticationActionAttributes INSTANCE_EMPTY = fromAttributes(Attributes.empty());

    private AuthenticationActionAttributes(Attributes attributes)
    {
        super(attributes);
    }

    public static AuthenticationActionAttributes fromAttributes(Attributes attributes)
    {
        return new AuthenticationActionAttributes(attributes);
    }

    public static  AuthenticationActionAttributes empty()
    {
        return INSTANCE_EMPTY;
    }

    @Override
    public AuthenticationActionAttributes with(Attribute attribute)
    {
        // super.with returns a plain Attributes, so the result is wrapped again to keep this type.
        return new AuthenticationActionAttributes(super.with(attribute));
    }
}
