package se.braveto.identityserver.localization;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * MessageProvider provides interface to get messages by their keys.
 */
public interface MessageProvider
{
    /**
     * A simple method to retrieve a message based on the messageKey
     *
     * @param messageKey the key of the message
     */
    String get(String messageKey);

    /**
     * The locale the messages are for.
     */
    Locale getLocale();

    /**
     * Builds a provider that throws the supplied exception on every get. It is meant for contexts
     * where messages must not be read.
     */
    static MessageProvider causeErrorOnAccess(Supplier<RuntimeException> errorSupplier)
    {
        return new ErrorOnAccessMessageProvider(errorSupplier);
    }

    class ErrorOnAccessMessageProvider implements MessageProvider
    {
        private final Supplier<RuntimeException> _errorSupplier;

        ErrorOnAccessMessageProvider(Supplier<RuntimeException> errorSupplier)
        {
            _errorSupplier = errorSupplier;
        }

        @Override
        public String get(String messageKey)
        {
            // A new exception is taken from the supplier on each call. getLocale still answers
            // without throwing.
            throw _errorSupplier.get();
        }

        @Override
        public Locale getLocale()
        {
            return Locale.ENGLISH;
        }
    }
}
