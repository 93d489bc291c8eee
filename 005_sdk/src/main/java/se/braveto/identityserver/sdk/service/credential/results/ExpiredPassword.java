/*
 * Singleton required-action result for an expired password that carries no properties.
 */
package se.braveto.identityserver.sdk.service.credential.results;

import se.braveto.identityserver.sdk.service.credential.CredentialVerificationResultDetails;

/**
 * Password has expired.
 */
public enum ExpiredPassword implements CredentialVerificationResultDetails.RequiredActionDetails
{
    INSTANCE;

    @Override
    public String getCode() {
        // Reuses the reset-password code, so callers see both results alike.
        return ResetPassword.INSTANCE.getCode();
    }
}
