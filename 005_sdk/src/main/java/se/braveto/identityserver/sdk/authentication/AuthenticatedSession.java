package se.braveto.identityserver.sdk.authentication;

/**
 * One authenticated session of the user, see {@link AuthenticatedSessions}.
 */
public interface AuthenticatedSession
{
}
