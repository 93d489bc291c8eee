/*
 * Holds a fixed map of message maps keyed by locale string, and derives the supported-locale set
 * from those keys once, at construction.
 */
package se.braveto.identityserver.localization;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public final class StaticMessageProviderMap extends MessageProviderMap
{
    private final ImmutableSet<Locale> _supportedLocales;
    private final ImmutableMap<String, Map<String, String>> _allMessages;

    StaticMessageProviderMap(ImmutableMap<String, Map<String, String>> allMessages)
    {
        _allMessages = allMessages;
        // Each key goes through SimpleLocale.parse, so a key with neither language nor country
        // throws IllegalArgumentException, while keys like en_US and en-US collapse to one Locale.
        _supportedLocales = ImmutableSet.copyOf(
                _allMessages.keySet().stream().map(SimpleLocale::parse).collect(Collectors.toSet()));
    }

    @Override
    public ImmutableSet<Locale> getSupportedLocales()
    {
        return _supportedLocales;
    }

    @Override
    protected ImmutableMap<String, Map<String, String>> getMessageMapByLocale()
    {
        return _allMessages;
    }
}
