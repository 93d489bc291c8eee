package se.braveto.identityserver.sdk.service.credential.results;

import se.braveto.identityserver.sdk.service.credential.CredentialVerificationResultDetails;

/**
 * Password used is expired and must be reset to be able to continue.
 */
public enum ResetPassword implements CredentialVerificationResultDetails.RequiredActionDetails
{
    /**
     * A single shared constant, since the reset requirement carries no per-result data.
     */
    INSTANCE;

    @Override
    public String getCode() {
        // ExpiredPassword returns this same code, so changing it changes both.
        return "credential.requiredAction.resetPassword";
    }
}
