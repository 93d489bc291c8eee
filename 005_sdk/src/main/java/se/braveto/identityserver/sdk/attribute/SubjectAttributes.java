package se.braveto.identityserver.sdk.attribute;

import java.util.List;
import java.util.Map;

/**
 * Attributes that identify the authenticated subject; the "subject" attribute holds its name. The sibling of
 * {@link ContextAttributes}.
 */
public final class SubjectAttributes extends MapAttributeValue
{
    public static final String SUBJECT = "subject";

    public static SubjectAttributes of(String subject)
    {
        // The subject is stored as a String attribute named "subject".
        return of(Attribute.of(SUBJECT, subject));
    }

    public static SubjectAttributes of(Attribute attribute)
    {
        return of(List.of(attribute));
    }

    /**
     * An instance of this type is returned as is.
     */
    public static SubjectAttributes of(Iterable<Attribute> attributes)
    {
        return attributes instanceof SubjectAttributes subjectAttributes ? subjectAttributes
                : new SubjectAttributes(attributes);
    }

    public static SubjectAttributes of(Map<?, ?> map)
    {
        // The map is turned into attributes first and then wrapped.
        return new SubjectAttributes(MapAttributeValue.of(map));
    }

    private SubjectAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }

    /**
     * @throws java.util.NoSuchElementException if there is no "subject" attribute
     */
    public String getSubject()
    {
        return getMandatory(String.class, SUBJECT);
    }

    @Override
    public SubjectAttributes with(Attribute attribute)
    {
        // Rewrapping keeps the subtype, so chained calls keep getSubject.
        return new SubjectAttributes(super.with(attribute));
    }
}
