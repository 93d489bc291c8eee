/*
 * Serves the template listing page: each GET renders listing.vm with the template lists from
 * TemplateProvider and the current session variables, and writes the result with a text/html UTF-8
 * content type.
 */
package se.braveto.templates.preview;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletApiRequest;
import org.eclipse.jetty.server.Request;

import se.braveto.templates.preview.velocity.BravetoVelocityTemplateEngine;

public class PreviewResourceController extends AbstractController
{
    private final TemplateProvider _templateProvider;
    private final BravetoVelocityTemplateEngine _velocityEngine;

    public PreviewResourceController(TemplateProvider templateProvider, BravetoVelocityTemplateEngine velocityTemplateEngine)
    {
        _templateProvider = templateProvider;
        _velocityEngine = velocityTemplateEngine;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Ensures a session exists before the session variables are read below.
        request.getSession(true);

        // The cast works only when Jetty supplies the request; the path in context is passed on to
        // writeResponse, which changes the header only for .svg paths.
        String realSplat = Request.getPathInContext(((ServletApiRequest)request).getRequest());

        Map<String, Object> model = new HashMap<>();
        model.put("_templates", _templateProvider.getTemplateLists());

        Map<String, String> sessionVars = SessionHandler.getSessionVars(request);
        model.put("_session", sessionVars);

        String outputString = _velocityEngine.render(model, "listing.vm");

        // Header names are case-insensitive, so this sets the same Content-Type header that
        // setHeader in AbstractController would set.
        response.setHeader("Content-type", "text/html;charset=utf-8");
        writeResponse(response, realSplat, outputString);
    }
}
