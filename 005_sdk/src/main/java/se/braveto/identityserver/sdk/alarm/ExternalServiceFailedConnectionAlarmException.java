package se.braveto.identityserver.sdk.alarm;

/**
 * Extension of the {@link AlarmException} that gets thrown by a plugin when a connection was unable to be
 * re-established with an external resource, and could not recover.
 */
public final class ExternalServiceFailedConnectionAlarmException extends AlarmException
{
    /**
     * Always raises the failed-connection alarm type, for when no connection could be established
     * at all.
     */
    public ExternalServiceFailedConnectionAlarmException(Throwable cause)
    {
        super(AlarmType.EXTERNAL_SERVICE_FAILED_CONNECTION, cause);
    }
}
