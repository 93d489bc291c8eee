package se.braveto.identityserver.sdk.authorization;

/**
 * A message telling why an authorization was denied.
 */
public interface AuthorizationErrorMessage
{
}
