package se.braveto.identityserver.sdk.attribute;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.token.KeyBoundTokenAttributes;

/**
 * The confirmation ("cnf", RFC 7800) of a key-bound token, naming the key the token is bound to, such as the
 * "jkt" thumbprint of a DPoP key (RFC 9449) or the "x5t#S256" thumbprint of a client certificate (RFC 8705).
 */
public final class ConfirmationAttributes extends MapAttributeValue
{
    /**
     * @return the "cnf" claim of the token, or null if it has none
     * @throws AttributeValueException if the claim is not a map
     */
    public static @Nullable ConfirmationAttributes fromTokenAttributes(AttributeContainer<?> tokenAttributes)
    {
        // AttributeValueException from here is left to the caller, as documented.
        @Nullable MapAttributeValue value = AttributeValueHelper.getMapAttributeValue(
                tokenAttributes.get(KeyBoundTokenAttributes.CONFIRMATION_KEY));

        return value == null ? null : new ConfirmationAttributes(value);
    }

    /**
     * Private, so instances come only from fromTokenAttributes.
     */
    private ConfirmationAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }
}
