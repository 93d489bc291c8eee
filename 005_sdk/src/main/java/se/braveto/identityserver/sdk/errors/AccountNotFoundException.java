package se.braveto.identityserver.sdk.errors;

/**
 * Thrown when an account that an operation needs does not exist.
 */
public class AccountNotFoundException extends Exception
{
}
