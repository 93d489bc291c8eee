package se.braveto.identityserver.sdk.errors;

/**
 * Thrown to indicate that a conflict occurred due to the passed username.
 */
public class UsernameConflictException extends ConflictException
{
}
