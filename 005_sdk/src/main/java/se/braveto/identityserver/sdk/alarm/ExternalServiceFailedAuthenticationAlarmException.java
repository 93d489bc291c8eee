package se.braveto.identityserver.sdk.alarm;

/**
 * Extension of the {@link AlarmException} that gets thrown by a plugin when the credentials provided to the
 * plugin fails to grant access to the external service it is trying to communicate with.
 */
public final class ExternalServiceFailedAuthenticationAlarmException extends AlarmException
{
    /**
     * Always raises the failed-authentication alarm type; the cause carries the underlying failure
     * from the external service.
     */
    public ExternalServiceFailedAuthenticationAlarmException(Throwable cause)
    {
        super(AlarmType.EXTERNAL_SERVICE_FAILED_AUTHENTICATION, cause);
    }
}
