package se.braveto.identityserver.sdk.http;

/**
 * HTTP request methods.
 */
public enum HttpMethod
{
    POST;

    /**
     * The method as it is written in a request line, e.g. "POST".
     */
    public String getMethodString()
    {
        // Equal to the constant name, so renaming a constant changes the string sent.
        return name();
    }
}
