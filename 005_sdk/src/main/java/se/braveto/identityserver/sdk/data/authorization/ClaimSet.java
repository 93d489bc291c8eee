package se.braveto.identityserver.sdk.data.authorization;

/**
 * The claims an OAuth request asks for.
 */
public interface ClaimSet
{
}
