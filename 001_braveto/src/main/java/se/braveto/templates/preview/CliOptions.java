/*
 * Declares the preview server's command-line options and registers them once, in a static
 * initializer, in the shared Options set that getAll returns. Every option except -h takes one
 * argument.
 */
package se.braveto.templates.preview;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CliOptions
{
    static final Option IDSVR_HOME = new Option("i", "idsvr-home", true,
            "Path to the idsvr directory in the installation of Braveto");

    static final Option TEMPLATE_ROOT = new Option("t", "template-root", true,
            "Path to <idsvr>/usr/share/templates directory");

    static final Option MESSAGE_ROOT = new Option("m", "message-root", true,
            "Path to <idsvr>/usr/share/messages directory");

    static final Option ASSETS_ROOT = new Option("s", "static-root", true,
            "Path to <idsvr>/usr/share/webroot static files directory");

    static final Option ADDITIONAL_ASSETS_ROOT = new Option("a", "additional-static-root", true,
                                                            "Path to additional location for static files, such as css and images");

    static final Option PORT = new Option("p", "port", true, "Port to run the template server on");

    /**
     * Takes no value; App checks it before reading any other option.
     */
    static final Option HELP = new Option("h", "help", false, "Show this help message");

    /**
     * Built once when the class loads; getAll returns this same instance each time, so changes
     * made through it are seen by all callers.
     */
    static final Options options = new Options();

    static
    {
        options.addOption(IDSVR_HOME);
        options.addOption(TEMPLATE_ROOT);
        options.addOption(MESSAGE_ROOT);
        options.addOption(PORT);
        options.addOption(ASSETS_ROOT);
        options.addOption(ADDITIONAL_ASSETS_ROOT);
        options.addOption(HELP);
    }

    public static Options getAll()
    {
        return options;
    }
}
