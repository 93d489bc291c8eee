/*
 * Copies the session's attributes into a new map of strings, first giving an empty session three
 * default attributes.
 */
package se.braveto.templates.preview;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionHandler
{

    public static Map<String, String> getSessionVars(HttpServletRequest request)
    {
        // Defaults are written only when no attribute exists, so removing every attribute brings
        // them back on the next call.
        if (Collections.list(request.getSession().getAttributeNames()).isEmpty())
        {
            request.getSession().setAttribute("_staticResourceRootPath", "");
            request.getSession().setAttribute("_develop", "true");
            request.getSession().setAttribute("debugRedirect", "true");
        }

        Map<String, String> sessionVars = new HashMap<>();

        for (String name : Collections.list(request.getSession().getAttributeNames()))
        {
            // Each attribute must be a String, since the value is cast before it is stored.
            sessionVars.put(name, (String) request.getSession().getAttribute(name));
        }
        return sessionVars;
    }
}
