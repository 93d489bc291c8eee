package se.braveto.identityserver.sdk.errors;

/**
 * Thrown when an external service, such as a data source, refuses or fails a request.
 */
public class ExternalServiceException extends RuntimeException
{
    /**
     * Unchecked, so data-source code can throw it without declaring it.
     */
    public ExternalServiceException()
    {
    }

    public ExternalServiceException(String message)
    {
        super(message);
    }
}
