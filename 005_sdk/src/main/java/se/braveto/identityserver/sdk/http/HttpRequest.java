package se.braveto.identityserver.sdk.http;

/**
 * An outgoing HTTP request of a plug-in, sent through the server's HTTP clients.
 */
public interface HttpRequest
{
    /**
     * Builds a request; handed out by the server's HTTP clients.
     */
    interface Builder
    {
    }
}
