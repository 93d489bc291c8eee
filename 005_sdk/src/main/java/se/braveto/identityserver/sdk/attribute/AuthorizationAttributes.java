/*
 * Holds subject and context maps under "subject" and "context", as AuthenticationAttributes does,
 * plus an optional resource and action kept only in fields, outside the attribute map. Every
 * constructor ends in the one taking Attributes, which wraps them and extracts typed
 * SubjectAttributes and ContextAttributes through AttributesNullUtils.valueOrError, so the subject
 * and context are checked once and then cached. withResource and withAction reuse the current
 * attributes and replace one of the two fields.
 */
package se.braveto.identityserver.sdk.attribute;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Represents Attributes being passed around for authorization, which has the typical parts:
 * <ul>
 *     <li>Subject - who is performing the action/request</li>
 *     <li>Context - where is the request coming from, over which channel, etc</li>
 *     <li>Resource - what resource is it on/for</li>
 *     <li>Action - what action is trying to be performed</li>
 * </ul>
 * The subject and context are each represented by a set of {@link Attributes}, so this type is an
 * {@link Attributes} of {@link MapAttributeValue}.
 */
public class AuthorizationAttributes extends Attributes
{
    /**
     * Same key strings as the public constants in AuthenticationAttributes, so the maps copied
     * from authentication data keep their names.
     */
    private static final String SUBJECT_ATTRIBUTES = "subject";
    private static final String AUTHZ_CONTEXT_ATTRIBUTES = "context";

    /**
     * Resource and action are not part of the wrapped value, so equals and hashCode inherited from
     * Attributes ignore them.
     */
    private final @Nullable String _resource;
    private final @Nullable String _action;
    /**
     * The subject and context "sets" of attributes, split out and cached in the constructor.
    */
    private final SubjectAttributes _subjectAttributes;
    private final ContextAttributes _contextAttributes;

    public static AuthorizationAttributes of(AuthenticationAttributes authenticationAttributes)
    {
        // Both resource and action start as null.
        return AuthorizationAttributes.of(authenticationAttributes, null, null);
    }

    public static AuthorizationAttributes of(AuthenticationAttributes authenticationAttributes,
                                             @Nullable String resource, @Nullable String action)
    {
        // Only the subject and context maps are copied, rebuilt through the
        // AuthenticationAttributes getters; any other attributes of the authentication instance
        // are left out.
        return new AuthorizationAttributes(authenticationAttributes.getSubjectAttributes(),
                authenticationAttributes.getContextAttributes(), resource, action);
    }

    private AuthorizationAttributes(SubjectAttributes subjectAttributes,
                                    ContextAttributes authorizationContextAttributes,
                                    @Nullable String resource,
                                    @Nullable String action)
    {
        this(createInternalAttributes(subjectAttributes, authorizationContextAttributes), resource, action);
    }

    private AuthorizationAttributes(AuthorizationAttributes authorizationAttributes,
                                    @Nullable String resource,
                                    @Nullable String action)
    {
        // Attributes.of returns the given instance unchanged because it already is an Attributes,
        // so the next constructor shares its wrapped value.
        this(Attributes.of(authorizationAttributes), resource, action);
    }

    private AuthorizationAttributes(Attributes attributes,
                                    @Nullable String resource,
                                    @Nullable String action)
    {
        super(attributes);

        // Either lookup can return null; the error messages below embed the looked-up attribute,
        // which prints as null when it is missing.
        @Nullable Attribute subjectAttribute = attributes.get(SUBJECT_ATTRIBUTES);
        @Nullable Attribute contextAttribute = attributes.get(AUTHZ_CONTEXT_ATTRIBUTES);

        // valueOrError is given the required class, the attribute's value (mapped only when the
        // attribute exists) and the message used on failure.
        @Nullable SubjectAttributes subjectAttributeValue = AttributesNullUtils.valueOrError(SubjectAttributes.class,
                AttributesNullUtils.map(subjectAttribute, Attribute::getAttributeValue),
                "SubjectAttributes missing or of incorrect type: " + subjectAttribute);
        @Nullable ContextAttributes contextAttributeValue = AttributesNullUtils.valueOrError(ContextAttributes.class,
                AttributesNullUtils.map(contextAttribute, Attribute::getAttributeValue),
                "ContextAttributes missing or of incorrect type: " + contextAttribute);

        _resource = resource;
        _action = action;
        _subjectAttributes = subjectAttributeValue;
        _contextAttributes = contextAttributeValue;
    }

    public AuthorizationAttributes withResource(String resource)
    {
        // Keeps the current action and attributes; only the resource changes.
        return new AuthorizationAttributes(this, resource, getAction());
    }

    public AuthorizationAttributes withAction(String action)
    {
        // Keeps the current resource and attributes; only the action changes.
        return new AuthorizationAttributes(this, getResource(), action);
    }

    private static Attributes createInternalAttributes(SubjectAttributes subjectAttributes,
                                                       ContextAttributes authorizationContextAttributes)
    {
        return Attributes.of(Attribute.of(SUBJECT_ATTRIBUTES, subjectAttributes),
                Attribute.of(AUTHZ_CONTEXT_ATTRIBUTES, authorizationContextAttributes));
    }

    public SubjectAttributes getSubjectAttributes()
    {
        return _subjectAttributes;
    }

    public ContextAttributes getContextAttributes()
    {
        return _contextAttributes;
    }

    public @Nullable String getResource()
    {
        return _resource;
    }

    public @Nullable String getAction()
    {
        return _action;
    }
}
