package se.braveto.identityserver.sdk.data.events;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Credential Manager event for when a password has been updated.
 */
public class PasswordUpdatedCredentialManagerEvent extends CredentialManagerEvent
{
    public PasswordUpdatedCredentialManagerEvent(String credentialManagerId, String subjectId,
            @Nullable RequestEventData requestEventData)
    {
        // Adds no fields; the event type alone tells this case apart from other credential manager
        // events.
        super(credentialManagerId, subjectId, requestEventData);
    }
}
