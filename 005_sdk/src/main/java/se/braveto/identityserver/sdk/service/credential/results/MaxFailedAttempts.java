/*
 * Immutable rejection result that holds an attempt limit and the current failure count, and passes
 * both to UI message rendering through getProperties.
 */
package se.braveto.identityserver.sdk.service.credential.results;

import java.util.Map;

import se.braveto.identityserver.sdk.service.credential.CredentialVerificationResultDetails;

/**
 * The user has reached the maximum number of failed attempts.
 */
public final class MaxFailedAttempts implements CredentialVerificationResultDetails.RejectedDetails
{
    private final int _maximumFailedAttempts;
    private final int _failedAttempts;

    /**
     * The limit comes first and the count second, and both are stored as given.
     */
    public MaxFailedAttempts(int maximumFailedAttempts, int failedAttempts)
    {
        _maximumFailedAttempts = maximumFailedAttempts;
        _failedAttempts = failedAttempts;
    }

    @Override
    public String getCode() {
        return "credential.rejected.incorrect.max_failed_attempts";
    }

    public int getMaximumFailedAttempts()
    {
        return _maximumFailedAttempts;
    }

    public int getFailedAttempts()
    {
        return _failedAttempts;
    }

    @Override
    public Map<String, Object> getProperties() {
        // Both ints are boxed into an immutable map, so (5, 5) yields {maximumFailedAttempts=5,
        // failedAttempts=5}.
        return Map.of(
                "maximumFailedAttempts", _maximumFailedAttempts,
                "failedAttempts", _failedAttempts
        );
    }
}
