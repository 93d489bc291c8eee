/*
 * Builds one message map per locale from a list of resource directories. Each resource directory
 * may hold 'core', 'overrides' and 'template-areas' folders, which become RootDirectory entries
 * whose child folders are language folders named by locale. Folders are grouped by Locale, and
 * each group is walked with MessageFileVisitor into a single map. The walking order lets later
 * folders override earlier ones, and lets a language-and-country map inherit from its
 * language-only map. The result is keyed by Locale.toString().
 */
package se.braveto.identityserver.localization;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.sdk.NonEmptyList;

/**
 * Loads a message map for the different locales from all message files in a given directory and sub-directories.
 */
class MessageResourcesLoader
{
    private static final Logger _logger = LoggerFactory.getLogger(MessageResourcesLoader.class);
    public static final String NEGATED_LATIN_LETTERS_REGEX = "[^a-zA-Z]";

    /**
     * Returns only immediate child directories. A directory that cannot be listed yields an empty
     * list, so a missing resource directory adds no messages.
     */
    private static List<Path> subdirectoriesOf(Path directory)
    {
        try (Stream<Path> entries = Files.list(directory))
        {
            return entries
                    .filter(path -> path.toFile().isDirectory())
                    .toList();
        }
        catch (IOException e)
        {
            _logger.warn("Unable to read messages directory: {}", directory, e);

            // The most relevant message should be already logged above
            return List.of();
        }
    }

    /**
     * Root directories are taken in list order, so for the same key a later resource directory
     * overrides an earlier one.
     */
    static ImmutableMap<String, Map<String, String>> loadMessages(NonEmptyList<String> resourceDirectories)
    {
        var rootDirectories = resourceDirectories
                .stream()
                .flatMap(MessageResourcesLoader::computeRootDirs);

        try
        {
            var languageMaps = createMessageMapForLanguages(rootDirectories);

            var resultBuilder = ImmutableMap.<String, Map<String, String>>builder();

            for (Map.Entry<Locale, LanguageDirectories> entry : languageMaps.entrySet())
            {
                LanguageDirectories languageDirectories = entry.getValue();

                Locale simpleLocale = languageDirectories.getLocale();

                // languageMaps lists every language-only locale before any country locale, so the
                // 'en' map is already filled when 'en_US' copies it here. The 'en_US' folders are
                // walked afterwards and override the copied values.
                if (!simpleLocale.getCountry().isEmpty())
                {
                    var languageLocale = SimpleLocale.pureLanguageLocale(simpleLocale);
                    var simpleLanguageDirectories = languageMaps.get(languageLocale);
                    if (simpleLanguageDirectories != null)
                    {
                        languageDirectories.setBase(simpleLanguageDirectories);
                    }
                }

                // The map is registered before visit fills it. This works because the builder
                // keeps a reference to the same mutable HashMap instance.
                resultBuilder.put(languageDirectories.getCanonicalLocaleString(), languageDirectories.getMessagesMap());

                _logger.debug("Visiting message language directory: {}", languageDirectories.getCanonicalLocaleString());

                visit(languageDirectories);
            }
            return resultBuilder.build();
        }
        catch (IOException e)
        {
            // A failure while walking any language folder drops everything loaded so far, and
            // callers get an empty map.
            _logger.warn("Error when parsing language files", e);
            return ImmutableMap.of();
        }
    }

    private static Stream<RootDirectory> computeRootDirs(String rootDir)
    {
        // The indexes are ordered so that messages defined in later directories take precedence over earlier ones
        Map<String, Integer> includesDirectories = Map.of(
                "core", 0,
                "overrides", 1,
                "template-areas", 2);

        // Slot i holds the folder whose name maps to index i. Other names are logged and ignored,
        // and a missing folder leaves a null slot that createRootDir turns into an empty stream.
        Path[] rootDirs = new Path[3];

        subdirectoriesOf(Paths.get(rootDir))
                .forEach(dir -> {
                    var name = dir.getFileName().toString();
                    var index = includesDirectories.get(name);
                    if (index != null)
                    {
                        rootDirs[index] = dir;
                    }
                    else
                    {
                        _logger.debug("Ignoring unexpected message root directory: {}", dir);
                    }
                });

        // The concatenation keeps the order core, overrides, template areas, and that order
        // becomes the walking order, and so the override order, for each locale.
        return Streams.concat(
                createRootDir(rootDirs[0], false),
                createRootDir(rootDirs[1], false),
                createRootDir(rootDirs[2], true));
    }

    private static Stream<RootDirectory> createRootDir(@Nullable Path dir, boolean isTemplateArea)
    {
        if (dir == null) return Stream.of();

        var children = subdirectoriesOf(dir);

        // Each template area folder, for example template-areas/login, becomes its own root, and
        // its name is used as the message prefix for the language folders inside it. Core and
        // overrides roots carry no prefix.
        if (isTemplateArea)
        {
            return subdirectoriesOf(dir).stream()
                    .map(path -> new RootDirectory(path, path.getFileName().toString(), subdirectoriesOf(path)));
        }
        else
        {
            return Stream.of(new RootDirectory(dir, null, children));
        }
    }

    private static void visit(LanguageDirectories languageDirectories) throws IOException
    {
        // _languageDirectories is a LinkedHashMap, so folders are walked in the order they were
        // added, which is the precedence order of the roots.
        for (Map.Entry<Path, String> entry : languageDirectories.getDirectories().entrySet())
        {
            Path languageDir = entry.getKey();
            String messagePrefix = entry.getValue();
            Files.walkFileTree(languageDir, new MessageFileVisitor(languageDir,
                    messagePrefix, languageDirectories.getMessagesMap()));
        }
    }

    /**
     * Language-only locales are collected separately and placed first in the result, so
     * loadMessages meets them before any country locale. Within each group, the order of first
     * appearance is kept. One LanguageDirectories can gather folders from several roots, such as
     * core/en and overrides/en.
     */
    static LinkedHashMap<Locale, LanguageDirectories> createMessageMapForLanguages(
            Stream<RootDirectory> rootDirectories)
    {
        LinkedHashMap<Locale, LanguageDirectories> simpleLanguageEntries = new LinkedHashMap<>();
        LinkedHashMap<Locale, LanguageDirectories> languageCountryEntries = new LinkedHashMap<>();

        rootDirectories.forEach(rootDir -> {
            rootDir.languageDirectories().forEach(languageDir -> {
                final Locale locale = localeFromDirectoryName(languageDir.getFileName().toString());

                if (locale == null)
                {
                    _logger.info("Ignoring directory as it does not seem to be a valid Locale: {}",
                            languageDir.getFileName());
                }
                else if (locale.getCountry().isEmpty())
                {
                    LanguageDirectories languageDirectory = simpleLanguageEntries.computeIfAbsent(locale,
                            LanguageDirectories::new);

                    // The template area name, or null for core and overrides, is stored as this
                    // folder's message prefix.
                    languageDirectory.add(languageDir, rootDir.templateArea());
                }
                else
                {
                    LanguageDirectories languageDirectory = languageCountryEntries.computeIfAbsent(locale,
                            LanguageDirectories::new);

                    languageDirectory.add(languageDir, rootDir.templateArea());
                }
            });
        });

        LinkedHashMap<Locale, LanguageDirectories> result = new LinkedHashMap<>();

        result.putAll(simpleLanguageEntries);
        result.putAll(languageCountryEntries);
        return result;
    }

    /**
     * Gets a {@link Locale} from a directory name. Only returns non-null if the whole name was parsed as a Locale.
     * @param name Name of the directory. Supports directories with e.g. 'en-US' and directories with just 'en'.
     */
    @Nullable
    static Locale localeFromDirectoryName(String name)
    {
        Locale result = SimpleLocale.tryParse(name);

        Function<String, String> stripSymbols = text -> text.replaceAll(NEGATED_LATIN_LETTERS_REGEX, "");

        // The whole directory name must be included before returning a result
        // e.g. succeed with 'en_US' or with 'en-US',
        // fail though with 'en_x' and reject it completely
        if (result != null)
        {
            // Symbols are stripped from both sides because the directory name may use '-' where
            // Locale.toString() uses '_'. If 'en-US' parses to en_US, both strings reduce to
            // 'enUS' and compare equal.
            String simplifiedParsedLocale = stripSymbols.apply(result.toString());
            String simplifiedDirName = stripSymbols.apply(name);

            boolean isWholeStringParsed = simplifiedDirName.equalsIgnoreCase(simplifiedParsedLocale);

            if (!isWholeStringParsed)
            {
                return null;
            }
        }

        return result;
    }

    record RootDirectory(Path path, @Nullable String templateArea, List<Path> languageDirectories)
    {
    }

    private static class LanguageDirectories
    {
        private final Locale _locale;
        private final Map<Path, String> _languageDirectories = new LinkedHashMap<>(2);
        /**
         * For a country locale, setBase seeds this map first, and then visit fills it. The same
         * instance is the value stored in the map that loadMessages returns.
         */
        private final Map<String, String> _messagesMap = new HashMap<>();

        LanguageDirectories(Locale locale)
        {
            _locale = locale;
        }

        void add(Path languageDirectory, @Nullable String templateArea)
        {
            _languageDirectories.put(languageDirectory, templateArea);
        }

        Map<Path, String> getDirectories()
        {
            return _languageDirectories;
        }

        String getCanonicalLocaleString()
        {
            return _locale.toString();
        }

        Locale getLocale()
        {
            return _locale;
        }

        Map<String, String> getMessagesMap()
        {
            return _messagesMap;
        }

        void setBase(LanguageDirectories directories)
        {
            // Copies the base entries at the time of the call. Later changes to the base map are
            // not seen here.
            _messagesMap.putAll(directories.getMessagesMap());
        }

        @Override
        public String toString()
        {
            return "LanguageDirectories{" +
                    "_locale=" + _locale +
                    ", _languageDirectories=" + _languageDirectories +
                    ", _messagesMap=" + _messagesMap +
                    '}';
        }
    }
}
