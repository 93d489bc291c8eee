package se.braveto.identityserver.util;

import com.google.common.base.Splitter;

import java.util.List;

/**
 * Splits message keys into their parts.
 */
public final class Splitters
{
    /**
     * Trimming comes before omitting, so a part of only spaces is dropped too: "a. .b" gives [a,
     * b].
     */
    private static final Splitter MESSAGE_KEY_SPLITTER = Splitter.on('.').trimResults().omitEmptyStrings();

    private Splitters()
    {
    }

    /**
     * Splits on ".", leaving out empty parts, e.g. ".views.hello.title" gives [views, hello, title].
     */
    public static List<String> splitMessageKey(String key)
    {
        // The list cannot be modified.
        return MESSAGE_KEY_SPLITTER.splitToList(key);
    }
}
