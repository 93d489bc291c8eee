package se.braveto.identityserver.sdk.service.credential;

import java.util.Map;

/**
 * Details about the result of a credential verification
 */
public sealed interface CredentialVerificationResultDetails
{
    /**
     * Identifies the outcome, and can serve as a key for localized messages. ExpiredPassword
     * shares its code with ResetPassword, so codes are not unique per type.
     */
    String getCode();

    /**
     * Additional properties.<br />
     * These properties is designed to be able to produce localized messages, in the real UI when rendering the details to the user.
     */
    default Map<String, Object> getProperties()
    {
        // The default is an empty immutable map, so details without parameters need no override.
        return Map.of();
    }

    /**
     * The credential was accepted.
     */
    non-sealed interface AcceptedDetails extends CredentialVerificationResultDetails
    {
    }

    /**
     * Some additional action is required from the user process the request.
     */
    non-sealed interface RequiredActionDetails extends CredentialVerificationResultDetails
    {
    }

    /**
     * The credential was rejected.
     */
    non-sealed interface RejectedDetails extends CredentialVerificationResultDetails
    {
    }
}
