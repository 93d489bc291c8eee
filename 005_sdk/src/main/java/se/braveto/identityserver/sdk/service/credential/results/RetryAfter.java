package se.braveto.identityserver.sdk.service.credential.results;

import java.time.Instant;
import java.util.Map;

import se.braveto.identityserver.sdk.service.credential.CredentialVerificationResultDetails;

/**
 * Result from an authenticator that cannot be used again until after a specific date.
 */
public class RetryAfter implements CredentialVerificationResultDetails.RejectedDetails
{
    private final Instant _lockoutEnd;

    public RetryAfter(Instant lockoutEnd)
    {
        // Not checked for null. A null value fails only later, in getProperties.
        _lockoutEnd = lockoutEnd;
    }

    @Override
    public String getCode() {
        return "credential.rejected.retryAfter";
    }

    /**
     * Get the lockout end.
     */
    public Instant getLockoutEnd()
    {
        return _lockoutEnd;
    }

    @Override
    public Map<String, Object> getProperties() {
        // Exposed as epoch seconds, dropping sub-second precision. A null lockout end throws
        // NullPointerException here, because it is dereferenced and Map.of rejects null values.
        return Map.of("lockoutEnd", _lockoutEnd.getEpochSecond());
    }
}
