/*
 * Renders a preview page for whatever path is requested. It fills a Velocity model with fixed
 * sample values, the chosen message bundle and every session attribute, then renders "site.vm" for
 * an area. The locale and area each come from a request parameter, or from the session through
 * SessionHandler when the parameter is absent. Message bundles are loaded once at construction
 * into a reloadable map shared by all requests, and a JVM shutdown hook closes that map and its
 * job scheduler.
 */
package se.braveto.templates.preview;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.jetty.ee10.servlet.ServletApiRequest;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.errors.TemplateNotFoundException;
import se.braveto.identityserver.localization.MessageProvider;
import se.braveto.identityserver.localization.ReloadableMessageProviderMap;
import se.braveto.identityserver.localization.TemplateMessageProvider;
import se.braveto.identityserver.sdk.NonEmptyList;
import se.braveto.identityserver.util.CoreJobScheduler;
import se.braveto.templates.preview.velocity.BravetoVelocityTemplateEngine;

public class ResourceController extends AbstractController
{
    private final TemplateProvider _templateProvider;
    private final BravetoVelocityTemplateEngine _velocityEngine;
    /**
     * Set once by initMessages during construction and read by resolveLocale on every request.
     */
    private ReloadableMessageProviderMap _messages;

    private static final Logger _logger = LoggerFactory.getLogger(ResourceController.class);

    public ResourceController(TemplateProvider templateProvider, BravetoVelocityTemplateEngine velocityEngine)
    {
        _templateProvider = templateProvider;
        _velocityEngine = velocityEngine;
        // Must run after _templateProvider is assigned, because it reads the messages path from
        // it.
        initMessages();
    }

    /**
     * Serve templates based on the path
     *
     * @param request  The request from the browser
     * @param response The response that will return the page
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The servlet request is cast to Jetty's ServletApiRequest to reach the core request and
        // its path within the context, so this controller needs to run under Jetty.
        String realSplat = Request.getPathInContext(((ServletApiRequest) request).getRequest());

        Map<String, Object> model = new HashMap<>();

        // Locale handling
        String locale = request.getParameter("locale");
        if (locale == null)
        {
            // Reading the session vars also seeds the default attributes when the session has none
            // yet.
            locale = SessionHandler.getSessionVars(request).get("_locale");
        }

        // Site variables
        model.put("_template", realSplat);
        model.put("_staticResourceRootPath", "");
        model.put("_messages", resolveLocale(locale));
        // For "/a/b/page.vm" getTemplateNamespace gives ".a.b".
        model.put("_templatePrefix", _templateProvider.getTemplateNamespace(realSplat));
        model.put("_allowedAuthenticators", DebugTemplateData.getAuthenticatorListing());
        model.put("_devices", DebugTemplateData.getDevices());
        model.put("_otpLength", 6);
        model.put("_totpLength", 6);
        model.put("_userCodeLength", 6);

        String area = request.getParameter("area");
        if (area == null)
        {
            area = SessionHandler.getSessionVars(request).get("_area");
        }

        // Session variables
        for (String name : Collections.list(request.getSession().getAttributeNames()))
        {
            // Session attributes are copied after the site variables, so one with the same name
            // replaces the earlier value, and anything posted to SessionVarsController's update
            // route reaches the template.
            model.put(name, request.getSession().getAttribute(name));
        }

        try
        {
            String outputString = _velocityEngine.renderArea(model, "site.vm", area);
            response.setHeader("Content-type", "text/html;charset=utf-8");
            writeResponse(response, realSplat, outputString);
        }
        catch (TemplateNotFoundException e)
        {
            _logger.debug("Didn't find template for {}", realSplat);
            // No header has been set yet at this point, because the exception comes from
            // renderArea before them.
            response.sendError(404);
        }
    }

    private void initMessages()
    {
        CoreJobScheduler jobScheduler = new CoreJobScheduler(false);

        _messages = new ReloadableMessageProviderMap(NonEmptyList.of(_templateProvider.getMessagesPath()), jobScheduler);

        // Closing the scheduler in finally means it is still attempted when closing the message
        // map throws.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                _messages.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    jobScheduler.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }));
    }

    private MessageProvider resolveLocale(@Nullable String locale)
    {
        if (locale != null)
        {
            _logger.debug("Attempting to use locale {}, will fallback to english if not found", locale);

            // The requested tag is tried first, with English passed as the fallback locale.
            return TemplateMessageProvider.getMessageProvider(Locale.forLanguageTag(locale), Locale.ENGLISH, _messages);
        }
        // Without a locale English is used directly and no fallback is passed.
        return TemplateMessageProvider.getMessageProvider(Locale.ENGLISH, null, _messages);
    }
}
