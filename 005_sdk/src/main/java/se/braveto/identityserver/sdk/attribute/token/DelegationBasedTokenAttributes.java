/*
 * Adds an optional delegation id, read from "delegationId" after the OAuth token checks, to the
 * attributes that access and refresh tokens share; it stays null when absent.
 */
package se.braveto.identityserver.sdk.attribute.token;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attributes;

public abstract class DelegationBasedTokenAttributes extends OAuthTokenAttributes
{
    private static final String DELEGATION_ID_KEY = "delegationId";

    @Nullable
    private final String _delegationId;

    protected DelegationBasedTokenAttributes(Attributes attributes)
    {
        super(attributes);

        _delegationId = getOptionalValue(DELEGATION_ID_KEY, String.class);
    }

    @Nullable
    public String getDelegationId()
    {
        return _delegationId;
    }
}
