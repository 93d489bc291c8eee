package se.braveto.identityserver.sdk.alarm;

/**
 * Extension of the {@link AlarmException} that gets thrown by a plugin when a connection was established with an
 * external system but has failed when trying to communicate with it.  The main purpose of this class is to send
 * a signal relating to an 'alarm' state when trying to communicate to an external service.
 */
public final class ExternalServiceFailedCommunicationAlarmException extends AlarmException
{
    /**
     * Always raises the failed-communication alarm type, meaning a connection existed but
     * exchanging data with it failed.
     */
    public ExternalServiceFailedCommunicationAlarmException(Throwable cause)
    {
        super(AlarmType.EXTERNAL_SERVICE_FAILED_COMMUNICATION, cause);
    }
}
