package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.http.HttpMethod;

/**
 * Contains data about the flow step which produced an event.
 */
public final class RequestEventData
{
    private final HttpMethod _method;
    private final String _url;
    private final String _clientIpAddress;

    public RequestEventData(HttpMethod method, String url, String clientIpAddress)
    {
        _method = method;
        _url = url;
        _clientIpAddress = clientIpAddress;
    }

    /**
     * Gets the {@link HttpMethod} used for the request.
     *
     * @return the {@link HttpMethod} used for the request
     */
    public HttpMethod getMethod()
    {
        return _method;
    }

    /**
     * Gets the URL used for the HTTP request.
     *
     * @return the URL used for the HTTP request
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * Gets the Client IP-address set in the client request.
     *
     * @return the Client IP-address set in the client request
     */
    public String getClientIpAddress()
    {
        return _clientIpAddress;
    }

    /**
     * Gets this request event data as a {@link Map}.
     *
     * @return a {@link Map} representation of this event data
     */
    public Map<String, Object> asMap()
    {
        // Map.of rejects null values and returns an immutable map, so a null url, IP address or
        // method here throws, and callers cannot add entries to the result.
        return Map.of(
                "method", _method.getMethodString(),
                "url", _url,
                "clientIpAddress", _clientIpAddress
        );
    }
}
