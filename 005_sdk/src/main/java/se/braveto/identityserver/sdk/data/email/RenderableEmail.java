package se.braveto.identityserver.sdk.data.email;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;

/**
 * A {@link RenderableEmail} is responsible for rendering a message to the user. The rendering may be performed
 * using its internal template type and related parameters.
 *
 */
public interface RenderableEmail
{
    /**
     * Locale the email is rendered in.
     */
    Locale getLocale();

    /**
     * Get the email subject. This can be null if configured template for the requested type
     * already contains it.
     */
    @Nullable
    String getSubject();

    /**
     * The email context, a Map of data.
     */
    Map<String, Object> getModel();

    /**
     * The name of the template file.
     */
    String getTemplateResource();

    /**
     * Optional area that selects which set of templates the resource name is looked up in; null
     * when no area applies.
     */
    @Nullable
    String getTemplateArea();

    /**
     * Return a Plain Text version of the rendered HMTL body.
     */
    String renderPlainText() throws IOException;

    /**
     * Return a HTML version of the rendered body.
     */
    String render() throws IOException;
}
