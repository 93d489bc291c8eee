package se.braveto.identityserver.sdk.errors;

/**
 * Thrown to indicate that a conflict occurred due to the passed phone number.
 */
public class PhoneNumberConflictException extends ConflictException
{
}
