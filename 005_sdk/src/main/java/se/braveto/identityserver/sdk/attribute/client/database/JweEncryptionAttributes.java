/*
 * Wraps a map of client encryption settings into typed fields read once at construction. The
 * public constructor is the single path: it hands the attributes to the map base, checks their
 * keys against KEYS, then reads the key id as a string and the two algorithm names through their
 * of lookups under lenient conversion. Both static factories only assemble or pass attributes to
 * that constructor, and the getters return the fields fixed there.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class JweEncryptionAttributes extends MapAttributeValue
{
    /**
     * KEYS below is built from these three names, so any new attribute needs a constant here and
     * an entry there, or it falls outside the set passed to the key check.
     */
    public static final String ENCRYPTION_KEY = "encryption_key_id";
    public static final String ALLOWED_KEY_MANAGEMENT_ALG = "allowed_key_management_alg";
    public static final String ALLOWED_CONTENT_ENCRYPTION_ALG = "allowed_content_encryption_alg";
    private static final String TYPE_NAME = "JweEncryption";
    private static final Set<String> KEYS = Set.of(
            ENCRYPTION_KEY,
            ALLOWED_KEY_MANAGEMENT_ALG,
            ALLOWED_CONTENT_ENCRYPTION_ALG);

    @Nullable
    private final String _encryptionKeyId;

    @Nullable
    private final AsymmetricKeyManagementAlgorithm _allowedKeyManagementAlg;

    @Nullable
    private final ContentEncryptionAlgorithm _contentEncryptionAlg;

    public JweEncryptionAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);

        // The key check runs after the base stores the attributes and before any field is read,
        // with TYPE_NAME naming this type to the helper.
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _encryptionKeyId = AttributeValueHelper.getStringValue(get(ENCRYPTION_KEY));
        // Both algorithm lookups use LENIENT conversion, whereas JwksUri reads its strings with
        // STRICT; an absent attribute feeds a null string into of.
        _allowedKeyManagementAlg = AsymmetricKeyManagementAlgorithm.of(AttributeValueHelper.getStringValue(get(ALLOWED_KEY_MANAGEMENT_ALG)),
                AttributeContainer.TypeConversionStrategy.LENIENT);
        _contentEncryptionAlg = ContentEncryptionAlgorithm.of(AttributeValueHelper.getStringValue(get(ALLOWED_CONTENT_ENCRYPTION_ALG)),
                AttributeContainer.TypeConversionStrategy.LENIENT);
    }

    public static JweEncryptionAttributes of(String encryptionKey,
                                             String allowedKeyManagementAlg,
                                             String allowedContentEncryptionAlg)
    {
        // Null arguments are left out instead of stored, so each key is either absent or set; the
        // capacity of 3 matches the three keys.
        ArrayList<Attribute> attributes = new ArrayList<>(3);

        if (encryptionKey != null)
            attributes.add(Attribute.of(ENCRYPTION_KEY, encryptionKey));

        if (allowedKeyManagementAlg != null)
            attributes.add(Attribute.of(ALLOWED_KEY_MANAGEMENT_ALG, allowedKeyManagementAlg));

        if (allowedContentEncryptionAlg != null)
            attributes.add(Attribute.of(ALLOWED_CONTENT_ENCRYPTION_ALG, allowedContentEncryptionAlg));

        return new JweEncryptionAttributes(attributes);
    }

    /**
     * The generic base helper receives this class and its constructor reference to build the
     * instance, and its result may be null per the annotation.
     */
    @Nullable
    public static JweEncryptionAttributes of(@Nullable Iterable<Attribute> attributes)
    {
        return of(attributes, JweEncryptionAttributes.class, JweEncryptionAttributes::new);
    }

    @Nullable
    public String getEncryptionKeyId()
    {
        return _encryptionKeyId;
    }

    @Nullable
    public AsymmetricKeyManagementAlgorithm getAllowedKeyManagementAlg()
    {
        return _allowedKeyManagementAlg;
    }

    @Nullable
    public ContentEncryptionAlgorithm getAllowedContentEncryptionAlg()
    {
        return _contentEncryptionAlg;
    }
}
