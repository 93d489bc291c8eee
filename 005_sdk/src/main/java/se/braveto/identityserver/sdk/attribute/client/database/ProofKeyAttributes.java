/*
 * Holds proof key settings as three optional booleans: whether a proof key is required and whether
 * the S256 or the plain challenge method is disallowed. The private constructor checks keys
 * against KEYS and reads each boolean once. Values come from the three-argument factory, which
 * omits null arguments, or from a MapAttributeValue through the base helper. A null field means
 * the key was absent, so callers must handle null separately from false.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public class ProofKeyAttributes extends MapAttributeValue
{
    public static final String REQUIRE_PROOF_KEY = "require_proof_key";
    public static final String DISALLOW_CHALLENGE_METHOD_S256 = "disallow_challenge_method_s256";
    public static final String DISALLOW_CHALLENGE_METHOD_PLAIN = "disallow_challenge_method_plain";
    private static final String TYPE_NAME = "ProofKey";
    private static final Set<String> KEYS = Set.of(REQUIRE_PROOF_KEY, DISALLOW_CHALLENGE_METHOD_S256,
            DISALLOW_CHALLENGE_METHOD_PLAIN);

    /**
     * Tri-state: null when REQUIRE_PROOF_KEY is absent, otherwise the stored flag; the two
     * disallow fields behave the same way.
     */
    @Nullable
    private final Boolean _requireProofKey;

    @Nullable
    private final Boolean _disallowS256;

    @Nullable
    private final Boolean _disallowPlain;

    private ProofKeyAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);

        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _requireProofKey = AttributeValueHelper.getBooleanValue(get(REQUIRE_PROOF_KEY));
        _disallowS256 = AttributeValueHelper.getBooleanValue(get(DISALLOW_CHALLENGE_METHOD_S256));
        _disallowPlain = AttributeValueHelper.getBooleanValue(get(DISALLOW_CHALLENGE_METHOD_PLAIN));
    }

    public static ProofKeyAttributes of(@Nullable Boolean requiresProofKey,
                                        @Nullable Boolean disallowChallengeMethodS256,
                                        @Nullable Boolean disallowChallengeMethodPlain)
    {
        // Capacity comes from KEYS.size(), three; only non-null arguments become attributes.
        var attributes = new ArrayList<Attribute>(KEYS.size());

        if (requiresProofKey != null)
        {
            attributes.add(Attribute.of(REQUIRE_PROOF_KEY, requiresProofKey));
        }

        if (disallowChallengeMethodS256 != null)
        {
            attributes.add(Attribute.of(DISALLOW_CHALLENGE_METHOD_S256, disallowChallengeMethodS256));
        }

        if (disallowChallengeMethodPlain != null)
        {
            attributes.add(Attribute.of(DISALLOW_CHALLENGE_METHOD_PLAIN, disallowChallengeMethodPlain));
        }

        return new ProofKeyAttributes(attributes);
    }

    /**
     * Takes a MapAttributeValue rather than an Iterable, unlike JweEncryptionAttributes.of; the
     * base helper builds the instance through the private constructor.
     */
    @Nullable
    public static ProofKeyAttributes of(@Nullable MapAttributeValue value)
    {
        return of(value, ProofKeyAttributes.class, ProofKeyAttributes::new);
    }

    @Nullable
    public Boolean requireProofKey()
    {
        return _requireProofKey;
    }

    @Nullable
    public Boolean disallowChallengeMethodS256()
    {
        return _disallowS256;
    }

    @Nullable
    public Boolean disallowChallengeMethodPlain()
    {
        return _disallowPlain;
    }
}
