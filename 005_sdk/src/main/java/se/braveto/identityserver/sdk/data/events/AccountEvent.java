/*
 * Base for events about a single account identified by username; asMap adds the username to the
 * map from Event, and toString prints the simple class name followed by that map.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

public abstract class AccountEvent implements Event
{
    private final String _username;

    protected AccountEvent(String username)
    {
        this._username = username;
    }

    public String getUsername()
    {
        return _username;
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = Event.super.asMap();
        result.put("username", getUsername());
        return result;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + asMap();
    }
}
