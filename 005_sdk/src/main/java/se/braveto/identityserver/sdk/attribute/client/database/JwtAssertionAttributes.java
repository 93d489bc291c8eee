/*
 * Models JWT assertion settings: an issuer, a reuse flag and a nested signing configuration. The
 * private constructor checks keys against KEYS, then reads the issuer string and reuse boolean and
 * converts the signing map into JwtSigningAttributes, so a malformed signing map surfaces when
 * this outer value is built. Instances come from the two of factories or from withAll, which
 * merges updates into the current attributes and rebuilds through the same constructor.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.TypedMapAttributeValue;

public final class JwtAssertionAttributes extends MapAttributeValue implements TypedMapAttributeValue<JwtAssertionAttributes>
{
    public static final String ISSUER = "issuer";
    public static final String SIGNING = "signing";
    public static final String ALLOW_REUSE = "allow_reuse";
    private static final String TYPE_NAME = "JwtAssertion";

    private static final Set<String> KEYS = Set.of(ISSUER, SIGNING, ALLOW_REUSE);

    @Nullable
    private final String _issuer;

    @Nullable
    private final JwtSigningAttributes _signing;

    @Nullable
    private final Boolean _allowReuse;

    private JwtAssertionAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);

        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _issuer = AttributeValueHelper.getStringValue(get(ISSUER));

        // The nested map is turned into JwtSigningAttributes here, which runs that class's own key
        // checks.
        _signing = JwtSigningAttributes.of(AttributeValueHelper.getMapAttributeValue(get(SIGNING)));
        _allowReuse = AttributeValueHelper.getBooleanValue(get(ALLOW_REUSE));
    }

    public static JwtAssertionAttributes of(@Nullable String issuerId, @Nullable Boolean allowReuse,
                                            @Nullable JwtSigningAttributes jwtSigning)
    {
        // Capacity comes from KEYS.size(), three; a null argument leaves its key out, and the
        // constructor reads it back as null.
        var attributes = new ArrayList<Attribute>(KEYS.size());

        if (issuerId != null)
        {
            attributes.add(Attribute.of(ISSUER, issuerId));
        }

        if (allowReuse != null)
        {
            attributes.add(Attribute.of(ALLOW_REUSE, allowReuse));
        }

        if (jwtSigning != null)
        {
            attributes.add(Attribute.of(SIGNING, jwtSigning));
        }

        return new JwtAssertionAttributes(attributes);
    }

    @Nullable
    public static JwtAssertionAttributes of(@Nullable Iterable<Attribute> attributes)
    {
        return of(attributes, JwtAssertionAttributes.class, JwtAssertionAttributes::new);
    }

    @Override
    public JwtAssertionAttributes withAll(Iterable<Attribute> attributes)
    {
        // Merged attributes collect into result; the type converter offers the current signing
        // value when the name's simple name is signing, and an empty Optional otherwise.
        var result = new ArrayList<Attribute>(KEYS.size());

        TypedMapAttributeValue.merge(Merger.into(result)
                    .withCurrent(this)
                    .withUpdates(attributes)
                    .withTypeConverter(fieldName -> Optional.ofNullable(fieldName.getSimpleName()
                            .equals("signing") ? getJwtSigning() : null)));

        // The merge result goes through the private constructor, so merged attributes pass the
        // same key check as fresh ones.
        return new JwtAssertionAttributes(result);
    }

    @Nullable
    public String getIssuer()
    {
        return _issuer;
    }

    @Nullable
    public JwtSigningAttributes getJwtSigning()
    {
        return _signing;
    }

    @Nullable
    public Boolean getAllowReuse()
    {
        return _allowReuse;
    }
}
