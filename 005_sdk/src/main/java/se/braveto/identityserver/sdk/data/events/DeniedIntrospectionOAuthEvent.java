/*
 * Records a refused introspection by a client; it passes only the client and profile to
 * OAuthEvent, with no requesting subject.
 */
package se.braveto.identityserver.sdk.data.events;

import se.braveto.identityserver.sdk.oauth.ClientIdentifier;

public class DeniedIntrospectionOAuthEvent extends OAuthEvent
{
    public DeniedIntrospectionOAuthEvent(ClientIdentifier clientIdentifier, String profileId)
    {
        super(clientIdentifier, null, profileId);
    }
}
