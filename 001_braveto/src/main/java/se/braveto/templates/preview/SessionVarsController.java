/*
 * Returns the session's variables as JSON on GET /vars and lets POST /update set or remove them
 * from request parameters, while every other path goes to the HttpServlet defaults. Both routes
 * act on the same session that ResourceController copies into its template model, so values posted
 * here shape later previews.
 */
package se.braveto.templates.preview;

import com.google.gson.Gson;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletApiRequest;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionVarsController extends HttpServlet
{

    private final Gson gson = new Gson();
    private static final Logger _logger = LoggerFactory.getLogger(SessionVarsController.class);

    /**
     * Compares the whole path within the context, so "/vars/" or "/vars/x" do not match.
     */
    private static boolean doesNotMatch(HttpServletRequest servletRequest, String path)
    {
        String pathInContext = Request.getPathInContext(((ServletApiRequest) servletRequest).getRequest());
        return !path.equals(pathInContext);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // For any other path the superclass sends its error.
        if (doesNotMatch(request, "/vars"))
        {
            super.doGet(request, response);
            return;
        }

        // Response headers
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        // Together these headers keep browsers and proxies from caching the JSON, so each fetch
        // shows the current session.
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
        response.setHeader("Content-type", "application/json");

        // On a session with no attributes this first seeds the three defaults, so the JSON holds
        // at least those entries.
        Map<String, String> sessionVars = SessionHandler.getSessionVars(request);

        response.getWriter().write(gson.toJson(sessionVars));
        response.getWriter().flush();
        response.getWriter().close();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        if (doesNotMatch(request, "/update"))
        {
            super.doPost(request, response);
            return;
        }

        // For a parameter with several values, only the first is applied.
        for (String param : Collections.list(request.getParameterNames()))
        {
            // The "key" parameter is never stored as a session variable
            if ("key".equals(param))
            {
                continue;
            }

            String value = request.getParameter(param);
            if (value != null)
            {
                _logger.debug("Setting session variable: {}: {}", param, value);
                // An empty value removes the variable; for example "_locale=" clears the locale so
                // ResourceController falls back to English.
                if (value.isEmpty())
                {
                    request.getSession().removeAttribute(param);
                }
                else
                {
                    request.getSession().setAttribute(param, value);
                }
            }
        }
        // 204 No Content, with no body written.
        response.setStatus(204);
    }
}
