/*
 * Implements a one-line Velocity directive, #formValue, that takes a map and a key and, when the
 * map holds that key, writes an HTML value attribute with the entry's value escaped. Each render
 * first logs a deprecation notice. Any failure while reading the arguments or writing is logged at
 * debug level, so the template keeps rendering.
 */
package se.braveto.identityserver.web.templateEngine.velocity.directives;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormValueDirective extends Directive
{
    /**
     * Shared by all instances: the first render in the process logs the deprecation at warn level
     * and flips this to false, so every later render logs it at debug.
     */
    private static final AtomicBoolean _warnForDeprecation = new AtomicBoolean(true);


    private static final Logger _logger = LoggerFactory.getLogger(FormValueDirective.class);

    @Override
    public String getName()
    {
        return "formValue";
    }

    @Override
    public int getType()
    {
        // LINE means the directive takes its arguments in parentheses on one line and has no body
        // or #end.
        return LINE;
    }

    @Override
    public boolean render(InternalContextAdapter context, Writer writer, Node node)
    {
        logDeprecation();

        try
        {
            @SuppressWarnings("unchecked")
            Map<Object, Object> attributeMap = new HashMap<>();
            String key = "";
            if (node.jjtGetChild(0) != null && node.jjtGetChild(0).value(context) != null)
            {
                Object m = node.jjtGetChild(0).value(context);
                if (m instanceof Map)
                {
                    attributeMap.putAll((Map<?, ?>) m);
                }
                else
                {
                    _logger.info("Input '{}' is not a Map as expected", Objects.toString(m));
                }
            }
            if (node.jjtGetChild(1) != null)
            {
                // String.valueOf turns a null value into the text "null", which is then looked up
                // as an ordinary key.
                key = String.valueOf(node.jjtGetChild(1).value(context));
            }

            if (!attributeMap.isEmpty() && attributeMap.containsKey(key))
            {
                // For example, a map {name=a"b} with key name writes  value="a&quot;b"  with a
                // space on each side, so the attribute can sit between others in a tag.
                String valueString = " value=\"" + escapeAttributeValue(String.valueOf(attributeMap.get(key))) + "\" ";
                writer.write(valueString);
            }
        }
        catch (Exception e)
        {
            _logger.debug("Unable to read form value from attributes map", e);
        }

        // Returns true even when nothing was written or an exception was caught.
        return true;
    }

    /**
     * Escapes the five HTML-significant characters, e.g. a"b becomes a&quot;b; all other
     * characters pass through unchanged.
     */
    private static String escapeAttributeValue(String value)
    {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&#39;");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }

    private static void logDeprecation()
    {
        Consumer<String> logConsumer = _warnForDeprecation.getAndSet(false) ?
                _logger::warn :
                _logger::debug;

        logConsumer.accept("The #formValue velocity directive is deprecated; use quiet reference notation instead " +
                "(e.g. '$!{$map[\"sub.key\"]}').");
    }
}
