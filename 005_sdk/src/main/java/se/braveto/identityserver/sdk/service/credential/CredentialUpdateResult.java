package se.braveto.identityserver.sdk.service.credential;

/**
 * The result of a credential update.
 */
public sealed interface CredentialUpdateResult
{
    /**
     * The credential was rejected.
     */
    non-sealed interface Rejected extends CredentialUpdateResult
    {
    }
}
