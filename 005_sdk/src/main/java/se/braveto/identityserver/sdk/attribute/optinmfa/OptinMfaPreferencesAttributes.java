/*
 * Wraps the opt-in MFA preferences of an account as a map attribute value; of hands the given
 * attributes straight to the private constructor, so each call builds a new instance.
 */
package se.braveto.identityserver.sdk.attribute.optinmfa;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The map of the opt-in MFA preferences of an account.
 */
public final class OptinMfaPreferencesAttributes extends MapAttributeValue
{
    public static OptinMfaPreferencesAttributes of(Iterable<Attribute> attributes)
    {
        return new OptinMfaPreferencesAttributes(attributes);
    }

    private OptinMfaPreferencesAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }
}
