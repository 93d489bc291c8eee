/*
 * Wraps the SCIM meta map of a resource; withResourceType sets resourceType through with and
 * passes the result to of, so the caller gets a Meta back rather than a plain map value.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The SCIM "meta" attribute of a resource (RFC 7643 3.1).
 */
public final class Meta extends MapAttributeValue
{
    public static final String RESOURCE_TYPE = "resourceType";

    public static Meta of(MapAttributeValue mapAttributeValue)
    {
        return new Meta(mapAttributeValue);
    }

    private Meta(Iterable<Attribute> attributes)
    {
        super(attributes);
    }

    public Meta withResourceType(String resourceType)
    {
        return of(with(Attribute.of(RESOURCE_TYPE, resourceType)));
    }
}
