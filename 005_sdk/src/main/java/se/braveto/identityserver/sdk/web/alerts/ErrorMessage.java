package se.braveto.identityserver.sdk.web.alerts;

/**
 * A validation message shown to the user with a response.
 */
public interface ErrorMessage
{
}
