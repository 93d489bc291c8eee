package se.braveto.identityserver.sdk.attribute.vc.w3c;

import java.time.Instant;
import java.util.Map;
import java.util.NoSuchElementException;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValue;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.token.TokenDataAttributes;

/**
 * Specialized TokenDataAttributes for jwt_vc_json format verifiable credential using W3C Verifiable Credential Data
 * Model
 */
public final class VerifiableCredentialJwtVcJsonTokenDataAttributes extends TokenDataAttributes
{
    private static final String VC_KEY = "vc";
    private static final String CREATED_KEY = "iat";
    private static final String PURPOSE_KEY = "iss";
    private static final String ISSUER_KEY = "iss";
    private static final String EXPIRES_KEY = "exp";

    private final VerifiableCredentialAttributes _verifiableCredential;
    private final String _purpose;
    private final String _iss;
    private final Instant _iat;
    private final Instant _ext;

    /**
     * Every claim read here is mandatory, so a missing or mistyped vc, iat, exp or iss fails
     * construction rather than a later getter call.
     */
    private VerifiableCredentialJwtVcJsonTokenDataAttributes(Attributes delegate)
    {
        super(delegate);

        // The vc claim must be a nested map; any other value type is rejected by
        // getMandatoryMapAttributeValue.
        _verifiableCredential = VerifiableCredentialAttributes.of(getMandatoryMapAttributeValue(VC_KEY));
        // iat and exp are epoch seconds held as Long, e.g. 1700000000 becomes
        // 2023-11-14T22:13:20Z.
        _iat = Instant.ofEpochSecond(getMandatoryValue(CREATED_KEY, Long.class));
        _ext = Instant.ofEpochSecond(getMandatoryValue(EXPIRES_KEY, Long.class));
        _purpose = getMandatoryValue(PURPOSE_KEY, String.class);
        _iss = getMandatoryValue(ISSUER_KEY, String.class);

        //prepare all mandatory attributes for immediate and batch fetch
        //-> these will be cached after first access and will not be read from delegate map
    }

    public static VerifiableCredentialJwtVcJsonTokenDataAttributes of(Attributes attributes)
    {
        return new VerifiableCredentialJwtVcJsonTokenDataAttributes(attributes);
    }

    public static VerifiableCredentialJwtVcJsonTokenDataAttributes fromMap(Map<String, ?> attributes)
    {
        return of(Attributes.fromMap(attributes));
    }

    /**
     * Tells the base class which key holds the creation time, so it matches the iat read in the
     * constructor.
     */
    @Override
    protected String getCreatedKey()
    {
        return CREATED_KEY;
    }

    /**
     * Tells the base class which key holds the purpose, so it matches the iss read in the
     * constructor.
     */
    @Override
    protected String getPurposeKey()
    {
        return PURPOSE_KEY;
    }

    /**
     * Re-wraps the result so callers keep this type, and the constructor checks the mandatory
     * claims again.
     */
    @Override
    public VerifiableCredentialJwtVcJsonTokenDataAttributes with(Attribute attribute)
    {
        return of(super.with(attribute));
    }

    public VerifiableCredentialAttributes getVerifiableCredential()
    {
        return _verifiableCredential;
    }

    /**
     * Creates a new <code>VerifiableCredentialJwtVcJsonTokenDataAttributes</code> where this instance has the
     * <i>verifiableCredentialAttributes</i> attribute.
     *
     * @param verifiableCredentialAttributes the VerifiableCredentialAttributes to add
     *
     * @return a new instance
     *
     * @throws IllegalArgumentException if this instance already contains the <i>verifiableCredentialAttributes</i>
     *                                      attribute
     */
    public VerifiableCredentialJwtVcJsonTokenDataAttributes withVerifiableCredential(VerifiableCredentialAttributes verifiableCredentialAttributes)
    {
        // Stores the credential as a map value under vc, the shape the constructor expects when it
        // re-parses.
        return of(super.with(Attribute.of(VC_KEY, MapAttributeValue.of(verifiableCredentialAttributes))));
    }

    /**
     * Returns the creation time for the data of this instance.
     */
    @Override
    public Instant getCreated()
    {
        return _iat;
    }

    public Instant getExpires()
    {
        return _ext;
    }

    /**
     * Why did authentication happen;
     *
     */
    @Override
    public String getPurpose()
    {
        return _purpose;
    }

    public String getIssuer()
    {
        return _iss;
    }

    /**
     * Requires the attribute to exist and hold a MapAttributeValue; both failures surface as
     * NoSuchElementException, the second with the offending value in the message.
     */
    private MapAttributeValue getMandatoryMapAttributeValue(String attributeName)
    {
        AttributeValue attributeValue = getMandatoryAttribute(attributeName).getAttributeValue();

        if (attributeValue instanceof MapAttributeValue)
        {
            return (MapAttributeValue) attributeValue;
        }

        throw new NoSuchElementException(String.format(
                "Attribute '%s' with value '%s' does not have a value compatible with the requested type: 'MapAttributeValue'",
                attributeName, attributeValue));
    }
}
