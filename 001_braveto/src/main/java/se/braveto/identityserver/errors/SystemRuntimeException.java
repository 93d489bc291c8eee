/*
 * Base runtime exception that carries an HTTP status, a message id, an error code string and a
 * free-text description. Subclasses such as NotFoundException fix the status and id. Every
 * constructor chains down to the four-argument form, which forces an out-of-range status to 500.
 * getMessage returns the description rather than the code given to the superclass.
 * defaultErrorTemplateFor builds a view path from any status value.
 */
package se.braveto.identityserver.errors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.sdk.errors.ErrorCode;
import se.braveto.identityserver.util.Joiners;

public class SystemRuntimeException extends RuntimeException
{
    private static final Logger _logger = LoggerFactory.getLogger(SystemRuntimeException.class);
    private static final String NO_DESCRIPTION = "";

    protected final int _httpStatus;
    protected final String _errorMessageId;
    protected final String _errorCode;
    protected final String _errorDescription;
    private boolean _useDefaultErrorTemplate = true;

    public SystemRuntimeException(int httpStatus, String errorMessageId)
    {
        this(httpStatus, errorMessageId, ErrorCode.GENERIC_ERROR);
    }

    public SystemRuntimeException(int httpStatus, String errorMessageId, ErrorCode errorCode)
    {
        this(httpStatus, errorMessageId, errorCode, NO_DESCRIPTION);
    }

    public SystemRuntimeException(int httpStatus, String errorMessageId, ErrorCode errorCode, String errorDescription)
    {
        // The enum is stored as its toString text, so a null errorCode throws a
        // NullPointerException here.
        this(httpStatus, errorMessageId, errorCode.toString(), errorDescription);
    }

    /**
     * Only statuses from 200 to 599 are kept: 404 stays 404, while 199 or 600 is logged at trace
     * level and becomes 500.
     */
    public SystemRuntimeException(int httpStatus,
                                  String errorMessageId,
                                  String errorCode,
                                  String errorDescription)
    {
        // The superclass message is set to the code, but the getMessage override below hides it,
        // so callers see the description instead.
        super(errorCode);
        if (httpStatus < 200 || httpStatus >= 600)
        {
            _logger.trace("An exception was thrown with an invalid status code of {}. Overriding with 500",
                    httpStatus);
            httpStatus = 500;
        }
        _httpStatus = httpStatus;
        _errorMessageId = errorMessageId;
        _errorCode = errorCode;
        _errorDescription = errorDescription;
    }


    public int getHttpStatus()
    {
        return _httpStatus;
    }

    void setUseDefaultErrorTemplate(boolean useDefaultErrorTemplate)
    {
        _useDefaultErrorTemplate = useDefaultErrorTemplate;
    }

    public String getErrorMessageId()
    {
        return _errorMessageId;
    }

    public String getErrorCode()
    {
        return _errorCode;
    }

    /**
     * Returns the description, which is the empty string when the exception was built without one.
     */
    @Override
    public String getMessage()
    {
        return _errorDescription;
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
                .append("_httpStatus", _httpStatus)
                .append("_errorMessageId", _errorMessageId)
                .append("_errorCode", _errorCode)
                .append("_errorDescription", _errorDescription)
                .toString();
    }

    /**
     * Joins "views", "error", the status text and "index" through Joiners.joinPath. For example,
     * 404 gives a path made of views, error, 404 and index. A null status throws a
     * NullPointerException.
     */
    public static String defaultErrorTemplateFor(Object httpStatus)
    {
        return Joiners.joinPath("views", "error", httpStatus.toString(), "index");
    }
}
