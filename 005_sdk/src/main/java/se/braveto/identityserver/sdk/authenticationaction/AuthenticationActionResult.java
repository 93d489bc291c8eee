package se.braveto.identityserver.sdk.authenticationaction;

/**
 * The result of an authentication action.
 */
public interface AuthenticationActionResult
{
}
