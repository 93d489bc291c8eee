package se.braveto.identityserver.localization;

import se.braveto.identityserver.util.Joiners;

/**
 * Handy utility class to work with special messages called "detailed error messages". Some error
 * messages contain real language text generated from the context of the error, so messages containing {@link Object}s
 * which are interpolated into complex sentences are used as detailed error messages.
 */
public class DetailedErrorMessageHelper
{
    public static final String DETAILED_ERROR_MESSAGE_PREFIX = "_detailedErrorMessage.";

    public static boolean isDetailedErrorMessage(String message)
    {
        // Throws on a null message. Only strings built by withPrefix, or by hand with the same
        // prefix, are recognised.
        return message.startsWith(DETAILED_ERROR_MESSAGE_PREFIX);
    }

    public static String getMessage(String detailedErrorMessage)
    {
        // Assumes isDetailedErrorMessage returned true; otherwise it just drops as many leading
        // characters as the prefix is long.
        return detailedErrorMessage.substring(DETAILED_ERROR_MESSAGE_PREFIX.length());
    }

    private static String withPrefix(String message)
    {
        return DETAILED_ERROR_MESSAGE_PREFIX + message;
    }

    public static String methodNotAllowed(String method, Iterable<String> allowedMethods)
    {
        // The method is upper-cased, so "get" is reported as GET. Allowed methods are joined as
        // given.
        return withPrefix(String.format("Request method %s not supported on this endpoint. Allowed methods: %s",
                method.toUpperCase(), Joiners.joinCsv(allowedMethods)));
    }
}
