package se.braveto.identityserver.sdk.alarm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Enumeration containing acceptable alarm types
 */
public enum AlarmType
{
    /**
     * To be used if there is a failure when attempting to communicate with an external service.  Unlike the
     * EXTERNAL_SERVICE_FAILED_CONNECTION, this alarm is used when a connection is successfully established but
     * unable to communicate with the client (i.e. getting HTTP 5xx status code from web-based API, etc).
     */
    EXTERNAL_SERVICE_FAILED_COMMUNICATION("failed-communication"),

    /**
     * To be use if there is a failure when attempting to connect with an external service. Unlike the
     * EXTERNAL_SERVICE_FAILED_COMMUNICATION, this alarm is used when we are unable to successfully establish a
     * connection to the client (i.e. unable to resolve host name to connect, unable to connect to LDAP server, etc)
     */
    EXTERNAL_SERVICE_FAILED_CONNECTION("failed-connection"),

    /**
     * To be used during the authentication process.  This alarm should be used when the credentials provided
     * by us to access external services do not provide access to the service that we need to communicate with
     * or are no longer acceptable.
     */
    EXTERNAL_SERVICE_FAILED_AUTHENTICATION("failed-authentication"),

    /**
     * This alarm type is for warning users that if a connection to a service takes a long time that might need to be
     * attended to.
     */
    EXTERNAL_SERVICE_SLOW_CONNECTION("slow-connection"),

    /**
     * This is used for when the alarm is considered temporary or expiring in nature.  To be used when some sort of
     * cleanup may need to be done.
     */
    EXPIRY("expiry");

    /**
     * The prefix lets each type be looked up both bare and in its prefixed config form.
     */
    private static final String CONFIG_PREFIX = "alde:";
    private final String _type;
    private static final Map<String, AlarmType> _alarmTypeMap;

    /**
     * Each type is registered twice, once bare and once with the prefix, so lookups accept either
     * spelling; with five types the map holds ten keys.
     */
    static
    {
        final HashMap<String, AlarmType> alarmTypeMap = new HashMap<>(10);

        for (AlarmType alarmType : AlarmType.values())
        {
            alarmTypeMap.put(alarmType._type, alarmType);
            alarmTypeMap.put(CONFIG_PREFIX + alarmType._type, alarmType);
        }

        // The map is wrapped read-only after filling, so the lookups below cannot be changed after
        // class initialization.
        _alarmTypeMap = Collections.unmodifiableMap(alarmTypeMap);
    }

    AlarmType(String type)
    {
        _type = type;
    }

    /**
     * True for either the bare or the prefixed form of a known type; the lookup is case-sensitive.
     */
    public static boolean isAcceptable(String string)
    {
        return _alarmTypeMap.containsKey(string);
    }

    /**
     * Returns null for unknown strings, so callers must check before use.
     */
    @Nullable
    public static AlarmType fromString(String type)
    {
        return _alarmTypeMap.get(type);
    }

    /**
     * Returns the bare form without the prefix; both this and the prefixed form round-trip through
     * fromString.
     */
    @Override
    public String toString()
    {
        return _type;
    }

    public String toPrefixedString()
    {
        return CONFIG_PREFIX + _type;
    }
}
