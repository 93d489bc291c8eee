/*
 * Describes an image link as a record of its URI and link relation, plus a message and media type
 * that may each be null.
 */
package se.braveto.identityserver.sdk.data;

import java.net.URI;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.http.MediaType;
import se.braveto.identityserver.sdk.web.LinkRelation;

/**
 * Class representing an image link.
 */
public record Image(URI uri, LinkRelation rel, @Nullable String msg, @Nullable MediaType type)
{
    /**
     * Returns the component as stored; the annotation tells callers to handle null.
     */
    @Nullable
    public String msg()
    {
        return msg;
    }

    @Nullable
    public MediaType type()
    {
        return type;
    }
}
