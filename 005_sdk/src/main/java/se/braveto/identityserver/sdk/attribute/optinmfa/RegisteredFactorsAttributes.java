/*
 * Wraps the factors an account has registered for opt-in MFA as a map attribute value, built
 * either from given attributes through of or taken as the shared empty instance.
 */
package se.braveto.identityserver.sdk.attribute.optinmfa;

import java.util.List;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The map of the factors an account has registered for opt-in MFA.
 */
public final class RegisteredFactorsAttributes extends MapAttributeValue
{
    /**
     * Built once from an empty list and handed out by empty(), so every call to empty() returns
     * this same instance.
     */
    private static final RegisteredFactorsAttributes EMPTY = new RegisteredFactorsAttributes(List.of());

    public static RegisteredFactorsAttributes empty()
    {
        return EMPTY;
    }

    public static RegisteredFactorsAttributes of(Iterable<Attribute> attributes)
    {
        return new RegisteredFactorsAttributes(attributes);
    }

    private RegisteredFactorsAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }
}
