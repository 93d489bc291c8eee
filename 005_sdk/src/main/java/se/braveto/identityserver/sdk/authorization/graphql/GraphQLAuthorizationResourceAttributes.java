/*
 * Authorization resource attributes for GraphQL access, carrying one attribute named resourceType
 * whose value is the name of a ResourceType. The of factory hands out one shared instance for each
 * predefined type and builds a new one for any other type.
 */
package se.braveto.identityserver.sdk.authorization.graphql;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.authorization.AuthorizationResourceAttributes;

public final class GraphQLAuthorizationResourceAttributes extends AuthorizationResourceAttributes
{
    public static final String NAME_RESOURCE_TYPE = "resourceType";

    private final ResourceType _resourceType;

    /**
     * Value type with a private constructor, so in the shown code only the three constants below
     * exist; of compares them by reference.
     */
    public static final class ResourceType
    {
        public static final ResourceType DCR = new ResourceType("dcr");
        public static final ResourceType DB_CLIENTS = new ResourceType("db-clients");
        public static final ResourceType USER_MANAGEMENT = new ResourceType("user-management");

        private final String _name;

        private ResourceType(String name)
        {
            _name = name;
        }

        public String getName()
        {
            return _name;
        }
    }

    /**
     * Cached instances, created when this class initializes; reading ResourceType.DCR and the
     * others initializes ResourceType first, so the constants are non-null here.
     */
    private static final GraphQLAuthorizationResourceAttributes DCR = new GraphQLAuthorizationResourceAttributes(ResourceType.DCR);
    private static final GraphQLAuthorizationResourceAttributes USER_MANAGEMENT = new GraphQLAuthorizationResourceAttributes(ResourceType.USER_MANAGEMENT);
    private static final GraphQLAuthorizationResourceAttributes DB_CLIENTS = new GraphQLAuthorizationResourceAttributes(ResourceType.DB_CLIENTS);

    private GraphQLAuthorizationResourceAttributes(ResourceType resourceType)
    {
        // Example: ResourceType.USER_MANAGEMENT yields the single attribute
        // resourceType=user-management; a null type throws NullPointerException from getName.
        super(Attributes.of(Attribute.of(NAME_RESOURCE_TYPE, resourceType.getName())));
        this._resourceType = resourceType;
    }

    /**
     * Creates a set of GraphQL authorization resource attributes.
     *
     * @param resourceType the resource type.
     * @return the GraphQL authorization resource attributes.
     */
    public static GraphQLAuthorizationResourceAttributes of(ResourceType resourceType)
    {
        // Reference comparison is enough because the predefined types are singletons; repeated
        // calls for them return the same object.
        if (resourceType == ResourceType.DCR)
        {
            return DCR;
        }
        else if (resourceType == ResourceType.USER_MANAGEMENT)
        {
            return USER_MANAGEMENT;
        }
        else if (resourceType == ResourceType.DB_CLIENTS)
        {
            return DB_CLIENTS;
        }
        else
        {
            // Reached only for a ResourceType that is not one of the three constants.
            return new GraphQLAuthorizationResourceAttributes(resourceType);
        }
    }

    public ResourceType getResourceType()
    {
        return _resourceType;
    }
}
