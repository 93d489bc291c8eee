package se.braveto.identityserver.sdk.haapi;

import java.net.URI;
import java.util.function.Consumer;

import se.braveto.identityserver.sdk.http.HttpMethod;
import se.braveto.identityserver.sdk.http.MediaType;

/**
 * The actions of a HAAPI representation, handed by the server to a plug-in that adds to them.
 */
public interface Actions
{
    /**
     * Adds a form action of the given kind that submits its fields to {@code href}.
     */
    void addFormAction(Kind kind, URI href, HttpMethod method, MediaType mediaType, Message title,
                       Message actionTitle, Consumer<FormActionFields> fields);
}
