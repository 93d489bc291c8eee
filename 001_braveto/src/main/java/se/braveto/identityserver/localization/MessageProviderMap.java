/*
 * Resolves a Locale to its message map by trying the language-and-country entry first and then the
 * language-only entry. Subclasses supply the map keyed by locale strings and the set of supported
 * locales.
 */
package se.braveto.identityserver.localization;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass for maps of messages by locale, defining which messages are available for a given {@link Locale}.
 */
public abstract class MessageProviderMap
{

    private static final Logger _logger = LoggerFactory.getLogger(MessageProviderMap.class);

    public abstract ImmutableSet<Locale> getSupportedLocales();

    protected abstract ImmutableMap<String, Map<String, String>> getMessageMapByLocale();

    @Nullable
    public Map<String, String> getMessagesFor(Locale locale)
    {
        _logger.trace("Searching for messages for Locale: {}", locale);

        final Locale simpleLocale = SimpleLocale.parse(locale.toLanguageTag());

        Map<String, String> result = null;

        ImmutableMap<String, Map<String, String>> messageMapByLocale = getMessageMapByLocale();

        if (!simpleLocale.getCountry().isEmpty())
        {
            // Keys are in Locale.toString() form, so a locale for en-US looks up 'en_US'. If that
            // key is absent, the language lookup below tries 'en'. A null result means neither map
            // was loaded.
            result = messageMapByLocale.get(simpleLocale.toString());
            if (result != null)
            {
                _logger.trace("Found messages for country Locale: {}", simpleLocale);
            }
        }

        if (result == null)
        {
            result = messageMapByLocale.get(simpleLocale.getLanguage());
            if (result != null)
            {
                _logger.trace("Found messages for language Locale: {}", simpleLocale.getLanguage());
            }
        }

        return result;
    }
}
