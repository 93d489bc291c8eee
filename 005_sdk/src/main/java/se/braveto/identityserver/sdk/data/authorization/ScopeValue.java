package se.braveto.identityserver.sdk.data.authorization;

/**
 * A scope of an OAuth request.
 */
public interface ScopeValue
{
}
