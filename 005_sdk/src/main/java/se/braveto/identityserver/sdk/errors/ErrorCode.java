package se.braveto.identityserver.sdk.errors;

import java.util.Locale;

/**
 * The error codes that the server sends with an error; {@link #toString()} gives the code as it goes on the wire.
 */
public enum ErrorCode
{
    GENERIC_ERROR,
    INVALID_REQUEST,
    INVALID_SERVER_STATE;

    @Override
    public String toString()
    {
        // Locale.ROOT keeps the lowering the same whatever the default locale is; INVALID_REQUEST
        // becomes "invalid_request".
        return name().toLowerCase(Locale.ROOT);
    }
}
