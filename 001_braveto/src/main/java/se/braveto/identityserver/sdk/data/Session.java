package se.braveto.identityserver.sdk.data;

import java.time.Instant;

/**
 * Representation of a session, with its data and expiry timestamp.
 */
public class Session
{
    private final String _id;
    private final String _data;
    private final Instant _expiresAt;

    /**
     * The parameter order is id, expiresAt, data, which differs from the order the fields are
     * declared in; swapping the two strings would not be caught by the compiler.
     */
    public Session(String id, Instant expiresAt, String data)
    {
        _id = id;
        _data = data;
        _expiresAt = expiresAt;
    }

    public String getId()
    {
        return _id;
    }

    /**
     * @return the expiry timestamp of this session.
     */
    public Instant getExpiresAt()
    {
        return _expiresAt;
    }

    public String getData()
    {
        return _data;
    }
}
