package se.braveto.identityserver.sdk.errors;

/**
 * Thrown to indicate that a conflict occurred due to the passed email.
 */
public class EmailConflictException extends ConflictException
{
}
