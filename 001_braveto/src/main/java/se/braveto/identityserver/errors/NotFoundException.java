/*
 * Exception for a missing resource: HTTP 404 with message id "system.status.not.found", defaulting
 * to GENERIC_ERROR and the description "resource not found".
 */
package se.braveto.identityserver.errors;

import se.braveto.identityserver.sdk.errors.ErrorCode;

public class NotFoundException extends SystemRuntimeException
{
    public NotFoundException()
    {
        this(ErrorCode.GENERIC_ERROR, "resource not found");
    }

    public NotFoundException(ErrorCode errorCode, String detailErrorMessage)
    {
        super(404, "system.status.not.found", errorCode, detailErrorMessage);
    }
}
