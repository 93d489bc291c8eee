/*
 * Holds a client's refresh token settings as a map attribute value: a time-to-live, a maximum
 * rolling lifetime and a reuse flag. The constructor checks the keys against KEYS, converts two
 * values to Long and one to Boolean, and stores them in final fields that the getters return
 * unchanged.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.List;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class RefreshTokenConfigAttributes extends MapAttributeValue {

    public static final String REFRESH_TOKEN_TTL = "refresh_token_ttl";

    public static final String REFRESH_TOKEN_MAX_ROLLING_LIFETIME = "refresh_token_max_rolling_lifetime";

    public static final String REUSE_REFRESH_TOKENS = "reuse_refresh_tokens";

    private static final String TYPE_NAME = "RefreshToken";

    private final static Set<String> KEYS = Set.of(REFRESH_TOKEN_TTL, REFRESH_TOKEN_MAX_ROLLING_LIFETIME,
            REUSE_REFRESH_TOKENS);

    /**
     * The settings are boxed and nullable, so an unset value can be told apart from zero or false.
     */
    private final @Nullable Long _ttl;

    private final @Nullable Long _maxRollingLifetime;

    private final @Nullable Boolean _reuse;

    public RefreshTokenConfigAttributes(Iterable<Attribute> attributes) {
        super(attributes);

        // The check must follow super so that keys() sees the parsed map, and the fields are read
        // only after it.
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _ttl = AttributeValueHelper.getLongValue(get(REFRESH_TOKEN_TTL));

        _maxRollingLifetime = AttributeValueHelper.getLongValue(get(REFRESH_TOKEN_MAX_ROLLING_LIFETIME));

        _reuse = AttributeValueHelper.getBooleanValue(get(REUSE_REFRESH_TOKENS));
    }

    /**
     * This always builds exactly three attributes, so the rolling lifetime key is present even
     * when maxRollingLifecycle is null; reuseRefreshTokens is boxed to Boolean.
     */
    public static RefreshTokenConfigAttributes of(Long ttl, @Nullable Long maxRollingLifecycle, boolean reuseRefreshTokens) {

        return new RefreshTokenConfigAttributes(List.of(
                Attribute.of(REFRESH_TOKEN_TTL, ttl),
                Attribute.of(REFRESH_TOKEN_MAX_ROLLING_LIFETIME, maxRollingLifecycle),
                Attribute.of(REUSE_REFRESH_TOKENS, reuseRefreshTokens)
        ));
    }

    @Nullable
    public static RefreshTokenConfigAttributes of(@Nullable MapAttributeValue attributeValue) {
        // This factory takes a MapAttributeValue rather than an iterable; the inherited of
        // receives the class and the constructor reference, and the result may be null, as
        // annotated.
        return of(attributeValue, RefreshTokenConfigAttributes.class, RefreshTokenConfigAttributes::new);
    }

    /**
     * @return the time-to-live of a refresh token.
     */
    public @Nullable Long getRefreshTokenTtl() {
        return _ttl;
    }

    /**
     * @return the maximum rolling lifetime of refresh tokens.
     */
    public @Nullable Long getMaxRollingLifetime() {
        return _maxRollingLifetime;
    }

    /**
     * @return whether or not the same refresh token should be re-used when refreshing a token, or a new should be
     * issued.
     */
    public @Nullable Boolean getReuse() {
        return _reuse;
    }
}
