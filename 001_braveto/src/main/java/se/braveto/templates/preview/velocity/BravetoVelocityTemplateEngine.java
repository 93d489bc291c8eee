/*
 * Sets up a Velocity engine that loads templates from the classpath and from the provider's
 * template directory, and renders a named template against a Map model into a string. The
 * constructor publishes the template base path as a system property before init, because the
 * include event handler that Velocity builds reads it in its own constructor. Rendering copies the
 * String-keyed model entries into a fresh context, adds helper objects and the optional area name
 * under TEMPLATE_AREA_CONTEXT, which the include handler reads to pick its search directories.
 */
package se.braveto.templates.preview.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import se.braveto.identityserver.errors.GenericError;
import se.braveto.identityserver.errors.TemplateNotFoundException;
import se.braveto.identityserver.util.RegexUtil;
import se.braveto.identityserver.web.templateEngine.velocity.directives.FormValueDirective;
import se.braveto.identityserver.web.templateEngine.velocity.directives.MessageDirective;
import se.braveto.templates.preview.TemplateProvider;

public class BravetoVelocityTemplateEngine
{
    private final VelocityEngine _engine;

    /**
     * Context key for the area name; PreviewerIncludeEventHandler reads it to decide which package
     * directories an include searches.
     */
    public static final String TEMPLATE_AREA_CONTEXT = "template.area.context";

    public BravetoVelocityTemplateEngine(TemplateProvider templateProvider)
    {
        // Must be set before _engine.init(), or the handler's constructor throws
        // IllegalStateException; being JVM-wide, the value current when a handler is constructed
        // is the one it keeps.
        System.setProperty("se.braveto:identity-server:template-directory", templateProvider.getTemplateBasePath());

        Properties properties = new Properties();

        // Add the file template loader to the resource loader list.
        properties.setProperty("resource.loaders", "classpath,file");

        properties.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());

        properties.setProperty("resource.loader.file.description", "Velocity File Resource Loader");
        properties.setProperty("resource.loader.file.path", templateProvider.getTemplateResourceString());

        // Templates are not cached: this allows to make template changes
        // on the fly.
        properties.setProperty("resource.loader.file.cache", "false");
        properties.setProperty("resource.loader.file.modification_check_interval", "2");

        // Add the event handler to resolve overrides paths.
        properties.setProperty("event_handler.include.class", PreviewerIncludeEventHandler.class.getName());

        properties.setProperty("runtime.custom_directives",
                FormValueDirective.class.getName() + ", " + MessageDirective.class.getName());

        // Disable the introspector's type conversion handler
        properties.setProperty("introspector.conversion_handler.class", "none");

        // Disable the empty-check in #if directives
        properties.setProperty("directive.if.empty_check", "false");

        // Allow hyphens in template parameters and identifiers
        properties.setProperty("parser.allow_hyphen_in_identifiers", "true");
        properties.setProperty("velocimacro.enable_bc_mode", "true");

        _engine = new VelocityEngine(properties);

        _engine.init();
    }

    // CHECKSTYLE:IGNORE DesignForExtension:OFF
    public String renderArea(Object model, String view, @Nullable String area) throws TemplateNotFoundException
    {
        // The template is loaded before the model type is checked, so a lookup failure surfaces
        // ahead of the IllegalArgumentException for a non-Map model.
        Template template = _engine.getTemplate(view, "UTF-8");

        if (model instanceof Map<?, ?>)
        {
            // Only entries with String keys are copied into the view model
            Map<?, ?> modelMap = (Map<?, ?>) model;

            Map<String, Object> viewModel = new HashMap<>();
            for (Map.Entry<?, ?> entry : modelMap.entrySet())
            {
                if (entry.getKey() instanceof String)
                {
                    String key = (String) entry.getKey();
                    viewModel.put(key, entry.getValue());
                }
            }

            // Expose the original model as `_context`
            viewModel.put("_context", model);

            Context outerModel = new VelocityContext(viewModel);
            // These are put after the copied entries, so they replace any model entries with the
            // same keys; RegexUtil and Error expose classes, Guid an instance.
            outerModel.put("RegexUtil", RegexUtil.class);
            outerModel.put("Error", GenericError.class);
            outerModel.put("Guid", new UuidGenerator());

            // A null area leaves the key unset, so the include handler falls back to
            // _customTemplateArea in the model, and then to overrides followed by core.
            if (area != null)
            {
                outerModel.put(TEMPLATE_AREA_CONTEXT, area);
            }

            StringWriter writer = new StringWriter();
            template.merge(outerModel, writer);
            return writer.toString();
        }
        else
        {
            throw new IllegalArgumentException("model must be of type java.util.Map");
        }
    }

    // CHECKSTYLE:IGNORE DesignForExtension:OFF
    public String render(Object model, String view)
            throws TemplateNotFoundException
    {
        // Renders with no area, so includes resolve from the context's _customTemplateArea or the
        // default order.
        return renderArea(model, view, null);
    }

    /**
     * Class that generates a UUID when called as part of the currently rendered context
     */
    public static final class UuidGenerator
    {
        /**
         * Each call returns a new random UUID, so a template calling it twice gets two different
         * values.
         */
        public UUID generate()
        {
            return UUID.randomUUID();
        }
    }
}
