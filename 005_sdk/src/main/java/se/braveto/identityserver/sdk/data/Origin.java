package se.braveto.identityserver.sdk.data;

/**
 * Represents a specific origin with protocol, and host and port both required.
 */
public interface Origin
{
    /**
     * The protocol to use for this origin. This will include the complete URL scheme, for example "https" or "gopher".
     *
     * @return The protocol.
     */
    String getProtocol();

    /**
     * The host used for this origin. This will be a hostname for some URL schemes.
     *
     * @return The host for this origin.
     */
    String getHost();

    /**
     * The port used by this URL scheme, or the standard port for this URL scheme.
     *
     * @return The port number.
     */
    int getPort();
}
