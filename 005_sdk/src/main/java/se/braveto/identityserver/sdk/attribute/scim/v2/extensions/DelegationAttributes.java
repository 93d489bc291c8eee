/*
 * Holds a delegation's attributes under the Delegations schema URN, with name constants for its
 * fields and string getters for the subject and user name. The constructor is private, so
 * instances come only through of, which collects the attributes first, or through from; either way
 * the schema is passed to the base constructor.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;

public final class DelegationAttributes extends ResourceAttributes<DelegationAttributes>
{
    /**
     * Schema URN handed to the base class by the constructor for every instance.
     */
    public static final String DELEGATIONS_SCHEMA = "urn:se:braveto:scim:2.0:Delegations";

    public static final String SCOPE = "scope";
    public static final String REDIRECT_URI = "redirectUri";
    public static final String ACTIVE = "active";
    /**
     * These three use short claim-style names ("exp", "iat", and "sub" below) rather than the
     * spelled-out names the other fields use.
     */
    public static final String EXPIRES = "exp";
    public static final String ISSUED_AT = "iat";
    public static final String USER_NAME = "userName";
    public static final String SUBJECT = "sub";
    public static final String CLIENT_ID = "clientId";
    public static final String STATUS = "status";
    public static final String CLAIMS = "claims";
    public static final String CUSTOM_CLAIMS = "customClaims";
    public static final String CONSENT = "consent";
    public static final String CUSTOM_DATA = "customData";
    public static final String RESOURCE_TYPE = "Delegation";

    private DelegationAttributes(Attributes attributes)
    {
        super(attributes, DELEGATIONS_SCHEMA);
    }

    public static DelegationAttributes of(Iterable<Attribute> attributes)
    {
        return new DelegationAttributes(Attributes.of(attributes));
    }

    /**
     * Returns the concrete type, so attribute sets handed to this override by the base class come
     * back as DelegationAttributes.
     */
    @Override
    protected DelegationAttributes from(Attributes attributes)
    {
        return new DelegationAttributes(attributes);
    }

    /**
     * Reads the "sub" attribute as a string through AttributeValueHelper; nullable because the
     * delegation may not carry that attribute.
     */
    @Nullable
    public String getSubject()
    {
        return AttributeValueHelper.getStringValue(get(SUBJECT));
    }

    @Nullable
    public String getUserName()
    {
        return AttributeValueHelper.getStringValue(get(USER_NAME));
    }
}
