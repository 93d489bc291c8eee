package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * Entry of the multi-valued "roles" attribute; each change returns a new Role.
 */
public final class Role extends MultiValuedAttributeValue<Role>
{
    private Role(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static Role of(MapAttributeValue mapAttributeValue)
    {
        return new Role(mapAttributeValue);
    }

    /**
     * Re-wraps the map from inherited change methods so they keep returning a Role, not a plain
     * map value.
     */
    @Override
    protected Role copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
