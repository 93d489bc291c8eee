/*
 * Wraps a map-shaped attribute value that holds a client's JWE encryption settings: a key ID, plus
 * the allowed key management and content encryption algorithms. The constructor checks the keys
 * once, then converts each value into a typed final field. The getters therefore return cached
 * results and never reread the map. Instances come from the constructor, from the three-string
 * factory, or from the nullable iterable factory, which delegates to the inherited generic of with
 * this class's constructor.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class JweEncryptionAttributes extends MapAttributeValue {

    public static final String ENCRYPTION_KEY = "encryption_key_id";

    public static final String ALLOWED_KEY_MANAGEMENT_ALG = "allowed_key_management_alg";

    public static final String ALLOWED_CONTENT_ENCRYPTION_ALG = "allowed_content_encryption_alg";

    private static final String TYPE_NAME = "JweEncryption";

    /**
     * These are the only keys the constructor accepts, and the key check receives TYPE_NAME so
     * that a report can name this type.
     */
    private static final Set<String> KEYS = Set.of(ENCRYPTION_KEY, ALLOWED_KEY_MANAGEMENT_ALG,
            ALLOWED_CONTENT_ENCRYPTION_ALG);

    private final @Nullable String _encryptionKeyId;

    private final @Nullable AsymmetricKeyManagementAlgorithm _allowedKeyManagementAlg;

    private final @Nullable ContentEncryptionAlgorithm _contentEncryptionAlg;

    public JweEncryptionAttributes(Iterable<Attribute> attributes) {
        super(attributes);

        // The check has to follow super so that keys() reflects the parsed attributes, and it runs
        // before any field is read.
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _encryptionKeyId = AttributeValueHelper.getStringValue(get(ENCRYPTION_KEY));

        // Both algorithm names go through LENIENT conversion, and the algorithm types themselves
        // decide what each string maps to.
        _allowedKeyManagementAlg = AsymmetricKeyManagementAlgorithm.of(
                AttributeValueHelper.getStringValue(get(ALLOWED_KEY_MANAGEMENT_ALG)),
                AttributeContainer.TypeConversionStrategy.LENIENT);

        _contentEncryptionAlg = ContentEncryptionAlgorithm.of(
                AttributeValueHelper.getStringValue(get(ALLOWED_CONTENT_ENCRYPTION_ALG)),
                AttributeContainer.TypeConversionStrategy.LENIENT);
    }

    /**
     * This factory always adds all three keys, unlike RequestObjectAttributes.of, which skips null
     * arguments; an ArrayList sized 3 holds them exactly.
     */
    public static JweEncryptionAttributes of(String encryptionKey,
                                             String allowedKeyManagementAlg,
                                             String allowedContentEncryptionAlg) {
        var attributes = new ArrayList<Attribute>(3);
        attributes.add(Attribute.of(ENCRYPTION_KEY, encryptionKey));
        attributes.add(Attribute.of(ALLOWED_KEY_MANAGEMENT_ALG, allowedKeyManagementAlg));
        attributes.add(Attribute.of(ALLOWED_CONTENT_ENCRYPTION_ALG, allowedContentEncryptionAlg));

        return new JweEncryptionAttributes(attributes);
    }

    @Nullable
    public static JweEncryptionAttributes of(@Nullable Iterable<Attribute> attributes) {
        // The annotations allow a null argument and a null result, and the inherited of receives
        // both the class and the constructor reference.
        return of(attributes, JweEncryptionAttributes.class, JweEncryptionAttributes::new);
    }

    /**
     * @return the ID of the encryption key that will be used to encrypt the JWT.
     */
    @Nullable
    public String getEncryptionKeyId() {
        return _encryptionKeyId;
    }

    /**
     * @return the key management algorithm that is allowed to be used together with this client.
     */
    @Nullable
    public AsymmetricKeyManagementAlgorithm getAllowedKeyManagementAlg() {
        return _allowedKeyManagementAlg;
    }

    /**
     * @return the content encryption algorithm that is allowed to be used together with this client.
     */
    @Nullable
    public ContentEncryptionAlgorithm getAllowedContentEncryptionAlg() {
        return _contentEncryptionAlg;
    }
}
