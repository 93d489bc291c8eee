package se.braveto.identityserver.sdk.attribute.token;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.ConfirmationAttributes;

/**
 * This interface is meant as a marker for natural token attribute implementations that are key bound in some way.
 */
public interface KeyBoundTokenAttributes
{

    /**
     * The key 'cnf' indicates, in a token, the key which the token is associated with.
     * @return The {@link ConfirmationAttributes} if the cnf claim is present, otherwise null.
     */
    public @Nullable ConfirmationAttributes getConfirmationAttributes();

    /**
     * This is the claim name that ConfirmationAttributes.fromTokenAttributes is expected to look
     * up.
     */
    String CONFIRMATION_KEY = "cnf";
}
