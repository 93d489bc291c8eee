package se.braveto.identityserver.sdk.data.authorization;

/**
 * The status of a delegation.
 */
public enum DelegationStatus
{
}
