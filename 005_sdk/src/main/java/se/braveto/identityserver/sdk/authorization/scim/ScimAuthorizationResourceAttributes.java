/*
 * Authorization resource attributes for SCIM access, pairing a URI with a ResourceType and passing
 * both to the superclass as two named attributes.
 */
package se.braveto.identityserver.sdk.authorization.scim;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.authorization.AuthorizationResourceAttributes;

public final class ScimAuthorizationResourceAttributes extends AuthorizationResourceAttributes
{
    public static final String NAME_URI = "uri";
    public static final String NAME_RESOURCE_TYPE = "resourceType";

    private final String _uri;
    private final ResourceType _resourceType;

    /**
     * The constructor is package-private, so other classes in this package can create types beyond
     * the three constants.
     */
    public static final class ResourceType
    {
        public static final ResourceType USERS = new ResourceType("users");
        public static final ResourceType DELEGATIONS = new ResourceType("delegations");
        public static final ResourceType DEVICES = new ResourceType("devices");

        private final String _name;

        ResourceType(String name)
        {
            this._name = name;
        }

        public String getName()
        {
            return _name;
        }
    }

    private ScimAuthorizationResourceAttributes(String uri, ResourceType resourceType)
    {
        // Example: of("/Users/1", USERS) gives the attributes uri=/Users/1 and resourceType=users;
        // a null resourceType throws NullPointerException from getName before any field is set.
        super(Attributes.of(Attribute.of(NAME_URI, uri),
                Attribute.of(NAME_RESOURCE_TYPE, resourceType.getName())));
        this._uri = uri;
        this._resourceType = resourceType;
    }

    /**
     * Creates a set of SCIM authorization resource attributes.
     *
     * @param uri the relevant URI.
     * @param resourceType the resource type.
     * @return the SCIM authorization resource attributes.
     */
    public static ScimAuthorizationResourceAttributes of(String uri, ResourceType resourceType)
    {
        // Unlike the GraphQL counterpart, no instance is cached: every call builds a new object,
        // since each one carries its own URI.
        return new ScimAuthorizationResourceAttributes(uri, resourceType);
    }

    public String getUri()
    {
        return _uri;
    }

    public ResourceType getResourceType()
    {
        return _resourceType;
    }
}
