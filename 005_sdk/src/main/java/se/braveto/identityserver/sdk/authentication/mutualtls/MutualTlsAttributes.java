/*
 * Turns a map of attributes into exactly one mutual TLS client-verification case, once, at
 * construction. The case is cached for getMutualTls. createMutualTls tries the cases in a fixed
 * order and takes the first whose marker key is present: pinned certificate, DN, email, URI, IP,
 * DNS, then trusted CAs only. Each case's maybeFrom passes its allowed keys to ensureOnlyKeys
 * before reading any value. The static factories build the attribute list for one case, and
 * withAll builds a new instance from merged attributes, so every instance goes through the same
 * parsing. Callers branch on the result with match, which calls exactly one of its seven
 * functions.
 */
package se.braveto.identityserver.sdk.authentication.mutualtls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.TypedMapAttributeValue;

/**
 * A set of attributes that can be read by the issuer in order to verify the identity of the
 * client based on the certificate that is presented in order to establish the mTLS Connection.
 *
 * <p>There are different ways to verify the identity of the client depending on their parameters provided in this
 * object:</p>
 * <ul>
 *     <li>If the 'client_certificate_id' attribute is provided, the certificate must match one that has
 *     previously been stored. The alias that was used will be as well included in 'client_certificate_id'.</li>
 *     <li>If the attributes 'client_dn', 'trusted_cas' and 'rdns_to_match' are provided, the certificate must be
 *     matching against the list of trusted CAs plus the DN must match against any of the RDNs.</li>
 *     <li>If 'client_email' or 'client_uri' is provided, the certificate must be matching against the list of
 *     trusted CAs plus the email or URI must match against the field provided.</li>
 *     <li>If 'client_dns' or 'client_ip' is provided, the certificate must be matching against the list of
 *     trusted CAs plus the IP or DNS must match against the field provided.</li>
 *     <li>If only the list of 'trusted_cas' is provided, only the CA has to match against the list.</li>
 * </ul>
 */
public final class MutualTlsAttributes extends MapAttributeValue implements TypedMapAttributeValue<MutualTlsAttributes>
{
    /**
     * Shared by TrustedCaOnly and every NamedAndCa case, and last in MUTUAL_TLS_TYPES, so this key
     * decides the case only when no client-identifying key is present.
     */
    public static final String TRUSTED_CAS = "trusted_cas";

    /**
     * Assigned once in the constructor and never reassigned; getMutualTls returns this same object
     * every time.
     */
    private final MutualTls _mutualTls;

    /**
     * Private, so instances come only from the factories, of and withAll. super must run first so
     * that contains, keys and get in createMutualTls see the attributes. Because createMutualTls
     * throws when no case matches, no instance can exist without a parsed case.
     */
    private MutualTlsAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);

        _mutualTls = createMutualTls();
    }

    /**
     * Order decides ties. With both client_certificate_id and client_dn present, PinnedCertificate
     * is chosen, and its key check then sees client_dn. Example: {client_dn, trusted_cas,
     * rdns_to_match} has no certificate key, so DnMutualTls takes it. {trusted_cas} alone falls
     * through all five named cases to TrustedCaOnly. The named cases must come before
     * TrustedCaOnly because they carry trusted_cas too.
     */
    private MutualTls createMutualTls()
    {
        MutualTls mutualTls = PinnedCertificate.maybeFrom(this);

        if (mutualTls != null)
        {
            return mutualTls;
        }

        mutualTls = NamedAndCa.DnMutualTls.maybeFrom(this);

        if (mutualTls != null)
        {
            return mutualTls;
        }

        mutualTls = NamedAndCa.EmailMutualTls.maybeFrom(this);

        if (mutualTls != null)
        {
            return mutualTls;
        }

        mutualTls = NamedAndCa.UriMutualTls.maybeFrom(this);

        if (mutualTls != null)
        {
            return mutualTls;
        }

        mutualTls = NamedAndCa.IpMutualTls.maybeFrom(this);

        if (mutualTls != null)
        {
            return mutualTls;
        }

        mutualTls = NamedAndCa.DnsMutualTls.maybeFrom(this);

        if (mutualTls != null)
        {
            return mutualTls;
        }

        mutualTls = TrustedCaOnly.maybeFrom(this);

        if (mutualTls != null)
        {
            return mutualTls;
        }

        // Reached only when none of the seven marker keys is present, for example an empty map or
        // {rdns_to_match} alone; the message lists the keys that were found.
        throw new IllegalArgumentException("Cannot convert object to MutualTls. None of the MutualTls cases were " +
                "matched by the keys: " + keys());
    }

    /**
     * A null input, as when the helper yields no list, becomes an empty immutable set. Otherwise
     * Set.copyOf makes an unmodifiable copy, which collapses duplicates and throws
     * NullPointerException on a null element.
     */
    private static Set<String> copyOrEmptySet(@Nullable Collection<String> iterable)
    {
        if (iterable == null)
        {
            return Set.of();
        }

        return Set.copyOf(iterable);
    }

    /**
     * Hands the constructor reference to MapAttributeValue.of, so an IllegalArgumentException from
     * createMutualTls, when no case matches, comes out of this call.
     */
    public static @Nullable MutualTlsAttributes of(@Nullable Iterable<Attribute> attributes)
    {
        return MapAttributeValue.of(attributes, MutualTlsAttributes.class, MutualTlsAttributes::new);
    }

    /**
     * Builds the single-key map {client_certificate_id}, which createMutualTls parses as
     * PinnedCertificate because that key is checked first.
     */
    public static MutualTlsAttributes ofPinnedCertificate(String clientCertificate)
    {
        return new MutualTlsAttributes(List.of(Attribute.of(PinnedCertificate.CLIENT_CERTIFICATE, clientCertificate)));
    }

    /**
     * Builds {trusted_cas}; with one key the TrustedCaOnly key check is skipped, and the set is
     * read back through getListOfUniqueStringsValue with STRICT conversion.
     */
    public static MutualTlsAttributes ofTrustedCas(Set<String> trustedCAs)
    {
        return new MutualTlsAttributes(List.of(Attribute.of(TRUSTED_CAS, trustedCAs)));
    }

    /**
     * The three keys are exactly DnMutualTls.KEYS, so this map passes its key check; client_dn is
     * what selects the DN case.
     */
    public static MutualTlsAttributes ofDnMutualTls(String clientDN, Set<String> trustedCAs, Set<String> rdnsToMatch)
    {
        return new MutualTlsAttributes(List.of(Attribute.of(NamedAndCa.DnMutualTls.CLIENT_DN, clientDN),
                Attribute.of(TRUSTED_CAS, trustedCAs),
                Attribute.of(NamedAndCa.DnMutualTls.RDNS_TO_MATCH, rdnsToMatch)));
    }

    /**
     * Two keys, client_email and trusted_cas; client_email selects the email case, since no
     * certificate or DN key is present.
     */
    public static MutualTlsAttributes ofEmailMutualTls(String clientEmail, Set<String> trustedCAs)
    {
        return new MutualTlsAttributes(List.of(Attribute.of(NamedAndCa.EmailMutualTls.CLIENT_EMAIL, clientEmail),
                Attribute.of(TRUSTED_CAS, trustedCAs)));
    }

    /**
     * client_uri selects the URI case, because the certificate, DN and email keys are all absent.
     */
    public static MutualTlsAttributes ofUriMutualTls(String clientUri, Set<String> trustedCAs)
    {
        return new MutualTlsAttributes(List.of(Attribute.of(NamedAndCa.UriMutualTls.CLIENT_URI, clientUri),
                Attribute.of(TRUSTED_CAS, trustedCAs)));
    }

    /**
     * client_ip selects the IP case, which is tried after the URI case and before DNS.
     */
    public static MutualTlsAttributes ofIpMutualTls(String clientIP, Set<String> trustedCAs)
    {
        return new MutualTlsAttributes(List.of(Attribute.of(NamedAndCa.IpMutualTls.CLIENT_IP, clientIP),
                Attribute.of(TRUSTED_CAS, trustedCAs)));
    }

    /**
     * client_dns selects the DNS case, the last named case before TrustedCaOnly.
     */
    public static MutualTlsAttributes ofDnsMutualTls(String clientDNS, Set<String> trustedCAs)
    {
        return new MutualTlsAttributes(List.of(Attribute.of(NamedAndCa.DnsMutualTls.CLIENT_DNS, clientDNS),
                Attribute.of(TRUSTED_CAS, trustedCAs)));
    }

    /**
     * The merged list goes through the private constructor, so a merge that leaves an invalid mix
     * of keys fails here, as construction does. The discriminator is the first type key found in
     * the container it is given. When that container has none, it falls back to this instance's
     * own type key. For example, an update {rdns_to_match} on a DN instance gives "client_dn",
     * while an update {trusted_cas} gives "trusted_cas". orElseThrow never fires for a constructed
     * instance, because construction needs one of these seven keys to be present.
     */
    @Override
    public MutualTlsAttributes withAll(Iterable<Attribute> attributes)
    {
        // Only the initial capacity; the list grows as the merger adds attributes.
        var result = new ArrayList<Attribute>(2);

        TypedMapAttributeValue.<MutualTlsAttributes>merge(
                Merger.<MutualTlsAttributes>into(result)
                        .withCurrent(this)
                        .withUpdates(attributes)
                        .withUnionTypeDiscriminator(cont ->
                                getTypeAttribute(cont)
                                        .orElseGet(() -> getTypeAttribute(this).orElseThrow())
                        ));

        return new MutualTlsAttributes(result);
    }

    /**
     * Same order as createMutualTls, so the first key found names the case the constructor would
     * choose. These are exactly the seven marker keys tested by the isInstance methods.
     */
    private static final List<String> MUTUAL_TLS_TYPES = List.of(PinnedCertificate.CLIENT_CERTIFICATE,
            NamedAndCa.DnMutualTls.CLIENT_DN,
            NamedAndCa.EmailMutualTls.CLIENT_EMAIL,
            NamedAndCa.UriMutualTls.CLIENT_URI,
            NamedAndCa.IpMutualTls.CLIENT_IP,
            NamedAndCa.DnsMutualTls.CLIENT_DNS,
            TRUSTED_CAS);

    /**
     * Example: a container with client_email and trusted_cas yields "client_email", because it
     * comes before trusted_cas in the list. A container with none of the keys yields an empty
     * Optional.
     */
    private static Optional<String> getTypeAttribute(AttributeContainer<?> container)
    {
        return MUTUAL_TLS_TYPES.stream().filter(container::contains).findFirst();
    }

    /**
     * No mutual TLS key has a default, so this is always the same instance.
     */
    public MutualTlsAttributes withDefaults()
    {
        // Returns this instance itself, not a copy.
        return this;
    }

    /**
     * Never null: the constructor either sets a case or throws.
     */
    public MutualTls getMutualTls()
    {
        return _mutualTls;
    }

    /**
     * Discriminated union of the supported mutual TLS cases.
     */
    public sealed interface MutualTls
            permits PinnedCertificate, TrustedCaOnly, NamedAndCa
    {
        <T> T match(
                Function<PinnedCertificate, T> onPinnedCert,
                Function<TrustedCaOnly, T> onTrustedCaOnly,
                Function<NamedAndCa.IpMutualTls, T> onIp,
                Function<NamedAndCa.DnsMutualTls, T> onDns,
                Function<NamedAndCa.DnMutualTls, T> onDn,
                Function<NamedAndCa.UriMutualTls, T> onUri,
                Function<NamedAndCa.EmailMutualTls, T> onEmail);
    }

    /**
     * @param clientCertificate the alias of the stored client certificate.
     */
    public record PinnedCertificate(String clientCertificate) implements MutualTls
    {
        /**
         * Serves both as the marker that selects this case and as the only key this case allows.
         */
        public static final String CLIENT_CERTIFICATE = "client_certificate_id";
        /**
         * Passed to ensureOnlyKeys as the name of this case.
         */
        public static final String TYPE = "PinnedCertificate";

        private static boolean isInstance(AttributeContainer<?> attributes)
        {
            // Presence alone decides; the value is not checked here.
            return attributes.contains(CLIENT_CERTIFICATE);
        }

        /**
         * Returns null when the key is absent so that createMutualTls moves on. When the key is
         * present, the key check runs against a set holding only client_certificate_id, and the
         * alias is then read with getStringValue.
         */
        private static @Nullable PinnedCertificate maybeFrom(AttributeContainer<?> attributes)
        {
            if (isInstance(attributes))
            {
                AttributeValueHelper.ensureOnlyKeys(TYPE, Set.of(CLIENT_CERTIFICATE), attributes.keys());

                return new PinnedCertificate(AttributeValueHelper.getStringValue(attributes.get(CLIENT_CERTIFICATE)));
            }

            return null;
        }

        @Override
        public <T> T match(Function<PinnedCertificate, T> onPinnedCert,
                           Function<TrustedCaOnly, T> onTrustedCaOnly,
                           Function<NamedAndCa.IpMutualTls, T> onIp,
                           Function<NamedAndCa.DnsMutualTls, T> onDns,
                           Function<NamedAndCa.DnMutualTls, T> onDn,
                           Function<NamedAndCa.UriMutualTls, T> onUri,
                           Function<NamedAndCa.EmailMutualTls, T> onEmail)
        {
            // Calls onPinnedCert only; the other six functions are never called.
            return onPinnedCert.apply(this);
        }
    }

    /**
     * Mutual TLS where only the trusted certificate authorities are given.
     *
     * @param trustedCas the accepted certificate authorities
     */
    public record TrustedCaOnly(Set<String> trustedCas) implements MutualTls
    {
        /**
         * Passed to ensureOnlyKeys as the name of this case.
         */
        public static final String TYPE = "TrustedCaOnly";

        private static boolean isInstance(AttributeContainer<?> attributes)
        {
            // Also true for every named case. This works only because createMutualTls tries this
            // case last.
            return attributes.contains(TRUSTED_CAS);
        }

        private static @Nullable TrustedCaOnly maybeFrom(AttributeContainer<?> attributes)
        {
            if (isInstance(attributes))
            {
                // With exactly one key, that key must be trusted_cas, since isInstance just found
                // it, so the check is skipped. Any other count is checked, for example
                // {trusted_cas, rdns_to_match}.
                if (attributes.keys().size() != 1)
                {
                    AttributeValueHelper.ensureOnlyKeys(TYPE, Set.of(TRUSTED_CAS), attributes.keys());
                }

                // Read with STRICT conversion; a null result becomes an empty set through
                // copyOrEmptySet.
                Set<String> trustedCAs = copyOrEmptySet(AttributeValueHelper.getListOfUniqueStringsValue(attributes.get(TRUSTED_CAS),
                        AttributeContainer.TypeConversionStrategy.STRICT));

                return new TrustedCaOnly(trustedCAs);
            }

            return null;
        }

        @Override
        public <T> T match(Function<PinnedCertificate, T> onPinnedCert,
                           Function<TrustedCaOnly, T> onTrustedCaOnly,
                           Function<NamedAndCa.IpMutualTls, T> onIp,
                           Function<NamedAndCa.DnsMutualTls, T> onDns,
                           Function<NamedAndCa.DnMutualTls, T> onDn,
                           Function<NamedAndCa.UriMutualTls, T> onUri,
                           Function<NamedAndCa.EmailMutualTls, T> onEmail)
        {
            // Calls onTrustedCaOnly only.
            return onTrustedCaOnly.apply(this);
        }
    }

    /**
     * Groups the cases that identify the client by a named field and also carry trusted CAs, so
     * callers can read trustedCAs without knowing which named case they hold.
     */
    public sealed interface NamedAndCa extends MutualTls
            permits NamedAndCa.DnMutualTls, NamedAndCa.EmailMutualTls, NamedAndCa.UriMutualTls,
            NamedAndCa.IpMutualTls, NamedAndCa.DnsMutualTls
    {
        /**
         * Implemented by the trustedCAs component of each permitted record.
         */
        Set<String> trustedCAs();

        /**
         * Client authentication based on the Distinguished Name.
         *
         * @param clientDN    the distinguished name of the client
         * @param trustedCAs  the accepted certificate authorities
         * @param rdnsToMatch the relative distinguished names that must match
         */
        record DnMutualTls(String clientDN, Set<String> trustedCAs, Set<String> rdnsToMatch) implements NamedAndCa
        {
            /**
             * Selects the DN case and is required by its key check.
             */
            public static final String CLIENT_DN = "client_dn";
            /**
             * Allowed but not required by isInstance; when the helper yields null for it, the
             * result is an empty set.
             */
            public static final String RDNS_TO_MATCH = "rdns_to_match";
            /**
             * The only keys the DN case accepts; any other key present is handed to ensureOnlyKeys
             * along with these.
             */
            private static final Set<String> KEYS = Set.of(CLIENT_DN, TRUSTED_CAS, RDNS_TO_MATCH);
            /**
             * Passed to ensureOnlyKeys as the name of this case.
             */
            public static final String TYPE = "DnMutualTls";

            private static boolean isInstance(AttributeContainer<?> attributes)
            {
                // Tested only after the pinned certificate case has failed to match.
                return attributes.contains(CLIENT_DN);
            }

            /**
             * Takes MapAttributeValue where the other cases take AttributeContainer;
             * createMutualTls passes this instance, which serves as both.
             */
            private static @Nullable DnMutualTls maybeFrom(MapAttributeValue attributes)
            {
                if (!isInstance(attributes))
                {
                    return null;
                }

                // Runs before any value is read, so a stray key stops parsing before the values
                // are converted.
                AttributeValueHelper.ensureOnlyKeys(TYPE, KEYS, attributes.keys());

                String dn = AttributeValueHelper.getStringValue(attributes.get(CLIENT_DN));
                // Both lists use STRICT conversion and go through copyOrEmptySet, so a null helper
                // result becomes an empty set.
                Set<String> rdnsToMatch = copyOrEmptySet(AttributeValueHelper.getListOfUniqueStringsValue(attributes.get(RDNS_TO_MATCH),
                        AttributeContainer.TypeConversionStrategy.STRICT));
                Set<String> trustedCAs = copyOrEmptySet(AttributeValueHelper.getListOfUniqueStringsValue(attributes.get(TRUSTED_CAS),
                        AttributeContainer.TypeConversionStrategy.STRICT));

                // The arguments follow the record component order (dn, trustedCAs, rdnsToMatch),
                // which differs from the order the values were read in.
                return new DnMutualTls(dn, trustedCAs, rdnsToMatch);
            }

            @Override
            public <T> T match(Function<PinnedCertificate, T> onPinnedCert,
                               Function<TrustedCaOnly, T> onTrustedCaOnly,
                               Function<IpMutualTls, T> onIp,
                               Function<DnsMutualTls, T> onDns,
                               Function<DnMutualTls, T> onDn,
                               Function<UriMutualTls, T> onUri,
                               Function<EmailMutualTls, T> onEmail)
            {
                // Calls onDn only.
                return onDn.apply(this);
            }
        }

        /**
         * Client authentication based on the email present in the certificate.
         *
         * @param clientEmail the email of the client
         * @param trustedCAs  the accepted certificate authorities
         */
        record EmailMutualTls(String clientEmail, Set<String> trustedCAs) implements NamedAndCa
        {
            /**
             * Selects the email case once the certificate and DN keys are absent.
             */
            public static final String CLIENT_EMAIL = "client_email";
            /**
             * The two keys the email case accepts.
             */
            private static final Set<String> KEYS = Set.of(CLIENT_EMAIL, TRUSTED_CAS);
            /**
             * Passed to ensureOnlyKeys as the name of this case.
             */
            public static final String TYPE = "EmailMutualTls";

            private static boolean isInstance(AttributeContainer<?> attributes)
            {
                return attributes.contains(CLIENT_EMAIL);
            }

            private static @Nullable EmailMutualTls maybeFrom(AttributeContainer<?> attributes)
            {
                if (!isInstance(attributes))
                {
                    return null;
                }

                // Rejects, for example, rdns_to_match next to client_email, since that key is not
                // in KEYS.
                AttributeValueHelper.ensureOnlyKeys(TYPE, KEYS, attributes.keys());

                String clientEmail = AttributeValueHelper.getStringValue(attributes.get(CLIENT_EMAIL));

                // Same conversion as in the other cases: STRICT, with a null result turned into an
                // empty set.
                Set<String> trustedCAs = copyOrEmptySet(AttributeValueHelper.getListOfUniqueStringsValue(attributes.get(TRUSTED_CAS),
                        AttributeContainer.TypeConversionStrategy.STRICT));

                return new EmailMutualTls(clientEmail, trustedCAs);
            }

            @Override
            public <T> T match(Function<PinnedCertificate, T> onPinnedCert,
                               Function<TrustedCaOnly, T> onTrustedCaOnly,
                               Function<IpMutualTls, T> onIp,
                               Function<DnsMutualTls, T> onDns,
                               Function<DnMutualTls, T> onDn,
                               Function<UriMutualTls, T> onUri,
                               Function<EmailMutualTls, T> onEmail)
            {
                // Calls onEmail only.
                return onEmail.apply(this);
            }
        }

        /**
         * Client authentication based on the URI present in the certificate.
         *
         * @param clientUri  the URI of the client
         * @param trustedCAs the accepted certificate authorities
         */
        record UriMutualTls(String clientUri, Set<String> trustedCAs) implements NamedAndCa
        {
            /**
             * Selects the URI case once the certificate, DN and email keys are absent.
             */
            public static final String CLIENT_URI = "client_uri";
            /**
             * The two keys the URI case accepts.
             */
            private static final Set<String> KEYS = Set.of(CLIENT_URI, TRUSTED_CAS);
            public static final String TYPE = "UriMutualTls";

            private static boolean isInstance(AttributeContainer<?> attributes)
            {
                return attributes.contains(CLIENT_URI);
            }

            private static @Nullable UriMutualTls maybeFrom(AttributeContainer<?> attributes)
            {
                if (!isInstance(attributes))
                {
                    return null;
                }

                // Runs before the URI is read with getStringValue.
                AttributeValueHelper.ensureOnlyKeys(TYPE, KEYS, attributes.keys());

                String uri = AttributeValueHelper.getStringValue(attributes.get(CLIENT_URI));

                Set<String> trustedCAs = copyOrEmptySet(AttributeValueHelper.getListOfUniqueStringsValue(attributes.get(TRUSTED_CAS),
                        AttributeContainer.TypeConversionStrategy.STRICT));

                // The trusted CAs set is the immutable copy made by copyOrEmptySet.
                return new UriMutualTls(uri, trustedCAs);
            }

            @Override
            public <T> T match(Function<PinnedCertificate, T> onPinnedCert,
                               Function<TrustedCaOnly, T> onTrustedCaOnly,
                               Function<IpMutualTls, T> onIp,
                               Function<DnsMutualTls, T> onDns,
                               Function<DnMutualTls, T> onDn,
                               Function<UriMutualTls, T> onUri,
                               Function<EmailMutualTls, T> onEmail)
            {
                // Calls onUri only.
                return onUri.apply(this);
            }
        }

        /**
         * Client authentication based on the IP present in the certificate.
         *
         * @param clientIP   the IP of the client
         * @param trustedCAs the accepted certificate authorities
         */
        record IpMutualTls(String clientIP, Set<String> trustedCAs) implements NamedAndCa
        {
            /**
             * Selects the IP case once the certificate, DN, email and URI keys are absent.
             */
            public static final String CLIENT_IP = "client_ip";
            /**
             * The two keys the IP case accepts.
             */
            private static final Set<String> KEYS = Set.of(CLIENT_IP, TRUSTED_CAS);
            public static final String TYPE = "IpMutualTls";

            private static boolean isInstance(AttributeContainer<?> attributes)
            {
                return attributes.contains(CLIENT_IP);
            }

            private static @Nullable IpMutualTls maybeFrom(AttributeContainer<?> attributes)
            {
                if (!isInstance(attributes))
                {
                    return null;
                }

                // A map holding both client_ip and client_dns reaches this check and includes
                // client_dns, which is not in KEYS.
                AttributeValueHelper.ensureOnlyKeys(TYPE, KEYS, attributes.keys());

                String clientIp = AttributeValueHelper.getStringValue(attributes.get(CLIENT_IP));

                // STRICT conversion; a null result becomes an empty set.
                Set<String> trustedCAs = copyOrEmptySet(AttributeValueHelper.getListOfUniqueStringsValue(attributes.get(TRUSTED_CAS),
                        AttributeContainer.TypeConversionStrategy.STRICT));

                return new IpMutualTls(clientIp, trustedCAs);
            }

            @Override
            public <T> T match(Function<PinnedCertificate, T> onPinnedCert,
                               Function<TrustedCaOnly, T> onTrustedCaOnly,
                               Function<IpMutualTls, T> onIp,
                               Function<DnsMutualTls, T> onDns,
                               Function<DnMutualTls, T> onDn,
                               Function<UriMutualTls, T> onUri,
                               Function<EmailMutualTls, T> onEmail)
            {
                // Calls onIp only.
                return onIp.apply(this);
            }
        }

        /**
         * Client authentication based on the DNS name present in the certificate.
         *
         * @param clientDNS  the DNS name of the client
         * @param trustedCAs the accepted certificate authorities
         */
        record DnsMutualTls(String clientDNS, Set<String> trustedCAs) implements NamedAndCa
        {
            /**
             * Selects the DNS case, the last named case tried before TrustedCaOnly.
             */
            public static final String CLIENT_DNS = "client_dns";
            /**
             * The two keys the DNS case accepts.
             */
            private static final Set<String> KEYS = Set.of(CLIENT_DNS, TRUSTED_CAS);
            public static final String TYPE = "DnsMutualTls";

            private static boolean isInstance(AttributeContainer<?> attributes)
            {
                return attributes.contains(CLIENT_DNS);
            }

            private static @Nullable DnsMutualTls maybeFrom(AttributeContainer<?> attributes)
            {
                if (!isInstance(attributes))
                {
                    return null;
                }

                // Runs before any value is read, as in the other cases.
                AttributeValueHelper.ensureOnlyKeys(TYPE, KEYS, attributes.keys());

                String dns = AttributeValueHelper.getStringValue(attributes.get(CLIENT_DNS));

                // STRICT conversion; a null result becomes an empty set.
                Set<String> trustedCAs = copyOrEmptySet(AttributeValueHelper.getListOfUniqueStringsValue(attributes.get(TRUSTED_CAS),
                        AttributeContainer.TypeConversionStrategy.STRICT));

                return new DnsMutualTls(dns, trustedCAs);
            }

            @Override
            public <T> T match(Function<PinnedCertificate, T> onPinnedCert,
                               Function<TrustedCaOnly, T> onTrustedCaOnly,
                               Function<IpMutualTls, T> onIp,
                               Function<DnsMutualTls, T> onDns,
                               Function<DnMutualTls, T> onDn,
                               Function<UriMutualTls, T> onUri,
                               Function<EmailMutualTls, T> onEmail)
            {
                // Calls onDns only.
                return onDns.apply(this);
            }
        }
    }
}
