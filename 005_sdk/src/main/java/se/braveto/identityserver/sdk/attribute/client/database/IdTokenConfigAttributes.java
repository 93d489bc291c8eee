/*
 * Holds a client's ID token settings: a time-to-live and an optional nested JWE encryption
 * configuration. The constructor checks the keys, reads the TTL as a Long, and turns the nested
 * map under id_token_encryption into JweEncryptionAttributes. The nested Builder copies an
 * existing instance's map, lets callers override the TTL, and rebuilds through
 * MapAttributeValue.of. Its static withDefaults instead reports whether any defaults had to be
 * added.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class IdTokenConfigAttributes extends MapAttributeValue {

    public static final String ID_TOKEN_TTL = "id_token_ttl";

    public static final String ID_TOKEN_ENCRYPTION = "id_token_encryption";

    public static final class Builder {


        /**
         * The map is sized for the two keys in KEYS; copying from an existing instance keeps any
         * encryption entry, since the builder has no setter for it.
         */
        private final Map<String, Object> _map = new HashMap<>(2);

        public Builder(@Nullable IdTokenConfigAttributes attributes) {
            if (attributes != null) {
                _map.putAll(attributes.asMap());
            }
        }

        public Builder() {
            this(null);
        }

        /**
         * This returns empty when nothing needs a default, so the caller keeps the given instance:
         * a config with a TTL of 600 yields empty, while one without a TTL yields a new instance
         * with a TTL of 3600.
         */
        public static Optional<IdTokenConfigAttributes> withDefaults(IdTokenConfigAttributes idTokenConfig) {

            var newAttributes = new ArrayList<Attribute>();

            if (idTokenConfig.getIdTokenTtl() == null) {
                newAttributes.add(Attribute.of(ID_TOKEN_TTL, 3600));
            }

            if (newAttributes.isEmpty()) {
                return Optional.empty();
            }

            // The result of idTokenConfig.with(newAttributes) goes through the constructor, so the
            // key check and parsing run again on the combined attributes.
            return Optional.of(new IdTokenConfigAttributes(idTokenConfig.with(newAttributes)));
        }

        public Builder withIdTokenTtl(long ttl) {
            _map.put(ID_TOKEN_TTL, ttl);

            return this;
        }

        public IdTokenConfigAttributes build() {
            return new IdTokenConfigAttributes(MapAttributeValue.of(_map));
        }
    }

    private final static Set<String> KEYS = Set.of(ID_TOKEN_TTL, ID_TOKEN_ENCRYPTION);

    private final @Nullable Long _ttl;

    private final @Nullable JweEncryptionAttributes _jweEncryption;

    public IdTokenConfigAttributes(Iterable<Attribute> attributes) {
        super(attributes);

        AttributeValueHelper.ensureOnlyKeys("IdToken", KEYS, keys());

        _ttl = AttributeValueHelper.getLongValue(get(ID_TOKEN_TTL));

        _jweEncryption = JweEncryptionAttributes.of(
                AttributeValueHelper.getMapAttributeValue(get(ID_TOKEN_ENCRYPTION)));
    }

    /**
     * Create an instance from the given values.
     *
     * @param ttl        The time-to-live to use
     * @param encryption The JWE Encryption Configuration
     * @return the new {@link IdTokenConfigAttributes} instance
     */
    static public IdTokenConfigAttributes of(@Nullable Number ttl,
                                             @Nullable JweEncryptionAttributes encryption) {

        var attributes = new ArrayList<Attribute>(2);

        if (ttl != null) {
            // Any Number is narrowed with longValue, so a Double of 90.7 is stored as 90.
            attributes.add(Attribute.of(ID_TOKEN_TTL, ttl.longValue()));
        }

        if (encryption != null) {
            attributes.add(Attribute.of(ID_TOKEN_ENCRYPTION, encryption));
        }

        return new IdTokenConfigAttributes(attributes);
    }

    @Nullable
    static public IdTokenConfigAttributes of(@Nullable Iterable<Attribute> attributes) {
        return of(attributes, IdTokenConfigAttributes.class, IdTokenConfigAttributes::new);
    }

    public @Nullable Long getIdTokenTtl() {
        return _ttl;
    }

    public @Nullable JweEncryptionAttributes getJweEncryptionConfig() {
        return _jweEncryption;
    }
}
