/*
 * Holds a session's id, its still-serialized data string and its expiry instant as an immutable
 * value. A later expiry is applied by copying through withExpiration. Two sessions are equal only
 * when id, data and expiry all match.
 */
package se.braveto.identityserver.sdk.data;

import java.time.Instant;

/**
 * A session object that contains the non-deserialized session data; the expiration time; and the session id.
 */
public class Session
{
    private final String _id;
    private final String _data;
    private final Instant _expiresAt;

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

    public Instant getExpiresAt()
    {
        return _expiresAt;
    }

    public String getData()
    {
        return _data;
    }

    /**
     * Returns a new Session with the same id and data and leaves this instance unchanged, so other
     * holders of it keep the old expiry.
     */
    public Session withExpiration(Instant expiresAt)
    {
        return new Session(_id, expiresAt, _data);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Session session = (Session)o;

        return _id.equals(session._id)
               && _data.equals(session._data)
               && _expiresAt.equals(session._expiresAt);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal sessions get equal hash
        // codes.
        int result = _id.hashCode();
        result = 31 * result + _data.hashCode();
        result = 31 * result + _expiresAt.hashCode();

        return result;
    }

    @Override
    public String toString()
    {
        return "Session{" +
               "_id='" + _id + '\'' +
               ", _data='" + _data + '\'' +
               ", _expiresAt=" + _expiresAt +
               '}';
    }
}
