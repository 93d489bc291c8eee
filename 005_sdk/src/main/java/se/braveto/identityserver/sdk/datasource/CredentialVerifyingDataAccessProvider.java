package se.braveto.identityserver.sdk.datasource;

/**
 * A credential management data access provider that verifies the credentials itself.
 */
public non-sealed interface CredentialVerifyingDataAccessProvider extends CredentialManagementDataAccessProvider
{
}
