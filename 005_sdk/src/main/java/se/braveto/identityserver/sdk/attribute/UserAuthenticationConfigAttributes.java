/*
 * Holds a client's user-login settings as a read-only attribute map. The constructor parses each
 * known key once into a typed field, so the getters only wrap those fields in Optional or turn
 * absent lists into empty collections. The backchannel authenticator list is not read from the map
 * but passed in beside it, so a new instance made from the map alone does not carry it. The static
 * of method reuses an existing instance when it can, and Builder assembles a fresh map key by key.
 * Builder.withDefaults fills absent keys with defaults and returns empty when nothing was missing.
 */
package se.braveto.identityserver.sdk.attribute;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.client.database.UserConsentAttributes;
import se.braveto.identityserver.sdk.oauth.auth.UserAuthenticationConfig;

public final class UserAuthenticationConfigAttributes
        extends MapAttributeValue
        implements UserAuthenticationConfig
{
    // Allowed authenticator IDs for user-login flows
    public static final String ALLOWED_AUTHENTICATORS = "allowed_authenticators";

    // The required claims for the user
    public static final String REQUIRED_CLAIMS = "required_claims";

    // Custom string context information that may be forwarded in the user-login flows
    public static final String CONTEXT_INFO = "context_info";

    // The area of templates to use when used with user-login flows
    public static final String TEMPLATE_AREA = "template_area";

    public static final String FORCE_AUTHENTICATION = "force_authentication";
    public static final String FRESHNESS = "freshness";
    public static final String LOCALE = "locale";
    public static final String AUTHENTICATOR_FILTERS = "authenticator_filters";
    public static final String FRONTCHANNEL_LOGOUT_URI = "frontchannel_logout_uri";
    public static final String BACKCHANNEL_LOGOUT_URI = "backchannel_logout_uri";
    public static final String HTTP_CLIENT_ID = "http_client_id";
    public static final String ALLOWED_POST_LOGOUT_REDIRECT_URIS = "allowed_post_logout_redirect_uris";
    public static final String CONSENT = "consent";
    /**
     * Value that withDefaults stores under CONTEXT_INFO when the context info reads as null.
     */
    public static final String DEFAULT_CONTEXT_INFO = "";

    /**
     * The four list-valued keys. withDefaults adds each as an empty set when absent, and
     * withDefaultValues overwrites all of them with empty sets.
     */
    private static final Set<String> NON_NULLABLE_ARRAY_FIELDS = Set.of(ALLOWED_AUTHENTICATORS, REQUIRED_CLAIMS,
            AUTHENTICATOR_FILTERS, ALLOWED_POST_LOGOUT_REDIRECT_URIS);

    @Nullable
    private final List<String> _authenticators;

    /**
     * Not part of the attribute map: it comes from the constructor argument, so neither asMap nor
     * Builder(fromBase) carries it, and callers must pass it again.
     */
    private final List<String> _backchannelAuthenticators;

    @Nullable
    private final List<String> _requiredClaims;

    /**
     * Unlike the other scalar fields, this is exposed without Optional; withDefaults treats a null
     * here as unset and supplies DEFAULT_CONTEXT_INFO.
     */
    private final String _contextInfo;

    @Nullable
    private final String _templateArea;

    @Nullable
    private final Boolean _forceAuthentication;

    @Nullable
    private final Long _freshness;

    @Nullable
    private final String _locale;

    @Nullable
    private final List<String> _authenticatorFilters;

    @Nullable
    private final String _frontChannelLogoutUri;

    @Nullable
    private final String _backChannelLogoutUri;

    @Nullable
    private final String _httpClientId;

    @Nullable
    private final List<String> _postLogoutRedirectUris;

    @Nullable
    private final UserConsentAttributes _consent;

    /**
     * @param attributes non-null attributes
     */
    public UserAuthenticationConfigAttributes(Iterable<Attribute> attributes, Collection<String> backchannelAuthenticators)
    {
        // Must come before any field below, because each field is read back from the stored map
        // through get.
        super(attributes);

        // Taken from the argument rather than the map; of compares this list to decide whether an
        // existing instance can be reused.
        _backchannelAuthenticators = AttributeCollectionUtils.listOf(backchannelAuthenticators);
        _consent = UserConsentAttributes.of(AttributeValueHelper.getMapAttributeValue(get(CONSENT)));
        _authenticators = AttributeCollectionUtils.listOf(AttributeValueHelper.getListOfUniqueStringsValue(get(ALLOWED_AUTHENTICATORS)));
        _authenticatorFilters = AttributeCollectionUtils.listOf(AttributeValueHelper.getListOfUniqueStringsValue(get(AUTHENTICATOR_FILTERS)));
        _requiredClaims = AttributeCollectionUtils.listOf(AttributeValueHelper.getListOfUniqueStringsValue(get(REQUIRED_CLAIMS)));
        _contextInfo = AttributeValueHelper.getStringValue(get(CONTEXT_INFO));
        _templateArea = AttributeValueHelper.getStringValue(get(TEMPLATE_AREA));
        _forceAuthentication = AttributeValueHelper.getBooleanValue(get(FORCE_AUTHENTICATION));
        _freshness = AttributeValueHelper.getLongValue(get(FRESHNESS));
        _locale = AttributeValueHelper.getStringValue(get(LOCALE));
        _frontChannelLogoutUri = AttributeValueHelper.getStringValue(get(FRONTCHANNEL_LOGOUT_URI));
        _backChannelLogoutUri = AttributeValueHelper.getStringValue(get(BACKCHANNEL_LOGOUT_URI));
        _httpClientId = AttributeValueHelper.getStringValue(get(HTTP_CLIENT_ID));
        _postLogoutRedirectUris = AttributeCollectionUtils.listOf(AttributeValueHelper.getListOfUniqueStringsValue(get(ALLOWED_POST_LOGOUT_REDIRECT_URIS)));
    }

    /**
     * @param authentication can be null
     */
    @Nullable
    public static UserAuthenticationConfigAttributes of(@Nullable MapAttributeValue authentication, Collection<String> backchannelAuthenticators)
    {
        if (authentication == null)
        {
            // A null map yields null, not an empty config, so callers must null-check the result.
            return null;
        }
        else if (authentication instanceof UserAuthenticationConfigAttributes && ((UserAuthenticationConfigAttributes) authentication).getAllowedBackchannelAuthenticatorList().equals(backchannelAuthenticators))
        {
            // Reused as-is only when its backchannel list equals the one given. List.equals is
            // true only for another List with the same elements in the same order, so passing a
            // Set never matches and a new instance is built over the same map.
            return (UserAuthenticationConfigAttributes) authentication;
        }

        // Any other MapAttributeValue, or a matching type with a different backchannel list, is
        // re-parsed into a new instance.
        return new UserAuthenticationConfigAttributes(authentication, backchannelAuthenticators);
    }

    @Override
    public List<String> getAllowedBackchannelAuthenticatorList()
    {
        return _backchannelAuthenticators;
    }

    public Optional<UserConsentAttributes> getConsent()
    {
        return Optional.ofNullable(_consent);
    }

    @Override
    public List<String> getAllowedAuthenticatorList()
    {
        // Returns the stored list itself when present, keeping its parsed order; when absent it
        // returns an immutable empty list.
        return emptyListIfNull(_authenticators);
    }

    @Override
    public Set<String> getRequiredClaims()
    {
        // Copied into a new immutable Set on each call, so order is not kept and duplicates
        // collapse.
        return emptySetIfNull(_requiredClaims);
    }

    @Override
    public String getContextInfo()
    {
        return _contextInfo;
    }

    @Override
    public Optional<String> getTemplateArea()
    {
        return Optional.ofNullable(_templateArea);
    }

    @Override
    public Optional<Boolean> getForceAuthn()
    {
        return Optional.ofNullable(_forceAuthentication);
    }

    @Override
    public Optional<Long> getFreshness()
    {
        return Optional.ofNullable(_freshness);
    }

    @Override
    public Optional<String> getLocale()
    {
        return Optional.ofNullable(_locale);
    }

    @Override
    public Set<String> getAuthenticatorFilters()
    {
        return emptySetIfNull(_authenticatorFilters);
    }

    @Override
    public Optional<String> getFrontChannelLogoutUri()
    {
        return Optional.ofNullable(_frontChannelLogoutUri);
    }

    @Override
    public Optional<String> getBackChannelLogoutUri()
    {
        return Optional.ofNullable(_backChannelLogoutUri);
    }

    @Override
    public Optional<String> getHttpClient()
    {
        return Optional.ofNullable(_httpClientId);
    }

    @Override
    public Set<String> getAllowedPostLogoutRedirectUriStrings()
    {
        return emptySetIfNull(_postLogoutRedirectUris);
    }

    @Override
    public Set<URI> getAllowedPostLogoutRedirectUris()
    {
        // Every string is parsed again on each call. URI.create throws IllegalArgumentException
        // for a string that is not a valid URI, so one bad stored entry makes this method fail.
        return getAllowedPostLogoutRedirectUriStrings().stream()
                .map(URI::create)
                .collect(Collectors.toSet());
    }

    private static <T> List<T> emptyListIfNull(@Nullable List<T> list)
    {
        return list == null ? List.of() : list;
    }

    private static <T> Set<T> emptySetIfNull(@Nullable Collection<T> collection)
    {
        // Set.copyOf rejects null elements with NullPointerException and drops duplicates; for
        // example, [a, b, a] becomes a set of a and b.
        return collection == null ? Set.of() : Set.copyOf(collection);
    }

    public static final class Builder
    {
        /**
         * Raw key-to-value entries that build turns into the attribute map; a with* call given
         * null stores a null mapping rather than removing the key.
         */
        private final Map<String, Object> _map = new HashMap<>(13);

        public Builder(@Nullable UserAuthenticationConfigAttributes fromBase)
        {
            if (fromBase != null)
            {
                // Copies only the base's attribute map. Its backchannel authenticators are not
                // carried over, so use buildWithBackchannelAuthenticators to keep them.
                _map.putAll(fromBase.asMap());
            }
        }

        public Builder()
        {
            this(null);
        }

        /**
         * Returns empty when nothing was added, so callers can tell whether anything changed.
         * Example: a config holding only allowed_authenticators and context_info gains
         * required_claims, authenticator_filters and allowed_post_logout_redirect_uris as empty
         * sets, plus force_authentication false. That is four new attributes, so a new instance is
         * returned.
         */
        public static Optional<UserAuthenticationConfigAttributes> withDefaults(UserAuthenticationConfigAttributes userAuthentication)
        {
            List<Attribute> newAttributes = new ArrayList<>();

            for (String field : NON_NULLABLE_ARRAY_FIELDS)
            {
                // Key presence is tested here, so a list key that is already present is left
                // untouched.
                if (!userAuthentication.contains(field))
                {
                    newAttributes.add(Attribute.of(field, Set.of()));
                }
            }
            // Consent is replaced only when UserConsentAttributes.withDefaults yields a value; an
            // absent consent gets no default.
            userAuthentication.getConsent()
                    .flatMap(UserConsentAttributes::withDefaults)
                    .ifPresent(consent -> newAttributes.add(Attribute.of(CONSENT, consent)));

            if (userAuthentication.getContextInfo() == null)
            {
                newAttributes.add(Attribute.of(CONTEXT_INFO, DEFAULT_CONTEXT_INFO));
            }

            // Read through the raw map rather than the parsed field; false is added when the key
            // reads as null.
            if (userAuthentication.get(FORCE_AUTHENTICATION) == null)
            {
                newAttributes.add(Attribute.of(FORCE_AUTHENTICATION, false));
            }

            if (newAttributes.isEmpty())
            {
                return Optional.empty();
            }

            // Passes on the original backchannel list, which the map alone would not carry.
            return Optional.of(new UserAuthenticationConfigAttributes(userAuthentication.with(newAttributes), userAuthentication.getAllowedBackchannelAuthenticatorList()));
        }

        /**
         * Overwrites all four list keys with empty sets, including ones already set. Call it
         * before the matching with* methods, or their values are lost.
         */
        public Builder withDefaultValues()
        {
            for (String field : NON_NULLABLE_ARRAY_FIELDS)
            {
                _map.put(field, Set.of());
            }

            return this;
        }

        public Builder withAllowedAuthenticators(Collection<String> allowedAuthenticatorList)
        {
            // Set.copyOf drops duplicates and order, and throws NullPointerException on a null
            // collection or a null element.
            _map.put(ALLOWED_AUTHENTICATORS, Set.copyOf(allowedAuthenticatorList));
            return this;
        }

        public Builder withRequiredClaims(Collection<String> requiredClaims)
        {
            _map.put(REQUIRED_CLAIMS, Set.copyOf(requiredClaims));
            return this;
        }

        public Builder withContextInfo(String contextInfo)
        {
            _map.put(CONTEXT_INFO, contextInfo);
            return this;
        }

        public Builder withTemplateArea(@Nullable String templateArea)
        {
            _map.put(TEMPLATE_AREA, templateArea);
            return this;
        }

        public Builder withForceAuthn(@Nullable Boolean forceAuthn)
        {
            _map.put(FORCE_AUTHENTICATION, forceAuthn);
            return this;
        }

        public Builder withFreshness(@Nullable Long freshness)
        {
            _map.put(FRESHNESS, freshness);
            return this;
        }

        public Builder withLocale(@Nullable String locale)
        {
            _map.put(LOCALE, locale);
            return this;
        }

        public Builder withAuthenticationFilters(Collection<String> authenticatorFilters)
        {
            // Unlike withAllowedAuthenticators, a null collection is stored as an empty set
            // instead of throwing.
            _map.put(AUTHENTICATOR_FILTERS, emptySetIfNull(authenticatorFilters));
            return this;
        }

        public Builder withFrontChannelLogoutUri(@Nullable String frontChannelLogoutUri)
        {
            _map.put(FRONTCHANNEL_LOGOUT_URI, frontChannelLogoutUri);
            return this;
        }

        public Builder withBackChannelLogoutUri(@Nullable String backChannelLogoutUri)
        {
            _map.put(BACKCHANNEL_LOGOUT_URI, backChannelLogoutUri);
            return this;
        }

        public Builder withHttpClient(@Nullable String httpClient)
        {
            _map.put(HTTP_CLIENT_ID, httpClient);
            return this;
        }

        public Builder withAllowedPostLogoutRedirectUris(@Nullable Collection<String> allowedPostLogoutRedirectUris)
        {
            _map.put(ALLOWED_POST_LOGOUT_REDIRECT_URIS, emptySetIfNull(allowedPostLogoutRedirectUris));
            return this;
        }

        public Builder withUserConsent(UserConsentAttributes attributes)
        {
            _map.put(CONSENT, attributes);
            return this;
        }

        public UserAuthenticationConfigAttributes build()
        {
            // Backchannel authenticators are left empty here; use
            // buildWithBackchannelAuthenticators to supply them.
            return new UserAuthenticationConfigAttributes(MapAttributeValue.of(_map), Set.of());
        }

        public UserAuthenticationConfigAttributes buildWithBackchannelAuthenticators(Collection<String> backchannelAuthenticators)
        {
            return new UserAuthenticationConfigAttributes(MapAttributeValue.of(_map), backchannelAuthenticators);
        }
    }
}
