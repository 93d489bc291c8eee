package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * Entry of the multi-valued "photos" attribute; each change returns a new Photo.
 */
public final class Photo extends MultiValuedAttributeValue<Photo>
{
    private Photo(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static Photo of(MapAttributeValue mapAttributeValue)
    {
        return new Photo(mapAttributeValue);
    }

    /**
     * Re-wraps the map from inherited change methods so they keep returning a Photo, not a plain
     * map value.
     */
    @Override
    protected Photo copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
