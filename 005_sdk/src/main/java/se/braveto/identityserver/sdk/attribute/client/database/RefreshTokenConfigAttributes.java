/*
 * Carries refresh token settings, a time-to-live, a maximum rolling lifetime and a reuse flag,
 * read as two Longs and a Boolean after a key check against KEYS. withDefaults fills in
 * DEFAULT_REFRESH_TOKEN_TTL when no TTL is stored and otherwise returns the same instance. Both
 * factories and withDefaults build through the public constructor, so every instance passes the
 * same key check and conversions.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.List;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class RefreshTokenConfigAttributes extends MapAttributeValue
{
    public static final String REFRESH_TOKEN_TTL = "refresh_token_ttl";
    public static final String REFRESH_TOKEN_MAX_ROLLING_LIFETIME = "refresh_token_max_rolling_lifetime";
    public static final String REUSE_REFRESH_TOKENS = "reuse_refresh_tokens";
    /**
     * The value 3600 is applied by withDefaults when no TTL is stored.
     */
    public static final long DEFAULT_REFRESH_TOKEN_TTL = 3600;
    private static final String TYPE_NAME = "RefreshToken";
    private static final Set<String> KEYS = Set.of(REFRESH_TOKEN_TTL, REFRESH_TOKEN_MAX_ROLLING_LIFETIME,
            REUSE_REFRESH_TOKENS);

    @Nullable
    private final Long _ttl;

    @Nullable
    private final Long _maxRollingLifetime;

    @Nullable
    private final Boolean _reuse;

    public RefreshTokenConfigAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _ttl = AttributeValueHelper.getLongValue(get(REFRESH_TOKEN_TTL));
        _maxRollingLifetime = AttributeValueHelper.getLongValue(get(REFRESH_TOKEN_MAX_ROLLING_LIFETIME));
        _reuse = AttributeValueHelper.getBooleanValue(get(REUSE_REFRESH_TOKENS));
    }

    public static RefreshTokenConfigAttributes of(Long ttl, @Nullable Long maxRollingLifecycle,
                                                  @Nullable Boolean reuseRefreshTokens)
    {
        // Unlike the sibling factories, this one adds all three attributes even when an argument
        // is null.
        return new RefreshTokenConfigAttributes(List.of(
                Attribute.of(REFRESH_TOKEN_TTL, ttl),
                Attribute.of(REFRESH_TOKEN_MAX_ROLLING_LIFETIME, maxRollingLifecycle),
                Attribute.of(REUSE_REFRESH_TOKENS, reuseRefreshTokens)));
    }

    @Nullable
    public static RefreshTokenConfigAttributes of(@Nullable MapAttributeValue attributeValue)
    {
        return of(attributeValue, RefreshTokenConfigAttributes.class, RefreshTokenConfigAttributes::new);
    }

    /**
     * Returns this when a TTL is present, so callers cannot count on getting a new instance.
     * Otherwise, for example with no TTL and a max rolling lifetime set, the result is a new value
     * built from this.with(...) that adds a TTL of 3600, and it passes the key check again.
     */
    public RefreshTokenConfigAttributes withDefaults()
    {
        Long ttl = getRefreshTokenTtl();

        if (ttl == null)
        {
            return new RefreshTokenConfigAttributes(this.with(Attribute.of(REFRESH_TOKEN_TTL,
                                                                           DEFAULT_REFRESH_TOKEN_TTL)));
        }

        return this;
    }

    @Nullable
    public Long getRefreshTokenTtl()
    {
        return _ttl;
    }

    @Nullable
    public Long getMaxRollingLifetime()
    {
        return _maxRollingLifetime;
    }

    @Nullable
    public Boolean getReuse()
    {
        return _reuse;
    }
}
