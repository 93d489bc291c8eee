package se.braveto.identityserver.sdk.attribute;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Attributes that describe an authentication at the current session - plain as well as with nested attributes.
 */
public final class ContextAttributes extends MapAttributeValue
{
    public static final String AUTH_TIME = "auth_time";
    public static final String ACR = "acr";
    public static final String EXPIRES_AT = "expires_at";
    public static final String SCOPE = "scope";
    public static final String SID = "sid";
    public static final String CLIENT_ASSURANCE_LEVEL = "cal";
    public static final String CLIENT_ASSERTION_POLICY = "cap";

    /**
     * Even the empty instance carries an auth_time, because the flag passed here is true.
     */
    public static ContextAttributes empty()
    {
        return of(Attributes.empty(), true);
    }

    /**
     * Create a ContextAttributes object from any kind of Iterable<Attribute>.
     *
     * Will add an auth_time attribute if none was given. To control whether this is done or not,
     * use {@link #of(Iterable, boolean)}.
     *
     * @param attributes The intended context attributes
     * @return A new context attributes instance.
     */
    public static ContextAttributes of(Iterable<Attribute> attributes)
    {
        return of(attributes, true);
    }

    /**
     * Create a ContextAttributes object from any kind of Iterable<Attribute>, optionally adding
     * an auth_time attribute if none was present.
     *
     * @param attributes The intended context attributes
     * @return A new context attributes instance.
     */
    public static ContextAttributes of(Iterable<Attribute> attributes, boolean addAuthTimeIfNotProvided)
    {
        MapAttributeValue contextValue = MapAttributeValue.of(attributes);
        // An existing auth_time is never overwritten; when the flag is true and none is present,
        // the current epoch second is added, for example 1700000000.
        if (!contextValue.contains(ContextAttributes.AUTH_TIME) && addAuthTimeIfNotProvided)
        {
            contextValue = contextValue.with(
                    Attribute.of(ContextAttributes.AUTH_TIME, Instant.now().getEpochSecond()));
        }
        return new ContextAttributes(contextValue);
    }
    
    public static ContextAttributes of(Map<?, ?> map)
    {
        MapAttributeValue mapAttributeValue = MapAttributeValue.of(map);
        // Map input always gets an auth_time added if it is missing.
        return ContextAttributes.of(mapAttributeValue, true);
    }

    private ContextAttributes(Iterable<Attribute> contextAttributes)
    {
        super(contextAttributes);
    }

    @Override
    public ContextAttributes append(Iterable<Attribute> attributes)
    {
        MapAttributeValue appended = super.append(attributes);
        return new ContextAttributes(appended);
    }

    @Override
    public ContextAttributes with(Attribute attribute)
    {
        MapAttributeValue attributes = super.with(attribute);
        return new ContextAttributes(attributes);
    }

    /**
     * Returns the "auth_time" contained in this instance, which is the time when the user has been authenticated.
     *
     * @return the time when the user has been authenticated.
     * @throws IllegalStateException when the auth_time is not present, or cannot be converted to a Long.
     */
    public long getAuthTime()
    {
        return getMandatoryLongValue(AUTH_TIME);
    }

    /**
     * Returns the acr value that is contained in the context attributes, or null if there is no.
     * Acr is expected to be a String or null.
     *
     * @return the acr value, or null if not present.
     */
    @Nullable
    public String getAcr()
    {
        return getOptionalValue(ACR, String.class);
    }

    /**
     * Get the expiration time (expires_at) of the authentication attributes. Will be long.MAX_VALUE if no expiration
     * time is set.
     *
     * @return the expiration time of the attribute.
     */
    public long getExpiresAt()
    {
        // Only a value already of type Long counts; a missing attribute gives Long.MAX_VALUE,
        // which means no expiry.
        @Nullable Long v = AttributesNullUtils.map(get(EXPIRES_AT), attribute -> attribute.getValueOfType(Long.class));

        if (null == v) return Long.MAX_VALUE;

        return v;
    }

    /**
     * Get the scope value as a String. If the scope is not stored as a String, the individual scopes are joined.
     *
     * @return the scope as a String.
     */
    public String getScope()
    {
        @Nullable String str = getOptionalValue(SCOPE, String.class);

        if (str == null)
        {
            // With no String value, list scopes are joined into one string; with no scope at all
            // the empty set is joined.
            str = AttributeJoiners.joinAttributeScopes(getScopes());
        }

        return str;
    }

    /**
     * Get scopes as a set of Strings. The attribute with the name "scope" may be a list of scopes, or a String
     * which is split into individual scopes. The set is not ordered.
     *
     * @return A set of scopes as Strings.
     */
    public Set<String> getScopes()
    {
        // A List value takes precedence; a String value is split; anything else, or absence, gives
        // an empty set. Elements are turned into strings with toString, so duplicates collapse.
        @Nullable Collection<?> scopes = getOptionalValue(SCOPE, List.class);

        if (scopes == null)
        {
            @Nullable
            String scopesStr = getOptionalValue(SCOPE, String.class);

            if (scopesStr != null)
            {
                scopes = AttributeCollectionUtils.setOf(AttributeSplitters.splitAttributeScopes(scopesStr));
            }
        }

        return scopes == null ?
                Collections.emptySet() :
                AttributeCollectionUtils.setOf(scopes).stream()
                                        .map(Object::toString)
                                        .collect(Collectors.toSet());
    }

    /**
     * Get the sid from the {@link AuthenticationSessionAttribute} for the current authentication session.
     *
     * @return the current session's sid.
     */
    @Nullable
    public String getSid()
    {
        return AttributesNullUtils.map(getAuthenticationSessionAttribute(), AuthenticationSessionAttribute::getSid);
    }

    /**
     * Get the {@link AuthenticationSessionAttribute} from the "authenticationSessionData" context attribute
     * for the current authentication session.
     *
     * @return the current session's {@link AuthenticationSessionAttribute}.
     */
    @Nullable
    public AuthenticationSessionAttribute getAuthenticationSessionAttribute()
    {
        // Reads the raw "authenticationSessionData" map; the result is null whenever ofMap returns
        // null for it.
        return AuthenticationSessionAttribute.ofMap(getOptionalValue("authenticationSessionData", Map.class));
    }

    private long getMandatoryLongValue(String name)
    {
        @Nullable Attribute attribute = get(name);

        if (attribute == null) throw new IllegalStateException(String.format("Attribute '%s' is not set", name));

        try
        {
            @Nullable Long value = attribute.getOptionalValueOfType(Long.class);
            if (value == null)
            {
                // Long.MAX_VALUE is the fallback for a value that cannot be converted, so a stored
                // value equal to Long.MAX_VALUE is also rejected as not convertible.
                value = AttributesNullUtils.safeLong(attribute.getValue(), Long.MAX_VALUE);
                if (value == Long.MAX_VALUE)
                {
                    throw new IllegalStateException("Attribute value cannot be converted to Long: " + attribute);
                }
            }
            return value;
        }
        catch (NoSuchElementException e)
        {
            throw new IllegalStateException("Attribute value cannot be converted to Long: " + attribute);
        }
    }
}
