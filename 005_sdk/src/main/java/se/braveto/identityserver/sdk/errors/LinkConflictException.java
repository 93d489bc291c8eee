package se.braveto.identityserver.sdk.errors;

/**
 * Thrown when an account link conflicts with an existing one.
 */
public class LinkConflictException extends Exception
{
}
