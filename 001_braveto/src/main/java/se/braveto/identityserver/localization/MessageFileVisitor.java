/*
 * Walks one language directory and loads each message file it finds into a shared map of message
 * keys to texts. Files.walkFileTree calls visitFile for each file, and the file name picks one of
 * three parsers: a plain file named 'messages', a .properties file, or an XML properties file.
 * Each parser sends every pair through putMessageInto, so a key seen again replaces the earlier
 * value. Keys get a prefix built from the optional message prefix and the file's folder path under
 * the language directory. Files that cannot be read are logged and skipped, and every path returns
 * CONTINUE, so the walk goes on.
 */
package se.braveto.identityserver.localization;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.util.Joiners;
import se.braveto.identityserver.util.NullUtils;

class MessageFileVisitor extends SimpleFileVisitor<Path>
{
    private static final Logger _logger = LoggerFactory.getLogger(MessageFileVisitor.class);

    private final Path _languageDir;
    private final String _messagesPrefix;
    /**
     * Owned by the caller and written to directly. Several visitors fill the same map, one per
     * language folder, so for a shared key the folder walked last wins.
     */
    private final Map<String, String> _messagesMap;

    MessageFileVisitor(Path languageDir, @Nullable String messagesPrefix, Map<String, String> messagesMap)
    {
        _languageDir = languageDir;
        // A null prefix becomes the empty string, so the key building in visitFile needs no null
        // checks.
        _messagesPrefix = NullUtils.valueElse(messagesPrefix, "");
        _messagesMap = messagesMap;
    }

    @Nonnull
    @Override
    public FileVisitResult visitFile(@Nonnull Path path, @Nonnull BasicFileAttributes mainAttributes)
    {
        _logger.debug("Visiting message file: {}", path);

        // Path.endsWith compares whole name elements, so this matches only a file named exactly
        // 'messages', and not for example 'mymessages'.
        final boolean isMessagesFile = path.endsWith("messages");
        final boolean isPropertiesFile = path.toString().endsWith(".properties");
        final boolean isXmlPropertiesFile = path.toString().endsWith(".xml");

        if (!isMessagesFile && !isPropertiesFile && !isXmlPropertiesFile)
        {
            _logger.debug("Ignoring file in messages directory (only 'messages' and '*.properties' files are parsed):" +
                " {}", path);
            return FileVisitResult.CONTINUE;
        }

        // The folder path below the language directory becomes part of the key. A file at
        // en/emails/reset/messages has the relative parent emails/reset, whose name elements are
        // joined as 'emails.reset'.
        final Path prefixPath = _languageDir.relativize(path.getParent());
        String keyPrefix = Joiners.joinMessageKey(_messagesPrefix, Joiner.on('.').join(prefixPath));
        // Adds a separating dot, so the prefix 'emails.reset' and the key 'subject' give
        // 'emails.reset.subject'. An empty prefix stays empty, so top-level keys get no leading
        // dot.
        if (!keyPrefix.isEmpty() && !keyPrefix.endsWith(".")) keyPrefix += '.';

        _logger.trace("KeyPrefix for files in '{}': '{}'", path, keyPrefix);

        if (isMessagesFile)
        {
            loadMessagesFileInto(_messagesMap, keyPrefix, path);
        }
        else if (isXmlPropertiesFile)
        {
            loadXmlPropertiesFileInto(_messagesMap, keyPrefix, path);
        }
        else
        {
            loadPropertiesFileInto(_messagesMap, keyPrefix, path);
        }

        return FileVisitResult.CONTINUE;
    }

    private static void loadPropertiesFileInto(Map<String, String> messagesMap
        , String keyPrefix, Path propertiesFile)
    {
        Properties properties = new Properties();

        // The file is read as UTF-8 through a Reader, because Properties.load(InputStream) would
        // decode it as ISO-8859-1.
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(propertiesFile),
                StandardCharsets.UTF_8))
        {
            properties.load(reader);
            properties.forEach((k, v) -> putMessageInto(messagesMap, propertiesFile, keyPrefix + k, v.toString()));
        }
        catch (IOException e)
        {
            _logger.warn("Unable to load properties file: {}. {}", propertiesFile, e);
        }
    }

    private static void loadXmlPropertiesFileInto(Map<String, String> messagesMap
        , String keyPrefix, Path propertiesFile)
    {
        Properties properties = new Properties();

        try (InputStream inputStream = Files.newInputStream(propertiesFile))
        {
            // loadFromXML takes the encoding from the XML document itself, so the raw byte stream
            // is passed.
            properties.loadFromXML(inputStream);
            properties.forEach((k, v) -> putMessageInto(messagesMap, propertiesFile, keyPrefix + k, v.toString()));
        }
        catch (IOException e)
        {
            _logger.warn("Unable to load properties file: {}. {}", propertiesFile, e);
        }
    }

    private static void loadMessagesFileInto(Map<String, String> messagesMap,
                                             String keyPrefix, Path messagesFile)
    {
        try
        {
            // An AtomicInteger works as a mutable counter the lambda can capture. It is used only
            // in log messages.
            AtomicInteger lineNumber = new AtomicInteger(0);
            // Files.lines decodes as UTF-8 and reports decoding errors as UncheckedIOException
            // while the stream runs, which is why that type is caught along with IOException.
            try (Stream<String> lineStream = Files.lines(messagesFile))
            {
                lineStream.forEach(line ->
                {
                    line = line.trim();
                    int currentLineNumber = lineNumber.incrementAndGet();

                    boolean isComment = line.startsWith("#") || line.startsWith("//");
                    boolean ignoreLine = line.isEmpty() || isComment;
                    // A limit of 2 splits only at the first '=', so 'greeting=a=b' gives the key
                    // 'greeting' and the value 'a=b'. Both sides are trimmed before being stored.
                    String[] lineParts = ignoreLine ? new String[0] : line.split("=", 2);
                    if (!ignoreLine && lineParts.length == 2)
                    {
                        putMessageInto(messagesMap, messagesFile, keyPrefix + lineParts[0].trim(), lineParts[1].trim());
                    }
                    else
                    {
                        // Only non-blank, non-comment lines without any '=' reach the log here.
                        // Blank lines and comment lines are skipped silently.
                        if (!line.isEmpty() && !isComment)
                        {
                            _logger.debug("Ignoring message file line [{}] as it is malformed (keys and values must be" +
                                " separated by the '=' symbol): {}", currentLineNumber, line);
                        }
                    }
                });
            }
        }
        catch (IOException | UncheckedIOException e)
        {
            _logger.warn("Unable to load messages file: {}. {}", messagesFile, e);
        }
    }

    private static void putMessageInto(
        Map<String, String> messagesMap, Path messagesFile, String key, String value)
    {
        Object previousValue = messagesMap.put(key, value);

        if (previousValue != null)
        {
            _logger.trace("Overriding message key '{}' with message from file {}", key, messagesFile);
        }
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
    {
        // Returning CONTINUE keeps one unreadable file or folder from stopping the walk over the
        // rest of the language directory.
        _logger.debug("Unable to visit message file '{}' due to {}", file, exc);

        return FileVisitResult.CONTINUE;
    }
}
