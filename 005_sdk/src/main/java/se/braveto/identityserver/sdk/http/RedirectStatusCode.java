package se.braveto.identityserver.sdk.http;

/**
 * The status codes a redirect can be answered with.
 */
public enum RedirectStatusCode
{
}
