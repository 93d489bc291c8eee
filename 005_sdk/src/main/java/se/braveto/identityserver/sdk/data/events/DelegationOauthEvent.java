/*
 * Base for OAuth events about a delegation; the requesting client and subject may be null and pass
 * straight to OAuthEvent, and asMap adds the delegation's own map form under the key delegation.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.data.authorization.Delegation;
import se.braveto.identityserver.sdk.oauth.ClientIdentifier;

public abstract class DelegationOauthEvent extends OAuthEvent
{
    private final Delegation _delegation;

    public DelegationOauthEvent(Delegation delegation,
                                @Nullable ClientIdentifier requestingClientIdentifier,
                                @Nullable String requestingSubject, String profileId)
    {
        super(requestingClientIdentifier, requestingSubject, profileId);
        _delegation = delegation;
    }

    public Delegation getDelegation()
    {
        return _delegation;
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();
        // getDelegation().asMap() is called unconditionally, so the delegation passed to the
        // constructor must not be null.
        result.put("delegation", getDelegation().asMap());
        return result;
    }
}
