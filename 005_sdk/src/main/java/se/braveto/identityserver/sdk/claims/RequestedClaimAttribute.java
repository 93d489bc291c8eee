package se.braveto.identityserver.sdk.claims;

/**
 * An attribute that a requested claim is made from.
 */
public interface RequestedClaimAttribute
{
    /**
     * The name of the attribute whose value fills the requested claim.
     */
    String getAttributeName();
}
