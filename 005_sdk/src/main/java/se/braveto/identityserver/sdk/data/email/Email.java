/*
 * Immutable holder for an email's template model plus an optional subject and preferred locale;
 * the shorter constructors all delegate to the four-argument one and fill absent parts with null.
 * Equality and hash code depend on the model alone, so two instances that differ only in subject
 * or locale compare equal and hash alike.
 */
package se.braveto.identityserver.sdk.data.email;

import java.util.Locale;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;

public final class Email
{
    private final Map<String, Object> _model;
    @Nullable
    private final String _subject;
    @Nullable
    private final Locale _preferredLocale;

    public Email(Map<String, Object> model)
    {
        this(model, null, null);
    }

    public Email(Map<String, Object> model, @Nullable Locale preferredLocale)
    {
        this(model, null, preferredLocale);
    }

    public Email(Map<String, Object> model, @Nullable String subject)
    {
        this(model, subject, null);
    }

    public Email(Map<String, Object> model, @Nullable String subject, @Nullable Locale preferredLocale)
    {
        _model = model;
        _subject = subject;
        _preferredLocale = preferredLocale;
    }

    public Map<String, Object> getModel()
    {
        return _model;
    }

    public String getSubject()
    {
        return _subject;
    }

    @Nullable
    public Locale getPreferredLocale()
    {
        return _preferredLocale;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        Email email1 = (Email)other;

        return _model != null ? _model.equals(email1._model) : email1._model == null;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: a null model hashes to 0, and subject and locale are left out so
        // that equal instances share a hash.
        return _model != null ? _model.hashCode() : 0;
    }
}
