/*
 * Wraps one map of the SCIM x509Certificates attribute; of builds a new instance around the given
 * map, and copyOf routes through of so that copies made by the base class come back typed as
 * X509Certificates.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * Entry of the multi-valued "x509Certificates" attribute; each change returns a new X509Certificates.
 */
public final class X509Certificates extends MultiValuedAttributeValue<X509Certificates>
{
    private X509Certificates(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
    }

    public static X509Certificates of(MapAttributeValue mapAttributeValue)
    {
        return new X509Certificates(mapAttributeValue);
    }

    @Override
    protected X509Certificates copyOf(MapAttributeValue other)
    {
        return of(other);
    }
}
