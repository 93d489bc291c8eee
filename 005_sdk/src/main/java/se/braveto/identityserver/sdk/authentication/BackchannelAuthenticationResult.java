/*
 * Reports the outcome of a backchannel authentication as a state, optional authentication
 * attributes and an optional action result. A null state given to either constructor becomes
 * UNKNOWN, so getState and the three is-checks never see null. UNKNOWN_RESULT is one shared
 * instance with no attributes in that state. Callers expecting success can use
 * getAuthenticationAttributesOrError, which turns missing attributes into an
 * IllegalStateException; getAuthenticationAttributes leaves the empty case to the caller.
 */
package se.braveto.identityserver.sdk.authentication;

import java.util.Optional;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.authenticationaction.AuthenticationActionResult;

public final class BackchannelAuthenticationResult
{
    /**
     * Every field is final, so this one shared instance cannot be changed by any of its users.
     */
    public static final BackchannelAuthenticationResult UNKNOWN_RESULT =
            new BackchannelAuthenticationResult(null, BackchannelAuthenticatorState.UNKNOWN);

    @Nullable
    private final AuthenticationAttributes _authenticationAttributes;
    private final BackchannelAuthenticatorState _state;
    @Nullable
    private final AuthenticationActionResult _actionResult;

    /**
     * This parameter allowed in case of an instance having an unknown BackchannelAuthenticatorState
     */
    public BackchannelAuthenticationResult(@Nullable AuthenticationAttributes authenticationAttributes,
                                           @Nullable BackchannelAuthenticatorState state)
    {
        // A null action result is passed on, so results built this way return null from
        // getActionResult.
        this(authenticationAttributes, state, null);
    }

    /**
     * This parameter allowed in case of an instance having an unknown BackchannelAuthenticatorState
     */
    public BackchannelAuthenticationResult(@Nullable AuthenticationAttributes authenticationAttributes,
                                           @Nullable BackchannelAuthenticatorState state,
                                           @Nullable AuthenticationActionResult authenticationActionResult)
    {
        _authenticationAttributes = authenticationAttributes;
        // For example, new BackchannelAuthenticationResult(attrs, null) gets state UNKNOWN.
        // isExpired, isFailed and isSucceeded are then all false.
        _state = state == null ? BackchannelAuthenticatorState.UNKNOWN : state;
        _actionResult = authenticationActionResult;
    }

    public Optional<AuthenticationAttributes> getAuthenticationAttributes()
    {
        return Optional.ofNullable(_authenticationAttributes);
    }

    public AuthenticationAttributes getAuthenticationAttributesOrError()
    {
        // The state is not consulted. A result holding attributes returns them whatever its state,
        // and one without attributes throws even when it is not a success.
        return getAuthenticationAttributes()
                .orElseThrow(() -> new IllegalStateException("successful authenticator did not return AuthenticationAttributes"));
    }

    public BackchannelAuthenticatorState getState()
    {
        return _state;
    }

    @Nullable
    public AuthenticationActionResult getActionResult()
    {
        return _actionResult;
    }

    public boolean isExpired()
    {
        return getState() == BackchannelAuthenticatorState.EXPIRED;
    }

    public boolean isFailed()
    {
        return getState() == BackchannelAuthenticatorState.FAILED;
    }

    public boolean isSucceeded()
    {
        return getState() == BackchannelAuthenticatorState.SUCCEEDED;
    }

    @Override
    public String toString()
    {
        // The attributes print as an Optional of their map form, so absent ones show as
        // Optional.empty. The action result is left out.
        return "BackchannelAuthenticationResult{" +
                "_authenticationAttributes=" + Optional.ofNullable(_authenticationAttributes).map(a -> a.asMap()) +
                ", _state=" + _state +
                '}';
    }
}
