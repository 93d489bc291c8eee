package se.braveto.identityserver.sdk.data;

import java.io.Serializable;
import java.net.URL;

/**
 * Represents an allowed origin, which is either a direct origin or a pattern.
 */
public interface AllowedOrigin extends Serializable
{
    /**
     * Determines whether this is an origin.
     *
     * @return Whether this is an origin.
     */
    boolean isOrigin();

    /**
     * Converts this to an Origin with specific protocol, host and port.
     *
     * @return An Origin.
     */
    Origin toOrigin();

    /**
     * Determines whether this matches the specified origin or URL.
     *
     * @param origin The origin to test against.
     * @param url    The URL to test against.
     * @return Whether this matches the given parameters.
     */
    boolean matches(Origin origin, URL url);
}
