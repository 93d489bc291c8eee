package se.braveto.identityserver.sdk.service.authenticationaction;

/**
 * Describes a configured authenticator.
 */
public interface AuthenticatorDescriptor
{
}
