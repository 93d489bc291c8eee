package se.braveto.identityserver.sdk.alarm;

/**
 * Thrown by a plug-in to raise an alarm of the given type; the cause is the failure behind it.
 */
public abstract class AlarmException extends RuntimeException
{
    private final AlarmType _alarmType;

    protected AlarmException(AlarmType alarmType, Throwable cause)
    {
        // Throwable(cause) sets the message to cause.toString(), or to null when the cause is
        // null.
        super(cause);
        _alarmType = alarmType;
    }

    public AlarmType getAlarmType()
    {
        return _alarmType;
    }
}
