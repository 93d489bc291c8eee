package se.braveto.identityserver.sdk.web;

/**
 * An incoming HTTP request, handed by the server to a plug-in.
 */
public interface Request
{
}
