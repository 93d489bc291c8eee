/*
 * Base conflict error, with or without a message, extended by the email, phone-number and username
 * conflict exceptions.
 */
package se.braveto.identityserver.sdk.errors;

public class ConflictException extends ExternalServiceException
{
    public ConflictException()
    {
    }

    public ConflictException(String message)
    {
        super(message);
    }
}
