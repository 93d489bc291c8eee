/*
 * Base servlet for the preview controllers, with a helper that writes a string body to the
 * response and sets an SVG content type when the requested path ends in .svg.
 */
package se.braveto.templates.preview;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractController extends HttpServlet
{
    private static final Logger _logger = LoggerFactory.getLogger(AbstractController.class);

    protected void writeResponse(HttpServletResponse response, String pathInfo, String body) throws IOException
    {
        try
        {
            OutputStream wrappedOutputStream = response.getOutputStream();
            setHeader(pathInfo, response);
            // getBytes() without an argument encodes with the platform default charset, so
            // non-ASCII text depends on the JVM's settings.
            InputStream inputStream = new ByteArrayInputStream(body.getBytes());
            IOUtils.copy(inputStream, wrappedOutputStream);
            wrappedOutputStream.flush();
            wrappedOutputStream.close();
        }
        catch (IOException ioe)
        {
            _logger.error("Failed to write output stream");
            // Sends status 500 in place of the body; the exception itself is not logged.
            response.sendError(500);
        }
    }

    protected void setHeader(String path, HttpServletResponse response)
    {
        if (path.endsWith(".svg"))
        {
            response.setHeader("Content-Type", "image/svg+xml");
        }
    }
}
