package se.braveto.identityserver.sdk.haapi;

import java.util.Arrays;
import java.util.List;

/**
 * A HAAPI message, given by a message key and the arguments of its template.
 */
public record Message(String key, List<Object> arguments)
{
    /**
     * The arguments fill the message template of the key in order; a null argument is kept.
     */
    public static Message ofKey(String key, Object... arguments)
    {
        // Arrays.asList gives a fixed-size list over the array, so add and remove throw; calling
        // with no arguments gives an empty list.
        return new Message(key, Arrays.asList(arguments));
    }
}
