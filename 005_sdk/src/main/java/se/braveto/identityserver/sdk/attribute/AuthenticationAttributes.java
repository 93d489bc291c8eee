/*
 * Pairs a subject map and a context map, stored as two map-valued attributes named "subject" and
 * "context" in the inherited Attributes, and caches the subject, auth time and expiry read from
 * them at construction. Instances come from the of overloads or from fromAttributes, which checks
 * an arbitrary Attributes for both entries and their map type. The with methods read the current
 * subject or context back out of the stored map, extend one of them and build a fresh instance
 * through of, which recomputes the cached values. withAdditionalFactor merges two instances so
 * that this instance's attributes are added after the second factor's.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.NoSuchElementException;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Represents Attributes being passed around once authenticated.
 * This should contain {@code 2} attributes: {@code "subject"} and {@code "context"},
 * both of which should be of type {@link MapAttributeValue}
 */
public class AuthenticationAttributes extends Attributes
{
    /**
     * Public keys under which the two nested maps are stored; fromAttributes and
     * getMapAttributeValue look them up by these names.
     */
    public static final String SUBJECT_ATTRIBUTES = "subject";
    public static final String CONTEXT_ATTRIBUTES = "context";

    /**
     * Values cached from the subject and context attributes.
     */
    private final String _subject;
    /**
     * Together with _subject, these are read from the context argument once in the constructor and
     * never recomputed; the with methods return new instances, so every instance's cache matches
     * its own maps.
     */
    private final long _authTime;
    private final long _expiresAt;

    /**
     * The single subject attribute is turned into SubjectAttributes before delegating to the main
     * factory.
     */
    public static AuthenticationAttributes of(Attribute subjectAttribute, ContextAttributes contextAttributes)
    {
        return of(SubjectAttributes.of(subjectAttribute), contextAttributes);
    }

    public static AuthenticationAttributes of(String subject, ContextAttributes contextAttributes)
    {
        return of(SubjectAttributes.of(subject), contextAttributes);
    }

    public static AuthenticationAttributes of(SubjectAttributes subjectAttributes, ContextAttributes contextAttributes)
    {
        return new AuthenticationAttributes(subjectAttributes, contextAttributes);
    }

    public static AuthenticationAttributes fromAttributes(Attributes other) throws AttributeValueException
    {
        SubjectAttributes subjectAttributes;
        ContextAttributes contextAttributes;
        try
        {
            // Subject is checked before context, so when both are wrong only the subject problem
            // is reported.
            AttributeValue subject = other.getMandatoryAttribute(SUBJECT_ATTRIBUTES).getAttributeValue();
            if (subject instanceof MapAttributeValue mapSubject)
            {
                subjectAttributes = SubjectAttributes.of(mapSubject);
            }
            else
            {
                // A subject that exists but is not a map fails with AttributeValueException naming
                // the attribute, which passes through the catch below unchanged.
                throw new AttributeValueException(SUBJECT_ATTRIBUTES,
                        String.format("Attribute '%s' has an invalid type: %s", SUBJECT_ATTRIBUTES, subject));
            }

            AttributeValue context = other.getMandatoryAttribute(CONTEXT_ATTRIBUTES).getAttributeValue();
            if (context instanceof MapAttributeValue mapContext)
            {
                contextAttributes = ContextAttributes.of(mapContext);
            }
            else
            {
                throw new AttributeValueException(CONTEXT_ATTRIBUTES,
                        String.format("Attribute '%s' has an invalid type: %s", CONTEXT_ATTRIBUTES, context));
            }
        }
        catch (NoSuchElementException nse)
        {
            // Wraps the message of getMandatoryAttribute: a missing context gives "Missing
            // mandatory attribute: Missing attribute: context".
            throw new IllegalArgumentException(String.format("Missing mandatory attribute: %s", nse.getMessage()));
        }

        return of(subjectAttributes, contextAttributes);
    }

    protected AuthenticationAttributes(SubjectAttributes subjectAttributes, ContextAttributes contextAttributes)
    {
        // Delegates with both extra attributes as null.
        this(subjectAttributes, contextAttributes, null, null);
    }

    protected AuthenticationAttributes(SubjectAttributes subjectAttributes, ContextAttributes contextAttributes,
                                       Attribute additionalAttribute)
    {
        this(subjectAttributes, contextAttributes, additionalAttribute, null);
    }

    protected AuthenticationAttributes(SubjectAttributes subjectAttributes, ContextAttributes contextAttributes,
                                       Attribute firstAdditionalAttribute, Attribute secondAdditionalAttribute)
    {
        // The two named attributes come first, followed by the two optional extras, so the varargs
        // array always has four elements and Attributes.of never returns EMPTY here.
        super(Attributes.of(Attribute.of(SUBJECT_ATTRIBUTES, subjectAttributes), Attribute.of(CONTEXT_ATTRIBUTES, contextAttributes),
                firstAdditionalAttribute, secondAdditionalAttribute));

        // Cached values are read from the argument objects, not from the stored map.
        _subject = subjectAttributes.getSubject();
        _authTime = contextAttributes.getAuthTime();
        _expiresAt = contextAttributes.getExpiresAt();
    }

    public AuthenticationAttributes withContextAttribute(Attribute attribute)
    {
        ContextAttributes contextAttributes = getContextAttributes();
        // The subject is reused unchanged; the result is a plain AuthenticationAttributes built
        // through of, not an instance of any subclass this object may be.
        return AuthenticationAttributes.of(getSubjectAttributes(), ContextAttributes.of(contextAttributes.with(attribute)));
    }

    public AuthenticationAttributes withContextAttributes(Iterable<Attribute> attributes)
    {
        ContextAttributes contextAttributes = getContextAttributes();
        return AuthenticationAttributes.of(getSubjectAttributes(), ContextAttributes.of(contextAttributes.with(attributes)));
    }

    public AuthenticationAttributes withSubjectAttribute(Attribute attribute)
    {
        SubjectAttributes subjectAttributes = getSubjectAttributes();
        return AuthenticationAttributes.of(SubjectAttributes.of(subjectAttributes.with(attribute)), getContextAttributes());
    }

    public String getSubject()
    {
        return _subject;
    }

    public long getAuthTime()
    {
        return _authTime;
    }

    public long getExpiresAt()
    {
        return _expiresAt;
    }

    public SubjectAttributes getSubjectAttributes()
    {
        // Rebuilt from the stored map on every call rather than cached; a missing or non-map entry
        // fails inside getMapAttributeValue.
        return SubjectAttributes.of(getMapAttributeValue(SUBJECT_ATTRIBUTES));
    }

    public ContextAttributes getContextAttributes()
    {
        return ContextAttributes.of(getMapAttributeValue(CONTEXT_ATTRIBUTES));
    }

    private Attributes getMapAttributeValue(String nestedAttributeName)
    {
        // Missing names fail here with NoSuchElementException; a present but non-map value fails
        // below with IllegalStateException.
        Attribute attribute = getMandatoryAttribute(nestedAttributeName);
        AttributeValue attributeValue = attribute.getAttributeValue();

        if (attributeValue instanceof MapAttributeValue mapValue)
        {
            return Attributes.of(mapValue);
        }

        throw new IllegalStateException(String.format("Attribute %s does not have a MapAttributeValue: %s", nestedAttributeName, attributeValue));
    }

    /**
     * Creates a new AuthenticationAttributes object that contains the authentication attributes of the secondFactor
     * merged with the authentication attributes of this object. When both objects have values set for the same keys,
     * the attributes of this object are applied last.
     *
     * If attributes of secondFactor have an empty authority, they will be initialized to the provided secondFactorAcr.
     *
     * @param secondFactor authentication attributes.
     * @return the merged AuthenticationAttributes
     */
    public AuthenticationAttributes withAdditionalFactor(AuthenticationAttributes secondFactor, String secondFactorAcr)
    {
        // The second factor's subject attributes form the base, each passed through withAuthority;
        // the stream's iterator method serves as the Iterable that SubjectAttributes.of reads.
        SubjectAttributes subjectAttributes = SubjectAttributes.of(secondFactor.getSubjectAttributes().stream()
                .map(attr -> withAuthority(attr, secondFactorAcr))::iterator);

        // This instance's subject attributes are added one by one after the second factor's, so
        // for a shared name the value from this instance is applied last.
        for (Attribute attr : getSubjectAttributes())
        {
            subjectAttributes = subjectAttributes.with(attr);
        }

        // Context is merged the same way as the subject: second factor first with authority filled
        // in, then this instance's attributes on top.
        ContextAttributes contextAttributes = ContextAttributes.of(secondFactor.getContextAttributes().stream()
                .map(attr -> withAuthority(attr, secondFactorAcr))::iterator);
        for (Attribute attr : getContextAttributes())
        {
            contextAttributes = contextAttributes.with(attr);
        }

        return AuthenticationAttributes.of(subjectAttributes, contextAttributes);
    }

    private static Attribute withAuthority(Attribute attribute, String authority)
    {
        String attributeAuthority = attribute.getAuthority();
        // Only an authority equal to the empty string is replaced: an attribute with authority ""
        // and acr "otp" becomes a new Attribute with authority "otp", while one that already has
        // an authority is returned as it is.
        return attributeAuthority.equals("") ? Attribute.of(attribute.getName(), attribute.getAttributeValue(),
                authority) : attribute;
    }

    public AuthenticationAttributes withContextAttribute(AuthenticationSessionAttribute authenticationSessionAttribute)
    {
        @Nullable AuthenticationSessionAttribute currentAuthenticationSessionAttribute =
                getContextAttributes().getAuthenticationSessionAttribute();

        // If the new session attribute equals the current one, this instance is returned without
        // rebuilding; when no current one exists the comparison is with null and a new instance is
        // built.
        if (authenticationSessionAttribute.equals(currentAuthenticationSessionAttribute))
        {
            return this;
        }

        ContextAttributes newContextAttributes = getContextAttributes().with(authenticationSessionAttribute);

        return of(getSubjectAttributes(), newContextAttributes);
    }
}
