/*
 * Builds one predicate from a filter string by splitting at "or" and then at "and", skipping
 * separators inside quoted literals. Each piece is parsed by one regular expression into a path,
 * an operator and a literal. Parsing happens once, when the predicate is built; each test only
 * looks the path up in the item and compares.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates SCIM value filters (RFC 7644 3.4.2.2), as in the path {@code emails[type eq "work"]}, on the items
 * of a multi-valued attribute. Supported: {@code attr pr} and {@code attr op value} with the operators eq, ne,
 * co, sw, ew, gt, ge, lt and le, joined with "and" (binding tighter) and "or". Strings compare ignoring case.
 */
final class AttributeFilterUtils
{
    /**
     * Group 1 is the path and group 2 is set only for "pr"; groups 3 and 4 hold the operator and
     * its literal, either a quoted string with backslash escapes or a bare token.
     */
    private static final Pattern COMPARISON = Pattern.compile(
            "\\s*([\\w$.:-]+)\\s+(?i:(pr)|(eq|ne|co|sw|ew|gt|ge|lt|le)\\s+(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s\"]+))\\s*");
    private static final Pattern OR = Pattern.compile("\\s+(?i:or)\\s+");
    private static final Pattern AND = Pattern.compile("\\s+(?i:and)\\s+");

    private AttributeFilterUtils()
    {
    }

    /**
     * @throws IllegalArgumentException if the filter is not of the supported form
     */
    static Predicate<MapAttributeValue> getPredicateFor(String filter)
    {
        // Alternatives are or-ed onto false and comparisons and-ed onto true; an empty filter
        // still yields one empty comparison, which fails to match and throws.
        Predicate<MapAttributeValue> result = item -> false;
        for (String alternative : splitOutsideQuotes(OR, filter))
        {
            Predicate<MapAttributeValue> all = item -> true;
            for (String comparison : splitOutsideQuotes(AND, alternative))
            {
                all = all.and(comparisonPredicate(comparison));
            }
            result = result.or(all);
        }
        return result;
    }

    /**
     * @return whether any of the predicates matches the item
     */
    static boolean test(MapAttributeValue item, List<Predicate<MapAttributeValue>> predicates)
    {
        return predicates.stream().anyMatch(predicate -> predicate.test(item));
    }

    private static Predicate<MapAttributeValue> comparisonPredicate(String comparison)
    {
        Matcher matcher = COMPARISON.matcher(comparison);
        if (!matcher.matches())
        {
            throw new IllegalArgumentException("Unsupported filter: " + comparison);
        }

        // Pattern.quote makes the separator match literally rather than as a regular expression.
        String[] path = matcher.group(1).split(Pattern.quote(AttributeSplitters.ATTRIBUTE_KEY_SEPARATOR));
        if (matcher.group(2) != null)
        {
            // Present means the attribute exists and its value is not empty, so a null value or ""
            // fails "pr".
            return item -> item.get(path) != null && !item.get(path).getAttributeValue().isEmpty();
        }

        String operator = matcher.group(3).toLowerCase();
        // A bare token that is neither true, false, null nor a number throws
        // NumberFormatException, an IllegalArgumentException, here when the predicate is built.
        Object expected = literal(matcher.group(4));
        return item -> {
            Attribute attribute = item.get(path);
            return attribute != null && compare(operator, attribute.getValue(), expected);
        };
    }

    private static Object literal(String text)
    {
        if (text.startsWith("\""))
        {
            // Drops the quotes and unescapes each backslash pair, so "a\"b" gives a"b.
            return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return switch (text)
        {
            case "true", "false" -> Boolean.valueOf(text);
            case "null" -> null;
            default -> Double.valueOf(text);
        };
    }

    /**
     * String literals compare the lowercased text of a non-null actual ("Work" eq "work" holds),
     * and number literals compare any Number (Long 5 eq 5 holds). Anything else, including a null
     * actual or literal, supports only eq and ne, by equality.
     */
    private static boolean compare(String operator, Object actual, Object expected)
    {
        if (expected instanceof String expectedString && actual != null)
        {
            String actualString = actual.toString().toLowerCase();
            String lowerExpected = expectedString.toLowerCase();
            int order = actualString.compareTo(lowerExpected);
            return switch (operator)
            {
                case "co" -> actualString.contains(lowerExpected);
                case "sw" -> actualString.startsWith(lowerExpected);
                case "ew" -> actualString.endsWith(lowerExpected);
                default -> ordered(operator, order);
            };
        }
        if (expected instanceof Double number && actual instanceof Number actualNumber)
        {
            return ordered(operator, Double.compare(actualNumber.doubleValue(), number));
        }
        boolean equal = Objects.equals(actual, expected);
        return operator.equals("eq") ? equal : operator.equals("ne") && !equal;
    }

    /**
     * co, sw and ew reach here only for numbers, where they give false.
     */
    private static boolean ordered(String operator, int order)
    {
        return switch (operator)
        {
            case "eq" -> order == 0;
            case "ne" -> order != 0;
            case "gt" -> order > 0;
            case "ge" -> order >= 0;
            case "lt" -> order < 0;
            case "le" -> order <= 0;
            default -> false;
        };
    }

    private static List<String> splitOutsideQuotes(Pattern separator, String text)
    {
        List<String> parts = new ArrayList<>();
        Matcher matcher = separator.matcher(text);
        int start = 0;
        while (matcher.find())
        {
            // A separator counts only when an even number of quotes comes before it: in value eq
            // "a or b" or type pr, the first " or " follows one quote and is skipped.
            if (countQuotes(text.substring(0, matcher.start())) % 2 == 0)
            {
                parts.add(text.substring(start, matcher.start()));
                start = matcher.end();
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static long countQuotes(String text)
    {
        // Escaped quotes are removed first so they do not flip the inside-literal state.
        return text.replace("\\\"", "").chars().filter(c -> c == '"').count();
    }
}
