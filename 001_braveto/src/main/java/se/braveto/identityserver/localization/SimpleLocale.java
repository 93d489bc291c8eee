package se.braveto.identityserver.localization;

import java.util.List;
import java.util.Locale;
import java.util.Locale.LanguageRange;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for parsing Locales and matching them against a list of Locales.
 */
public class SimpleLocale {
    private static final Logger _logger = LoggerFactory.getLogger(SimpleLocale.class);

    /**
     * Same as tryParse but throws IllegalArgumentException instead of returning null, for input
     * that must be valid.
     */
    public static Locale parse(String localeString) {
        var simpleLocale = tryParse(localeString);

        if (simpleLocale == null) {
            throw new IllegalArgumentException("The provided Locale is not valid: " + localeString);
        }

        return simpleLocale;
    }

    public static @Nullable Locale tryParse(String localeString) {
        // Underscores are turned into hyphens so that "en_US" parses like "en-US"; forLanguageTag
        // only accepts hyphen separators.
        localeString = localeString.replace('_', '-');
        var fullLocale = Locale.forLanguageTag(localeString); // always constructs a Locale, possibly an empty one
        Locale simpleLocale = null;

        // A tag that yields neither language nor country gives null, so callers can tell
        // "unparseable" from a real Locale. Script, variant and extensions are dropped.
        if (!fullLocale.getLanguage().isEmpty() || !fullLocale.getCountry().isEmpty()) {
            // Keep only the language and country parts
            simpleLocale = Locale.of(fullLocale.getLanguage(), fullLocale.getCountry());
        }

        return simpleLocale;
    }

    /**
     * Strips the country, e.g. "en-US" becomes "en". Throws if the Locale has no language.
     */
    public static Locale pureLanguageLocale(Locale locale) {
        return parse(locale.getLanguage());
    }

    public static @Nullable Locale getMatchingLocale(List<LanguageRange> priorityList,
                                                     MessageProviderMap messageProviderMap) {
        Locale chosenLocale = null;

        // An empty priority list means no match is attempted and null is returned.
        if (!priorityList.isEmpty()) {
            chosenLocale = Locale.lookup(priorityList, messageProviderMap.getSupportedLocales());
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("Requested Locales by priority: {}",
                    priorityList.stream().map(LanguageRange::getRange).collect(Collectors.toList()));
            _logger.debug("Best Locale from Request (based on supported locales): {}", chosenLocale);
        }

        return chosenLocale;
    }

    /**
     * True when sub equals super, or when super has only a language and sub shares it. "en" covers
     * "en-GB", but "en-US" covers only "en-US".
     */
    public static boolean isSubsetOf(Locale superLocale, Locale subLocale) {
        if (superLocale.getCountry().isEmpty()) {
            // Super is "en", only need language to find out if sub is subset
            return superLocale.getLanguage().equals(subLocale.getLanguage());
        }

        // Super is "en-US", need exact match to verify subset
        return superLocale.getCountry().equals(subLocale.getCountry()) &&
                superLocale.getLanguage().equals(subLocale.getLanguage());
    }
}
