package se.braveto.identityserver.sdk.oauth;

/**
 * An OAuth client, handed by the server to a plug-in.
 */
public interface OAuthClient
{
}
