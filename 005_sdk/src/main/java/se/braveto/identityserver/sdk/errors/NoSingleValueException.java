package se.braveto.identityserver.sdk.errors;

/**
 * Thrown when a value that must be single holds several values.
 */
public class NoSingleValueException extends Exception
{
}
