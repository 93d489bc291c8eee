package se.braveto.identityserver.sdk.attribute.vc.w3c;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * A W3C verifiable credential, held in the "vc" claim of a JWT VC.
 */
public final class VerifiableCredentialAttributes extends MapAttributeValue
{
    /**
     * Wraps the map as given; no key or value inside the vc claim is checked here.
     */
    public static VerifiableCredentialAttributes of(MapAttributeValue attributes)
    {
        return new VerifiableCredentialAttributes(attributes);
    }

    private VerifiableCredentialAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }
}
