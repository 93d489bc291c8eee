/*
 * Base for events that a credential manager raises about one subject, optionally with request
 * data; asMap extends the Event map with the manager id and subject, and toString prints the
 * simple class name followed by that map.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;

public abstract class CredentialManagerEvent implements Event
{
    private final String _credentialManagerId;
    private final String _subjectId;
    @Nullable
    private final RequestEventData _requestEventData;

    protected CredentialManagerEvent(String credentialManagerId, String subjectId,
                                     @Nullable RequestEventData requestEventData)
    {
        _credentialManagerId = credentialManagerId;
        _subjectId = subjectId;
        _requestEventData = requestEventData;
    }

    public String getCredentialManagerId()
    {
        return _credentialManagerId;
    }

    public String getSubject()
    {
        return _subjectId;
    }

    @Nullable
    public RequestEventData getRequestEventData()
    {
        return _requestEventData;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + asMap();
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = Event.super.asMap();
        result.put("credentialManagerId", getCredentialManagerId());
        result.put("subject", getSubject());

        // Request data is optional, so the requestEventData key is present only when it was given;
        // readers of the map must treat a missing key as no request data.
        if (_requestEventData != null)
        {
            result.put("requestEventData", _requestEventData.asMap());
        }

        return result;
    }
}
