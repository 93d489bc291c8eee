package se.braveto.identityserver.sdk.claims;

/**
 * Where the value of a claim comes from, see {@link ClaimConfig#getClaimValueSource()}.
 */
public interface ClaimValueSource
{
}
