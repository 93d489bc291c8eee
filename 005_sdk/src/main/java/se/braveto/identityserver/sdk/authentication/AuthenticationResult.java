package se.braveto.identityserver.sdk.authentication;

/**
 * The result of a user authentication.
 */
public interface AuthenticationResult
{
}
