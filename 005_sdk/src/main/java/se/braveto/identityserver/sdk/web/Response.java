package se.braveto.identityserver.sdk.web;

/**
 * The response being built for a request, handed by the server to a plug-in.
 */
public interface Response
{
    /**
     * Puts a value into the view model of the response, for the responses the scope names.
     */
    void putViewData(String key, Object value, ResponseModelScope scope);

    /**
     * NOT_FAILURE is the one scope a caller can pass to putViewData.
     */
    enum ResponseModelScope
    {
        NOT_FAILURE
    }
}
