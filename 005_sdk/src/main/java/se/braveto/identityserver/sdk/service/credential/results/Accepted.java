/*
 * Singleton accepted-credential result that supplies only its code; it inherits the empty default
 * properties.
 */
package se.braveto.identityserver.sdk.service.credential.results;

import se.braveto.identityserver.sdk.service.credential.CredentialVerificationResultDetails;

/***
 * Credential accepted.
 */
public enum Accepted implements CredentialVerificationResultDetails.AcceptedDetails
{
    INSTANCE;

    @Override
    public String getCode() {
        return "credential.accepted";
    }
}
