/*
 * Holds the fields of one audit event as immutable values, created only through the nested
 * Builder, which fixes type, message and instant when it is constructed and collects the optional
 * fields through chained setters. Each build() call draws a fresh version 4 UUID from a per-thread
 * Random and passes every field to the private constructor. asMap flattens the event into an
 * insertion-ordered map holding string forms of the id and instant, and toString reuses that map.
 */
package se.braveto.identityserver.sdk.data;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.SerializableAsMap;

/**
 * Data to be written to an audit event.
 */
public final class AuditData implements SerializableAsMap
{
    /**
     * One Random per thread, so concurrent builds never share or contend on a single generator;
     * each is seeded by Random's own no-argument constructor.
     */
    private static final ThreadLocal<Random> _random = ThreadLocal.withInitial(Random::new);
    /**
     * Clears bits 12 to 15 of the high long, the UUID version nibble, so that SET_VERSION_4_MASK
     * can then write 4 into it.
     */
    private static final long CLEAR_VERSION_MASK = ~0xf000L;
    private static final long SET_VERSION_4_MASK = 0x4000L;
    /**
     * Clears the top two bits of the low long, the UUID variant field; SET_IETF_VARIANT_MASK then
     * sets only the top bit, leaving the bit pair 10.
     */
    private static final long CLEAR_VARIANT_MASK = 0x3fffffffffffffffL;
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
    private final String _endpoint;
    @Nullable
    private final String _session;
    @Nullable
    private final String _clientVerifierType;
    @Nullable
    private final Boolean _usedSecondaryVerifier;

    /**
     * Private, so instances come only from Builder.build(); every value is stored as given, with
     * no null checks.
     */
    private AuditData(String type,
                      UUID id,
                      Instant instant,
                      String message,
                      @Nullable String subject,
                      @Nullable String client,
                      @Nullable String resource,
                      @Nullable String authenticatedSubject,
                      @Nullable String authenticatedClient,
                      @Nullable String acr,
                      @Nullable String endpoint,
                      @Nullable String session,
                      @Nullable String clientVerifierType,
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
        _endpoint = endpoint;
        _session = session;
        _clientVerifierType = clientVerifierType;
        _usedSecondaryVerifier = usedSecondaryVerifier;
    }

    /**
     * @return the identification code for the resulting event
     */
    public String getType()
    {
        return _type;
    }

    /**
     * A randomly generated reference to the created event.
     *
     * @return A random UUID
     */
    public UUID getId()
    {
        return _id;
    }

    /**
     * @return when the event happened
     */
    public Instant getInstant()
    {
        return _instant;
    }

    /**
     * @return A log message summary for the purpose of auditing
     */
    public String getMessage()
    {
        return _message;
    }

    /**
     * @return the unique key of the subject being audited for the resulting event
     */
    @Nullable
    public String getSubject()
    {
        return _subject;
    }

    /**
     * @return the Client identifier value for the client responsible for the request
     */
    @Nullable
    public String getClient()
    {
        return _client;
    }

    /**
     * @return the resource ID of the entity being audited
     */
    @Nullable
    public String getResource()
    {
        return _resource;
    }

    /**
     * @return the authenticated username
     */
    @Nullable
    public String getAuthenticatedSubject()
    {
        return _authenticatedSubject;
    }

    /**
     * @return the authenticated client
     */
    @Nullable
    public String getAuthenticatedClient()
    {
        return _authenticatedClient;
    }

    /**
     * @return the acr value
     */
    @Nullable
    public String getAcr()
    {
        return _acr;
    }

    /**
     * @return the endpoint to which the request is made that generated the result
     */
    @Nullable
    public String getEndpoint()
    {
        return _endpoint;
    }

    /**
     * @return the session id
     */
    @Nullable
    public String getSession()
    {
        return _session;
    }

    /**
     * Get the type of client authentication that was used
     *
     * @return the client auth type
     */
    public String getClientVerifierType()
    {
        // Returns null when the builder's clientVerifierType setter was never called.
        return _clientVerifierType;
    }

    /**
     * Get a boolean indicating whether a secondary client verifier was used or not
     *
     * @return boolean indicating if a secondary client verification was successfully used
     */
    public Boolean getUsedSecondaryClientVerifier()
    {
        return _usedSecondaryVerifier;
    }

    /**
     * The LinkedHashMap keeps insertion order, which fixes the key order seen in toString.
     * Optional fields left unset are still put as keys with null values, so the map always holds
     * all fourteen keys. The id and instant are converted with toString, so a Builder given a null
     * instant fails here with NullPointerException rather than at build().
     */
    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", getType());
        result.put("id", getId().toString());
        result.put("instant", getInstant().toString());
        result.put("message", getMessage());
        result.put("subject", getSubject());
        result.put("client", getClient());
        result.put("resource", getResource());
        result.put("authenticatedSubject", getAuthenticatedSubject());
        result.put("authenticatedClient", getAuthenticatedClient());
        result.put("acr", getAcr());
        result.put("endpoint", getEndpoint());
        result.put("session", getSession());
        result.put("clientVerifierType", getClientVerifierType());
        result.put("usedSecondaryClientVerifier", getUsedSecondaryClientVerifier());
        return result;
    }

    /**
     * Builds a version 4 UUID from two longs of the thread's Random. Example: if the high long's
     * low 16 bits are 0xf123, clearing gives 0x0123 and setting the version gives 0x4123, so the
     * third group of the text form reads 4123; if the low long's top nibble is 0xf, clearing gives
     * 0x3 and setting the variant gives 0xb, so the fourth group always starts with 8, 9, a or b.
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
        // Prints the class name followed by the map's own {key=value, ...} form.
        return "AuditData" + asMap();
    }

    /**
     * Setters overwrite earlier values and return the same builder so calls can be chained;
     * build() reads the current values without resetting them, so one builder can produce several
     * events.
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
        private String _endpoint;
        @Nullable
        private String _session;
        @Nullable
        private String _clientVerifierType;
        @Nullable
        private Boolean _usedSecondaryVerifier;

        public Builder(String type, String message)
        {
            // The timestamp is taken when the builder is created, not when build() is later
            // called.
            this(type, message, Instant.now());
        }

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

        /**
         * Takes a primitive, so once called the field cannot return to null; if never called it
         * stays null, and asMap then reports null rather than false.
         */
        public Builder usedSecondaryVerifier(boolean usedSecondaryVerifier)
        {
            _usedSecondaryVerifier = usedSecondaryVerifier;
            return this;
        }

        public AuditData build()
        {
            // A new id is drawn on every call, so two builds from the same builder give events
            // that differ only in their id.
            return new AuditData(_type,
                    AuditData.insecureRandomUuid(),
                    _instant,
                    _message,
                    _subject,
                    _client,
                    _resource,
                    _authenticatedSubject,
                    _authenticatedClient,
                    _acr,
                    _endpoint,
                    _session,
                    _clientVerifierType,
                    _usedSecondaryVerifier);
        }
    }
}
