package se.braveto.identityserver.util;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.Arrays;

/**
 * Joins paths, message keys and comma-separated values.
 */
public final class Joiners
{
    /**
     * Null parts are left out instead of being written as "null".
     */
    private static final Joiner PATH_JOINER = Joiner.on('/').skipNulls();
    /**
     * This joiner throws on a null part, so joinMessageKey filters nulls and empty parts first.
     */
    private static final Joiner MESSAGE_KEY_JOINER = Joiner.on('.');
    private static final Joiner CSV_JOINER = Joiner.on(", ");

    private Joiners()
    {
    }

    /**
     * Joins with "/", collapsing repeated slashes, e.g. "core" and "/views/page.vm" give "core/views/page.vm".
     */
    public static String joinPath(String... parts)
    {
        // "core/" and "/views" join to "core//views", which collapses to "core/views"; a leading
        // "//" also becomes "/".
        return PATH_JOINER.join(parts).replaceAll("/{2,}", "/");
    }

    /**
     * Joins with ".", skipping null and empty parts, e.g. null and "a.b" give "a.b".
     */
    public static String joinMessageKey(String... parts)
    {
        return joinMessageKey(Arrays.asList(parts));
    }

    public static String joinMessageKey(Iterable<String> parts)
    {
        return MESSAGE_KEY_JOINER.join(Iterables.filter(parts, part -> !Strings.isNullOrEmpty(part)));
    }

    public static String joinCsv(Iterable<String> values)
    {
        // Throws on a null value, since CSV_JOINER does not skip nulls.
        return CSV_JOINER.join(values);
    }
}
