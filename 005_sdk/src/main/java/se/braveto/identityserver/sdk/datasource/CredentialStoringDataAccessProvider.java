package se.braveto.identityserver.sdk.datasource;

/**
 * A credential management data access provider that stores the credentials.
 */
public non-sealed interface CredentialStoringDataAccessProvider extends CredentialManagementDataAccessProvider
{
}
