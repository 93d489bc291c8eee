/*
 * Signals a failed verification by a credential manager for a subject; it adds nothing to
 * CredentialManagerEvent, so its map and toString come from that class.
 */
package se.braveto.identityserver.sdk.data.events;

import se.braveto.identityserver.sdk.Nullable;

public class FailedVerificationCredentialManagerEvent extends CredentialManagerEvent
{
    public FailedVerificationCredentialManagerEvent(String credentialManagerId,
                                                    String subjectId, @Nullable RequestEventData requestEventData)
    {
        super(credentialManagerId, subjectId, requestEventData);
    }
}
