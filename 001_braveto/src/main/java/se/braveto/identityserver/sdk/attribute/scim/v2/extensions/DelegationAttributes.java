/*
 * Wraps a set of attributes as a SCIM delegation resource bound to the delegations schema, and
 * reads the subject and user name out of it as strings. Instances are built through the static of
 * method or the from override, and both go through one private constructor.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;

/**
 * SCIM attributes for a delegation.
 */
public final class DelegationAttributes extends ResourceAttributes<DelegationAttributes>
{
    /**
     * Schema URN that every instance passes to the base constructor.
     */
    public static final String DELEGATIONS_SCHEMA = "urn:se:braveto:scim:2.0:Delegations";
    public static final String SCOPE = "scope";
    public static final String REDIRECT_URI = "redirectUri";
    public static final String ACTIVE = "active";
    public static final String EXPIRES = "exp";
    public static final String ISSUED_AT = "iat";
    public static final String USER_NAME = "userName";
    public static final String SUBJECT = "sub";
    public static final String CLIENT_ID = "clientId";
    public static final String STATUS = "status";
    public static final String CLAIMS = "claims";
    public static final String CUSTOM_CLAIMS = "customClaims";
    public static final String CONSENT = "consent";

    public static final String RESOURCE_TYPE = "Delegation";

    /**
     * Private, so the of and from factories are the only ways to create instances.
     */
    private DelegationAttributes(Attributes attributes)
    {
        super(attributes, DELEGATIONS_SCHEMA);
    }

    public static DelegationAttributes of(Iterable<Attribute> attributes)
    {
        return new DelegationAttributes(Attributes.of(attributes));
    }

    @Override
    protected DelegationAttributes from(Attributes attributes)
    {
        // Returns this concrete type, matching the self-typed generic parameter of the base class.
        return new DelegationAttributes(attributes);
    }

    @Nullable
    public String getSubject()
    {
        // Reads the value stored under the sub key; callers must handle a null result.
        return AttributeValueHelper.getStringValue(get(SUBJECT));
    }

    @Nullable
    public String getUserName()
    {
        return AttributeValueHelper.getStringValue(get(USER_NAME));
    }
}
