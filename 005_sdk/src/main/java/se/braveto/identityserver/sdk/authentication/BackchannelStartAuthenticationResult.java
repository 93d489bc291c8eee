/*
 * Represents either success or an error with a code and an optional message. Whether the error
 * code is null alone decides which. Results are built only through ok and the two error factories.
 * The error getters throw IllegalStateException on a success, so callers should check isError or
 * isSuccess first.
 */
package se.braveto.identityserver.sdk.authentication;

import se.braveto.identityserver.sdk.Nullable;

/**
 *
 * The result object holding success or error code and possibly a message for the
 * start Backchannel Authentication call.
 *
 */
public final class BackchannelStartAuthenticationResult
{
    @Nullable
    private final String _errorCode;

    @Nullable
    private final String _errorMessage;

    public static BackchannelStartAuthenticationResult ok()
    {
        return new BackchannelStartAuthenticationResult(null, null);
    }

    public static BackchannelStartAuthenticationResult error(String errorCode)
    {
        return error(errorCode, null);
    }

    public static BackchannelStartAuthenticationResult error(String errorCode, @Nullable String errorMessage)
    {
        // This check runs only when assertions are enabled. Otherwise a null code produces a
        // result that reports success.
        assert errorCode != null : "Can not represent an error result without errorCode";
        return new BackchannelStartAuthenticationResult(errorCode, errorMessage);
    }

    private BackchannelStartAuthenticationResult(@Nullable String errorCode, @Nullable String errorMessage)
    {
        _errorCode = errorCode;
        _errorMessage = errorMessage;
    }

    public String getErrorCode()
    {

        if (_errorCode == null)
        {
            throw new IllegalStateException("Result is not an error");
        }
        return _errorCode;
    }

    public String getErrorMessage()
    {
        // Only the code is checked, not the message. An error built without a message therefore
        // returns null here instead of throwing.
        if (_errorCode == null)
        {
            throw new IllegalStateException("Result is not an error");
        }
        return _errorMessage;
    }

    public boolean isSuccess()
    {
        return _errorCode == null;
    }

    public boolean isError()
    {
        return _errorCode != null;
    }

    @Override
    public String toString()
    {
        if (isSuccess())
        {
            return "success";
        }
        // For example, error("e1") prints e1, while error("e1", "msg") prints e1:msg.
        if (_errorMessage == null)
        {
            return _errorCode;
        }
        return String.format("%s:%s", _errorCode, _errorMessage);
    }
}
