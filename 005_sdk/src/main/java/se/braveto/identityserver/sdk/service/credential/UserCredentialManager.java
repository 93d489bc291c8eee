package se.braveto.identityserver.sdk.service.credential;

/**
 * Manages the credentials of users, see
 * {@link se.braveto.identityserver.sdk.service.AccountManager#withCredentialManager}.
 */
public interface UserCredentialManager
{
}
