/*
 * Implements the one-line #message directive, which turns a message key into localized text. The
 * key comes from the directive's arguments, and the lookup uses a MessageProvider stored in the
 * Velocity context under _messages. Before the lookup, the key is joined with a template area
 * taken from the context; without a provider, the bare key is written.
 */
package se.braveto.identityserver.web.templateEngine.velocity.directives;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nullable;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.localization.MessageProvider;
import se.braveto.identityserver.util.Joiners;
import se.braveto.identityserver.util.NullUtils;

public class MessageDirective extends Directive
{
    private static final Logger _logger = LoggerFactory.getLogger(MessageDirective.class);

    @Override
    public String getName()
    {
        return "message";
    }

    @Override
    public int getType()
    {
        return LINE;
    }

    @Nullable
    private static String getChildValueAt(int index, Node node, InternalContextAdapter context)
    {
        Node child = node.jjtGetChild(index);
        if (child != null)
        {
            Object value = child.value(context);
            if (value != null)
            {
                return value.toString();
            }
        }

        _logger.warn("Value of node '{}' was null, unable to execute #message directive", child);
        return null;
    }

    @Nullable
    private static String extractMessageKeyFrom(Node node, InternalContextAdapter context)
    {
        // With one argument, that argument is the key; with two, the second is the key and the
        // first is not read here.
        switch (node.jjtGetNumChildren())
        {
            case 1:
                return getChildValueAt(0, node, context);
            case 2:
                return getChildValueAt(1, node, context);
            default:
                _logger.warn(
                        "Unexpected number of arguments provided to #message directive: {}.\nName of the offending template: {}",
                        node.jjtGetNumChildren(), node.getTemplateName());
                return null;
        }
    }

    @Override
    public boolean render(InternalContextAdapter context, Writer writer, Node node)
    {
        String messageKey;
        try
        {
            messageKey = extractMessageKeyFrom(node, context);
            if (messageKey != null)
            {
                MessageProvider messageProvider =
                        NullUtils.optionalValueOfType(MessageProvider.class, context.get("_messages"));
                // Writing the raw key keeps the page rendering, so a missing provider shows keys
                // instead of failing.
                if (messageProvider == null)
                {
                    _logger.warn(
                            "Velocity context does not contain a TemplateMessageProvider. Will not be able to internationalize messages");
                    writer.write(messageKey);
                }
                else
                {
                    // Falls back to '_customTemplateArea' when 'template.area.context' is not set
                    String contextArea = NullUtils.valueOfType(String.class, NullUtils.valueElse(context.get("template.area.context"),
                            () -> context.get("_customTemplateArea")), null);
                    // The area can be null, for example when neither context entry is set; how it
                    // is joined with the key is up to Joiners.joinMessageKey.
                    writer.write(messageProvider.get(Joiners.joinMessageKey(contextArea, messageKey)));
                }
            }
        }
        catch (IOException e)
        {
            _logger.warn("Unable to process Velocity #message directive", e);
            return false;
        }

        // Returns false when no key could be read, as well as on a write failure above; true
        // otherwise.
        return messageKey != null;
    }
}
