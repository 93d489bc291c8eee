/*
 * Resolves message keys to text for one locale, trying a primary map, then an optional fallback
 * map, and returning the key itself when neither holds a message. Keys flagged by
 * DetailedErrorMessageHelper bypass both maps. Each lookup splits the key into parts and retries
 * with shorter keys by dropping leading parts. The static getMessageProvider picks which maps to
 * wire in from a MessageProviderMap.
 */
package se.braveto.identityserver.localization;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.errors.SystemRuntimeException;
import se.braveto.identityserver.sdk.errors.ErrorCode;
import se.braveto.identityserver.util.Joiners;
import se.braveto.identityserver.util.Splitters;

public class TemplateMessageProvider implements MessageProvider
{
    private static final Logger _logger = LoggerFactory.getLogger(TemplateMessageProvider.class);
    private final Map<String, String> _messages;
    /**
     * Null when no fallback was supplied or it had no messages; get then skips the second lookup.
     */
    private final @Nullable Map<String, String> _fallbackMessages;
    private final Locale _locale;

    public TemplateMessageProvider(Map<String, String> messages, Locale locale)
    {
        this(messages, locale, null);
    }

    public TemplateMessageProvider(Map<String, String> messages, Locale locale, @Nullable Map<String, String> fallbackMessages)
    {
        _messages = messages;
        _fallbackMessages = fallbackMessages;
        _locale = locale;
    }

    @Override
    public String get(String key)
    {
        if (DetailedErrorMessageHelper.isDetailedErrorMessage(key))
        {
            String detailedErrorMessage = DetailedErrorMessageHelper.getMessage(key);

            _logger.trace("Detailed error message encountered, passing through unhandled: {}", detailedErrorMessage);

            return detailedErrorMessage;
        }

        List<String> prefixedKeyParts = Splitters.splitMessageKey(key);
        // getFromMap empties the list it is given, so each lookup gets its own LinkedList copy;
        // reusing one list would leave the fallback lookup with no parts to try.
        String message = getFromMap(_messages, Lists.newLinkedList(prefixedKeyParts));

        if (message == null && _fallbackMessages != null)
        {
            _logger.debug("Trying to find message key in the default Locale");

            message = getFromMap(_fallbackMessages, Lists.newLinkedList(prefixedKeyParts));

            if (message != null)
            {
                _logger.warn("Message for key '{}' is present in the default Locale, but not in the requested Locale, " + "so users may see pages with mixed languages.", key);
            }
        }

        if (message == null)
        {
            // A key with no match in either map comes back unchanged, so a missing translation
            // shows the raw key instead of failing.
            return key;
        }
        else
        {
            return message;
        }
    }

    @Override
    public Locale getLocale()
    {
        return _locale;
    }

    /**
     * Tries the full joined key, then removes the first part and retries: for parts [a, b, c] it
     * tries the join of a, b, c, then b, c, then c, returning null if all miss.
     */
    private static @Nullable String getFromMap(Map<String, String> map, LinkedList<String> prefixedKeyParts)
    {
        String message = null;

        while (!prefixedKeyParts.isEmpty())
        {
            String messageKey = Joiners.joinMessageKey(prefixedKeyParts);
            message = map.get(messageKey);

            if (message != null)
            {
                _logger.trace("Successfully got message for key {}", messageKey);

                break;
            }
            else
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Unable to find message for key '{}'.{}", messageKey, prefixedKeyParts.size() > 1
                            ? " Backtracking one step and trying again."
                            : "");
                }

                prefixedKeyParts.removeFirst();
            }
        }

        return message;
    }

    public static MessageProvider getMessageProvider(Locale preferredLocale,
                                                     @Nullable Locale fallbackLocale,
                                                     MessageProviderMap messageProviderMap)
    {
        // Each null combination of the two maps below selects a different kind of provider.
        final Map<String, String> messagesMap = messageProviderMap.getMessagesFor(preferredLocale);
        Map<String, String> fallbackMessagesMap = null;

        if (fallbackLocale != null)
        {
            fallbackMessagesMap = messageProviderMap.getMessagesFor(fallbackLocale);
        }

        if (messagesMap == null)
        {
            if (fallbackMessagesMap == null)
            {
                // A warning when no fallback locale was supplied, an error when both the requested
                // and the fallback locale lack messages.
                if (fallbackLocale == null)
                {
                    _logger.warn("The Locale '{}' does not have any messages files available", preferredLocale);
                }
                else
                {
                    _logger.error("Neither the requested Locale '{}' nor the fallback Locale '{}' have any " + "messages files available", preferredLocale, fallbackLocale);
                }

                // The exception is built by a supplier handed to causeErrorOnAccess rather than
                // thrown here.
                return MessageProvider.causeErrorOnAccess(() -> new SystemRuntimeException(500,
                        "system.status.internal.error",
                        ErrorCode.INVALID_SERVER_STATE,
                        "system.status.internal.error"));
            }

            _logger.warn("No messages exist for the selected Locale: {}. Only the default Locale messages will be used", preferredLocale);

            // The fallback map becomes the primary map and the provider reports the fallback
            // locale, with no second-level fallback.
            return new TemplateMessageProvider(fallbackMessagesMap, fallbackLocale);
        }
        else
        {
            // fallbackMessagesMap may still be null here, in which case get does only the primary
            // lookup.
            return new TemplateMessageProvider(messagesMap, preferredLocale, fallbackMessagesMap);
        }
    }
}
