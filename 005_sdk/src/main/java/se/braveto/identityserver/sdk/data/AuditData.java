package se.braveto.identityserver.sdk.data;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.SerializableAsMap;

/**
 * Container interface for information about a message to be audited. Use a builder to create this object. The
 * constructor arguments are
 * <ul>
 *     <li>the type of message to be audited</li>
 *     <li>the message itself</li>
 *     <li>optionally, the instant of the audit data (defaults to now)</li>
 * </ul>
 * <p>
 * Usage:
 * <pre>
 * var builder = new AuditData.Builder(
 *                 "Authentication",
 *                 "Authentication Successful");
 * builder.session("187e9d15-8d17-45a4-9359-e99f0b964c35");
 * builder.acr("SimpleAuthenticator");
 * var auditData = builder.build();
 * </pre>
 */
public final class AuditData implements SerializableAsMap
{
    /**
     * One Random per thread avoids contention on a shared instance. The generated ids are not
     * suitable where unpredictability matters.
     */
    private static final ThreadLocal<Random> _random = ThreadLocal.withInitial(Random::new);

    /**
     * Clears the four version bits (bits 12 to 15) of the most significant half before the version
     * is set.
     */
    private static final long CLEAR_VERSION_MASK = ~0xf000L;
    /**
     * Writes version 4 into the cleared nibble, so UUID.version() reports 4.
     */
    private static final long SET_VERSION_4_MASK = 0x4000L;

    /**
     * Clears the top two bits of the least significant half so the variant can be written.
     */
    private static final long CLEAR_VARIANT_MASK = 0x3fffffffffffffffL;
    /**
     * Sets the top two bits to binary 10, so UUID.variant() reports 2.
     */
    private static final long SET_IETF_VARIANT_MASK = 0x8000000000000000L;

    private final String _type;
    private final UUID _id;
    private final Instant _instant;
    private final String _message;

    @Nullable
    private final String _subject;
    @Nullable
    private final String _client;
    @Nullable
    private final String _resource;

    @Nullable
    private final String _authenticatedSubject;
    @Nullable
    private final String _authenticatedClient;

    @Nullable
    private final String _acr;
    @Nullable
    private final String _delegateAcr;

    @Nullable
    private final String _endpoint;
    @Nullable
    private final String _session;

    @Nullable
    private final String _clientVerifierType;
    @Nullable
    private final Boolean _usedSecondaryVerifier;

    private AuditData(String type, UUID id, Instant instant, String message,
                      @Nullable String subject, @Nullable String client, @Nullable String resource,
                      @Nullable String authenticatedSubject, @Nullable String authenticatedClient,
                      @Nullable String acr, @Nullable String delegateAcr, @Nullable String endpoint,
                      @Nullable String session, @Nullable String clientVerifierType,
                      @Nullable Boolean usedSecondaryVerifier)
    {
        _type = type;
        _id = id;
        _instant = instant;
        _message = message;
        _subject = subject;
        _client = client;
        _resource = resource;
        _authenticatedSubject = authenticatedSubject;
        _authenticatedClient = authenticatedClient;
        _acr = acr;
        _delegateAcr = delegateAcr;
        _endpoint = endpoint;
        _session = session;
        _clientVerifierType = clientVerifierType;
        _usedSecondaryVerifier = usedSecondaryVerifier;
    }

    public String getType()
    {
        return _type;
    }

    public UUID getId()
    {
        return _id;
    }

    public Instant getInstant()
    {
        return _instant;
    }

    public String getMessage()
    {
        return _message;
    }

    @Nullable
    public String getSubject()
    {
        return _subject;
    }

    @Nullable
    public String getClient()
    {
        return _client;
    }

    @Nullable
    public String getResource() {
        return _resource;
    }

    @Nullable
    public String getAuthenticatedSubject()
    {
        return _authenticatedSubject;
    }

    @Nullable
    public String getAuthenticatedClient()
    {
        return _authenticatedClient;
    }

    @Nullable
    public String getAcr()
    {
        return _acr;
    }

    @Nullable
    public String getDelegateAcr()
    {
        return _delegateAcr;
    }

    @Nullable
    public String getEndpoint()
    {
        return _endpoint;
    }

    @Nullable
    public String getSession()
    {
        return _session;
    }

    public String getClientVerifierType()
    {
        return _clientVerifierType;
    }

    public Boolean getUsedSecondaryClientVerifier()
    {
        return _usedSecondaryVerifier;
    }

    @Override
    public Map<String, Object> asMap()
    {
        // LinkedHashMap keeps the keys in insertion order, so serialized output and toString list
        // fields in a stable order.
        Map<String, Object> result = new LinkedHashMap<>();

        result.put("type", getType());
        // The id and the instant are stored as strings, so they are non-null and serialize without
        // special handling.
        result.put("id", getId().toString());
        result.put("instant", getInstant().toString());
        result.put("message", getMessage());

        // The following values may be null and are added as they are.
        result.put("subject", getSubject());
        result.put("client", getClient());
        result.put("resource", getResource());

        result.put("authenticatedSubject", getAuthenticatedSubject());
        result.put("authenticatedClient", getAuthenticatedClient());

        result.put("acr", getAcr());
        result.put("delegateAcr", getDelegateAcr());
        result.put("endpoint", getEndpoint());
        result.put("session", getSession());
        result.put("clientVerifierType", getClientVerifierType());
        result.put("usedSecondaryClientVerifier", getUsedSecondaryClientVerifier());

        return result;
    }

    /**
     * Builds a version 4 UUID from two plain Random longs. Only the version and variant bits are
     * forced; the other 122 bits come from Random.
     */
    private static UUID insecureRandomUuid()
    {
        long mostSignificantBits = _random.get().nextLong();
        mostSignificantBits &= CLEAR_VERSION_MASK;
        mostSignificantBits |= SET_VERSION_4_MASK;

        long leastSignificantBits = _random.get().nextLong();
        leastSignificantBits &= CLEAR_VARIANT_MASK;
        leastSignificantBits |= SET_IETF_VARIANT_MASK;

        return new UUID(mostSignificantBits, leastSignificantBits);
    }

    @Override
    public String toString()
    {
        // The output includes every map entry, including null values, for example
        // "AuditData{type=..., id=..., ...}".
        return "AuditData" + asMap();
    }

    /**
     * Each build() call produces a new random id, so two builds from the same builder give two
     * records with different ids.
     */
    public static class Builder
    {
        private final String _type;
        private final Instant _instant;
        private final String _message;

        @Nullable
        private String _subject;
        @Nullable
        private String _client;
        @Nullable
        private String _resource;

        @Nullable
        private String _authenticatedSubject;
        @Nullable
        private String _authenticatedClient;

        @Nullable
        private String _acr;
        @Nullable
        private String _delegateAcr;

        @Nullable
        private String _endpoint;
        @Nullable
        private String _session;

        @Nullable
        private String _clientVerifierType;
        @Nullable
        private Boolean _usedSecondaryVerifier;

        /**
         * Constructor using the {@link Instant#now()} as the instant.
         *
         * @param type the audit type
         * @param message the audit message
         */
        public Builder(String type, String message)
        {
            // The instant is taken when the builder is created, not when build() is called.
            this(type, message, Instant.now());
        }

        /**
         * Constructor using a given instant.
         *
         * @param type the audit type
         * @param message the audit message
         * @param instant the instant for the audit data
         */
        public Builder(String type, String message, Instant instant)
        {
            _type = type;
            _instant = instant;
            _message = message;
        }

        public Builder subject(@Nullable String subject)
        {
            _subject = subject;

            return this;
        }

        public Builder resource(@Nullable String resource)
        {
            _resource = resource;

            return this;
        }

        public Builder client(@Nullable String client)
        {
            _client = client;

            return this;
        }

        public Builder authenticatedSubject(@Nullable String authenticatedSubject)
        {
            _authenticatedSubject = authenticatedSubject;

            return this;
        }

        public Builder authenticatedClient(@Nullable String authenticatedClient)
        {
            _authenticatedClient = authenticatedClient;

            return this;
        }

        public Builder acr(@Nullable String acr)
        {
            _acr = acr;

            return this;
        }

        public Builder delegateAcr(@Nullable String delegateAcr)
        {
            _delegateAcr = delegateAcr;

            return this;
        }

        public Builder endpoint(@Nullable String endpoint)
        {
            _endpoint = endpoint;

            return this;
        }

        public Builder session(@Nullable String session)
        {
            _session = session;

            return this;
        }

        public Builder clientVerifierType(String clientVerifierType)
        {
            _clientVerifierType = clientVerifierType;

            return this;
        }

        public Builder usedSecondaryVerifier(boolean usedSecondaryVerifier)
        {
            // The primitive argument is autoboxed, so once this is called the field is never null.
            // Until then it stays null, and the map holds null for that key.
            _usedSecondaryVerifier = usedSecondaryVerifier;

            return this;
        }


        /**
         * Builds the auditing object.
         * <p>
         * A random UUID is generated for the id, using a {@link ThreadLocal<Random>}. This means that a new call to the
         * same thread will use the same Random instance.
         * <p>
         * Note that we create random UUIDs using Random, which is not necessarily secure. If this is used for tokens or
         * similar, be sure to generate them using SecureRandom instead.
         *
         * @return A immutable auditing object.
         */
        public AuditData build()
        {
            // The id is generated here, at build time, and is not held by the builder.
            return new AuditData(_type, insecureRandomUuid(), _instant, _message,
                    _subject, _client, _resource, _authenticatedSubject, _authenticatedClient,
                    _acr, _delegateAcr,  _endpoint, _session,
                    _clientVerifierType, _usedSecondaryVerifier);
        }
    }
}
