/*
 * Starts a local Jetty server that previews Velocity templates. main reads the command-line
 * options and resolves the template, message and static-file directories. It builds one
 * TemplateProvider and one template engine shared by the servlets, and puts a static-file handler
 * in front of a servlet context. A path that is not a directory, an unreadable port or any startup
 * exception ends the process with exit status 1.
 */
package se.braveto.templates.preview;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.templates.preview.velocity.BravetoVelocityTemplateEngine;

public class App
{
    private static final Logger _logger = LoggerFactory.getLogger(App.class);

    public static void main(String[] args)
    {
        _logger.info("Initializing Server");
        try
        {
            // Parse errors become an AssertionError in CommandLineHelper; it is an Error, not an
            // Exception, so the catch at the end of main does not handle it.
            Options allOptions = CliOptions.getAll();
            CommandLine commandLine = CommandLineHelper.parseCommandLine(args, allOptions);
            if (commandLine.hasOption(CliOptions.HELP))
            {
                // Help is checked first, so -h prints usage and returns without starting the
                // server, even when other options are given.
                new HelpFormatter().printHelp(App.class.getName(), allOptions);
                return;
            }

            String idsvrHome;
            if (commandLine.hasOption(CliOptions.IDSVR_HOME.getOpt()))
            {
                idsvrHome = commandLine.getOptionValue(CliOptions.IDSVR_HOME.getOpt());
            }
            else
            {
                // Without -i, the current working directory is the home, and the defaults below
                // are resolved under it without checking that they exist.
                idsvrHome = new File(".").getAbsolutePath();
            }

            String messagesPath;
            if (commandLine.hasOption(CliOptions.MESSAGE_ROOT.getOpt()))
            {
                // Explicit paths go through getAbsolutePath, which exits the process if the path
                // is not an existing directory.
                messagesPath = getAbsolutePath(commandLine.getOptionValue(CliOptions.MESSAGE_ROOT.getOpt()));
            }
            else
            {
                messagesPath = Paths.get(idsvrHome, "src", "braveto", "messages").toString();
            }

            String templatePath;
            if (commandLine.hasOption(CliOptions.TEMPLATE_ROOT.getOpt()))
            {
                templatePath = getAbsolutePath(commandLine.getOptionValue(CliOptions.TEMPLATE_ROOT.getOpt()));
            }
            else
            {
                templatePath = Paths.get(idsvrHome, "src", "braveto", "templates").toString();
            }

            String webrootPath;
            if (commandLine.hasOption(CliOptions.ASSETS_ROOT.getOpt()))
            {
                webrootPath = getAbsolutePath(commandLine.getOptionValue(CliOptions.ASSETS_ROOT.getOpt()));
            }
            else
            {
                // Unlike the messages and templates defaults under src, the static files default
                // to a build directory.
                webrootPath = Paths.get(idsvrHome, "build", "braveto", "webroot").toString();
            }

            String auxWebrootPath = null;
            if (commandLine.hasOption(CliOptions.ADDITIONAL_ASSETS_ROOT.getOpt()))
            {
                auxWebrootPath = getAbsolutePath(commandLine.getOptionValue(CliOptions.ADDITIONAL_ASSETS_ROOT.getOpt()));
            }

            // 8080 is used unless -p gives a number; for example, -p abc prints a message and
            // exits with status 1.
            int hostPort = 8080;
            if (commandLine.hasOption(CliOptions.PORT.getOpt()))
            {
                try
                {
                    hostPort = Integer.parseInt(commandLine.getOptionValue(CliOptions.PORT.getOpt()));
                }
                catch (NumberFormatException ne)
                {
                    System.out.println("Invalid port provided");
                    System.exit(1);
                }
            }

            // The server binds only to the loopback address, so the preview can be reached from
            // the same machine only.
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            _logger.info("Starting server on http://{}:{}", host, hostPort);
            _logger.info("Using base template directory {}", templatePath);
            _logger.info("Using messages directory {}", messagesPath);
            _logger.info("Using static files directory {}", webrootPath);
            if (auxWebrootPath != null)
            {
                _logger.info("Using additional static files directory {}", auxWebrootPath);
            }

            Server server = new Server(new InetSocketAddress(host, hostPort));

            // Setup a context handler
            // and mount our servlets (they do the work)
            TemplateProvider templateProvider = new TemplateProvider(webrootPath, messagesPath, templatePath);
            // One engine and one provider are shared by every servlet below, so template and
            // message lookups go through the same instances.
            BravetoVelocityTemplateEngine velocityEngine = new BravetoVelocityTemplateEngine(templateProvider);

            // SESSIONS enables HTTP sessions, which PreviewResourceController creates on each
            // request.
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            PreviewResourceController previewResourceController = new PreviewResourceController(templateProvider, velocityEngine);
            ServletHolder previewResourceControllerHolder = new ServletHolder(previewResourceController);
            context.addServlet(previewResourceControllerHolder, "/listing");
            // A single ResourceController instance serves all the template-category prefixes
            // below.
            ResourceController resourceController = new ResourceController(templateProvider, velocityEngine);
            ServletHolder resourceControllerHolder = new ServletHolder(resourceController);
            context.addServlet(resourceControllerHolder, "/authenticator/*");
            context.addServlet(resourceControllerHolder, "/authentication-action/*");
            context.addServlet(resourceControllerHolder, "/protocol/*");
            context.addServlet(resourceControllerHolder, "/views/*");
            context.addServlet(resourceControllerHolder, "/consentor/*");
            context.addServlet(resourceControllerHolder, "/alarms/*");
            context.addServlet(resourceControllerHolder, "/layouts/*");
            context.addServlet(resourceControllerHolder, "/user-management/*");
            // SessionVarsController is registered by class, so the container creates its
            // instances.
            context.addServlet(SessionVarsController.class, "/update");
            context.addServlet(SessionVarsController.class, "/vars");

            GzipHandler gzipHandler = new GzipHandler();
            // Inserting the GzipHandler wraps the servlet handling, so servlet responses can be
            // compressed.
            context.insertHandler(gzipHandler);

            ResourceHandler handler = new ResourceHandler();
            final ResourceFactory resourceFactory = ResourceFactory.root();
            List<Resource> resourceList = new ArrayList<>();
            // Resources are combined in this order: classpath /static, then the webroot, then the
            // optional extra root; when a path exists in several of them, the earlier one is
            // served.
            resourceList.add(resourceFactory.newClassLoaderResource("/static"));
            resourceList.add(resourceFactory.newResource(webrootPath));
            if (auxWebrootPath != null)
            {
                resourceList.add(resourceFactory.newResource(auxWebrootPath));
            }
            handler.setBaseResource(ResourceFactory.combine(resourceList));
            handler.setAcceptRanges(true);
            // Directory listings are allowed, and a request for a directory that has an index.html
            // is redirected to that file.
            handler.setDirAllowed(true);
            handler.setWelcomeFiles("index.html");
            handler.setWelcomeMode(ResourceService.WelcomeMode.REDIRECT);

            // The static handler is tried first; requests it does not handle fall through to the
            // servlet context.
            Handler.Sequence handlerList = new Handler.Sequence();
            handlerList.addHandler(handler);
            handlerList.addHandler(context);
            server.setHandler(handlerList);

            server.start();
            // join blocks until the server stops.
            server.join();
        }
        catch (Exception e)
        {
            System.out.println("Server interrupted, exiting");
            System.exit(1);
        }
    }

    private static String getAbsolutePath(String path)
    {
        File dir = new File(path);

        if (!dir.isDirectory())
        {
            // Exits with status 1 for a missing path or a regular file.
            System.out.println(String.format("Path %s is not a directory", path));
            System.exit(1);
        }

        return dir.getAbsolutePath();
    }

    private static class CommandLineHelper
    {
        static CommandLine parseCommandLine(String[] args, Options options)
        {
            CommandLineParser parser = new DefaultParser();

            try
            {
                return parser.parse(options, args);
            }
            catch (ParseException e)
            {
                throw new AssertionError();
            }
        }
    }
}
