package se.braveto.identityserver.sdk.authentication;

/**
 * The state of a backchannel authenticator in a backchannel authentication.
 */
public enum BackchannelAuthenticatorState
{
    UNKNOWN,
    EXPIRED,
    FAILED,
    /**
     * Of the four states, only SUCCEEDED names a successful outcome.
     */
    SUCCEEDED
}
