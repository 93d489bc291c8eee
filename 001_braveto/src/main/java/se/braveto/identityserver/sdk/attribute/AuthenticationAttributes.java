package se.braveto.identityserver.sdk.attribute;

import java.util.NoSuchElementException;

import se.braveto.identityserver.sdk.Nullable;

/**
 * <p>
 * The AuthenticationAttributes class represents the result of an authentication operation.
 * </p>
 *
 * <p>
 * At least two attributes must be present:
 * </p>
 *
 * <ul>
 *     <li><em>subject</em> attribute - containing the subject attributes.</li>
 *     <li><em>context</em> attribute - containing the authentication context/metadata like the time at which the subject was authenticated.</li>
 * </ul>
 * */
public class AuthenticationAttributes extends Attributes
{
    /**
     * Keys of the two mandatory nested attributes, used both when building and when reading back
     * through fromAttributes.
     */
    public static final String SUBJECT_ATTRIBUTES = "subject";
    public static final String CONTEXT_ATTRIBUTES = "context";

    private final String _subject;
    private final long _authTime;

    private final long _expiresAt;

    /**
     * Creates an instance of AuthenticationAttributes containing the given subjectAttribute and contextAttributes.
     *
     * @param subjectAttribute the subject attribute (subject | MapAttributeValue).
     * @param contextAttributes the context attributes (context | ContextAttributes).
     * @return an instance of AuthenticationAttributes containing the given subjectAttribute and contextAttributes.
     */
    public static AuthenticationAttributes of(Attribute subjectAttribute, ContextAttributes contextAttributes)
    {
        return of(SubjectAttributes.of(subjectAttribute), contextAttributes);
    }

    /**
     * Creates an instance of AuthenticationAttributes containing the given subject and contextAttributes.
     *
     * @param subject String with the subject attribute name.
     * @param contextAttributes the context attributes.
     *
     * @return an instance of AuthenticationAttributes containing the given subject and contextAttributes.
     */
    public static AuthenticationAttributes of(String subject, ContextAttributes contextAttributes)
    {
        return of(SubjectAttributes.of(subject), contextAttributes);
    }

    /**
     * Creates an instance of AuthenticationAttributes containing the given subjectAttributes and contextAttributes.
     *
     * @param subjectAttributes SubjectAttributes
     * @param contextAttributes ContextAttributes
     *
     * @return an instance of AuthenticationAttributes containing the given subjectAttributes and contextAttributes.
     */
    public static AuthenticationAttributes of(SubjectAttributes subjectAttributes, ContextAttributes contextAttributes)
    {
        return new AuthenticationAttributes(subjectAttributes, contextAttributes);
    }

    /**
     * Creates an instance of {@link AuthenticationAttributes} containing the given attributes.
     *
     * @param attributes the main {@link Attributes} of an instance of this class.
     * @return An {@link AuthenticationAttributes} object initialized with the given attributes.
     * @throws AttributeValueException if any of the sub-attributes has an invalid type (must be {@link MapAttributeValue}).
     * @throws IllegalArgumentException if any of the sub-attributes does not exist.
     */
    public static AuthenticationAttributes fromAttributes(Attributes attributes) throws AttributeValueException
    {
        SubjectAttributes subjectAttributes;
        ContextAttributes contextAttributes;

        try
        {
            // getMandatoryAttribute signals absence with NoSuchElementException, which the catch
            // below turns into IllegalArgumentException; a present value of the wrong type instead
            // raises AttributeValueException.
            AttributeValue subjectAttributeValue = attributes.getMandatoryAttribute(SUBJECT_ATTRIBUTES)
                    .getAttributeValue();

            if (!(subjectAttributeValue instanceof MapAttributeValue))
                throw new AttributeValueException(SUBJECT_ATTRIBUTES,
                        String.format("Attribute '%s' has an invalid type: %s", SUBJECT_ATTRIBUTES,
                                subjectAttributeValue));

            subjectAttributes = SubjectAttributes.of((MapAttributeValue) subjectAttributeValue);

            AttributeValue contextAttributeValue = attributes.getMandatoryAttribute(CONTEXT_ATTRIBUTES)
                    .getAttributeValue();

            if (!(contextAttributeValue instanceof MapAttributeValue))
                throw new AttributeValueException(CONTEXT_ATTRIBUTES,
                        String.format("Attribute '%s' has an invalid type: %s", CONTEXT_ATTRIBUTES,
                                contextAttributeValue));

            contextAttributes = ContextAttributes.of((MapAttributeValue) contextAttributeValue);
        }
        catch (NoSuchElementException nse)
        {
            throw new IllegalArgumentException(String.format("Missing mandatory attribute: %s", nse.getMessage()));
        }

        return of(subjectAttributes, contextAttributes);
    }

    /**
     * Creates an instance of AuthenticationAttributes containing the given subjectAttributes and contextAttributes.
     *
     * @param subjectAttributes SubjectAttributes
     * @param contextAttributes ContextAttributes
     */
    protected AuthenticationAttributes(SubjectAttributes subjectAttributes, ContextAttributes contextAttributes)
    {
        this(subjectAttributes, contextAttributes, null, null);
    }

    /**
     * Creates an instance of AuthenticationAttributes containing the given subjectAttributes, contextAttributes and
     * one extra additionalAttribute.
     *
     * @param subjectAttributes SubjectAttributes
     * @param contextAttributes ContextAttributes
     * @param additionalAttribute the additional attribute.
     */
    protected AuthenticationAttributes(SubjectAttributes subjectAttributes, ContextAttributes contextAttributes,
                                       Attribute additionalAttribute)
    {
        this(subjectAttributes, contextAttributes, additionalAttribute, null);
    }


    /**
     * Creates an instance of AuthenticationAttributes containing the given subjectAttributes, contextAttributes and
     * two extra additional Attributes.
     *
     * @param subjectAttributes SubjectAttributes (mandatory)
     * @param contextAttributes ContextAttributes (mandatory)
     * @param firstAdditionalAttribute the first additional attribute.
     * @param secondAdditionalAttribute the second additional attribute.
     */
    protected AuthenticationAttributes(SubjectAttributes subjectAttributes, ContextAttributes contextAttributes,
                                       @Nullable Attribute firstAdditionalAttribute,
                                       @Nullable Attribute secondAdditionalAttribute)
    {
        // Both additional attributes may be null and are passed through as they are; subject and
        // context are always stored under the fixed names "subject" and "context".
        super(Attributes.of(Attribute.of(SUBJECT_ATTRIBUTES, subjectAttributes),
                Attribute.of(CONTEXT_ATTRIBUTES, contextAttributes),
                firstAdditionalAttribute, secondAdditionalAttribute));

        // must be done on the Authentication since we must make sure that the data has the correct type
        _subject = subjectAttributes.getSubject();
        _authTime = contextAttributes.getAuthTime();
        _expiresAt = contextAttributes.getExpiresAt();
    }

    /**
     * Returns a new instance with the attribute set in the context; this instance is not changed.
     */
    public AuthenticationAttributes withContextAttribute(Attribute attribute)
    {
        ContextAttributes contextAttributes = getContextAttributes();

        // Passing through ContextAttributes.of adds a fresh auth_time only when the result has
        // none, so an existing auth_time is kept.
        return of(getSubjectAttributes(), ContextAttributes.of(contextAttributes.with(attribute)));
    }

    /**
     * Returns a copy of this instance with the specified attribute set to the Subject Attributes.
     *
     * @param attribute sets this attribute in the Subject Attributes.
     * @return a copy of this instance with the specified attribute set to the Subject Attributes.
     */
    public AuthenticationAttributes withSubjectAttribute(Attribute attribute)
    {
        SubjectAttributes subjectAttributes = getSubjectAttributes();

        return of(SubjectAttributes.of(subjectAttributes.with(attribute)), getContextAttributes());
    }

    /**
     * Cached at construction; the value does not follow later changes, since every with-method
     * builds a new instance.
     */
    public String getSubject()
    {
        return _subject;
    }

    public long getAuthTime()
    {
        return _authTime;
    }

    /**
     * Get the expiration time (expires_at) of the authentication attributes. Will be long.MAX_VALUE if no expiration
     * time is set.
     *
     * @return the expiration time (expires_at) of the authentication attributes. Will be long.MAX_VALUE if no expiration
     * time is set.
     */
    public long getExpiresAt()
    {
        return _expiresAt;
    }

    /**
     * Returns this instances Subject Attributes.
     *
     * @return this instances subject attributes.
     */
    public SubjectAttributes getSubjectAttributes()
    {
        // Rebuilt from the stored map on every call, so each call returns a new wrapper rather
        // than a cached object.
        return SubjectAttributes.of(getMapAttributeValue(SUBJECT_ATTRIBUTES));
    }

    public ContextAttributes getContextAttributes()
    {
        return ContextAttributes.of(getMapAttributeValue(CONTEXT_ATTRIBUTES));
    }

    private Attributes getMapAttributeValue(String nestedAttributeName)
    {
        Attribute attribute = getMandatoryAttribute(nestedAttributeName);

        AttributeValue attributeValue = attribute.getAttributeValue();

        // The constructor always stores both nested values as maps, so the exception below is only
        // reached if that rule is broken.
        if (attributeValue instanceof MapAttributeValue)
        {
            return Attributes.of((MapAttributeValue) attributeValue);
        }

        // This is a "should never happen" error, since each instance of this class must have the subject/context
        // attributes set and cannot be changed.
        throw new IllegalStateException(String.format("Attribute %s does not have a MapAttributeValue: %s",
                nestedAttributeName, attributeValue));
    }

    /**
     * Create a new AuthenticationAttributes by adding the the "additionalFactor" AuthenticationAttributes as a factor
     * that has been used for authenticating the given user. "authority" will be assigned as authority for every
     * attribute of additionalFactor that does not currently have an authority.
     *
     * @param additionalFactor the attributes describing the additional factor.
     * @param authority the value to set as authority for every attribute.
     * @return a new AuthenticationAttributes
     */
    public AuthenticationAttributes withAdditionalFactor(AuthenticationAttributes additionalFactor, String authority)
    {
        // The additional factor's attributes form the base and this instance's attributes are then
        // set over them, so on a name clash the current subject value wins and keeps its own
        // authority.
        SubjectAttributes subjectAttributes = SubjectAttributes.of(additionalFactor.getSubjectAttributes().stream()
                .map(attr -> withAuthority(attr, authority))::iterator);

        for (Attribute attr : getSubjectAttributes())
        {
            subjectAttributes = subjectAttributes.with(attr);
        }

        // Context is merged the same way as the subject: values from this instance override
        // same-named ones from the additional factor, including auth_time.
        ContextAttributes contextAttributes = ContextAttributes.of(additionalFactor.getContextAttributes().stream()
                .map(attr -> withAuthority(attr, authority))::iterator);

        for (Attribute attr : getContextAttributes())
        {
            contextAttributes = contextAttributes.with(attr);
        }

        return of(subjectAttributes, contextAttributes);
    }

    private static Attribute withAuthority(Attribute attribute, String authority)
    {
        String attributeAuthority = attribute.getAuthority();

        // Only an attribute whose authority is the empty string gets the given authority; one that
        // already names an authority is returned unchanged.
        return attributeAuthority.equals("") ?
                Attribute.of(attribute.getName(), attribute.getAttributeValue(), authority) : attribute;
    }

    /**
     * Creates a new instance of AuthenticationAttributes that is a copy of this, but with the context attributes
     * holding the given {@link AuthenticationSessionAttribute}. Returns this instance if it is already set.
     *
     * @return a new instance of the AuthenticationAttributes.
     */
    public AuthenticationAttributes withContextAttribute(AuthenticationSessionAttribute authenticationSessionAttribute)
    {
        @Nullable AuthenticationSessionAttribute currentAuthenticationSessionAttribute =
                getContextAttributes().getAuthenticationSessionAttribute();

        // Equality with the current value returns this same instance, so callers can detect no
        // change by reference; a null current value never matches.
        if (authenticationSessionAttribute.equals(currentAuthenticationSessionAttribute))
        {
            return this;
        }

        ContextAttributes newContextAttributes =
                getContextAttributes()
                        .with(authenticationSessionAttribute);

        return of(getSubjectAttributes(), newContextAttributes);
    }

}
