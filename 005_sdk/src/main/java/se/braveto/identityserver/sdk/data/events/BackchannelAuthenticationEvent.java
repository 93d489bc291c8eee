/*
 * Holds the fixed data of a backchannel authentication request for its audited subclasses: the
 * request and client ids, the profiles involved and the state of each authenticator. asMap starts
 * from the fresh HashMap that Event's default gives and adds one entry per getter. toString prints
 * that map after the class name, and getAuditMessageBase gives subclasses a common opening for
 * their audit messages.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.authentication.BackchannelAuthenticatorState;

/**
 * A base class for audited events of a backchannel (CIBA) authentication request.
 */
public abstract class BackchannelAuthenticationEvent implements AuditableEvent
{
    private final String _authReqId;
    private final String _clientId;
    private final String _oauthProfileId;
    private final String _authenticationProfileId;
    private final Map<String, BackchannelAuthenticatorState> _authenticatorIdToState;
    private final String _profileId;

    protected BackchannelAuthenticationEvent(String authReqId, String clientId, String oauthProfileId,
                                             String authenticationProfileId,
                                             Map<String, BackchannelAuthenticatorState> authenticatorIdToState,
                                             String profileId)
    {
        _authReqId = authReqId;
        _clientId = clientId;
        _oauthProfileId = oauthProfileId;
        _authenticationProfileId = authenticationProfileId;
        // Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map don't
        // reach the event; it throws NullPointerException if the map or any key or value in it is
        // null.
        _authenticatorIdToState = Map.copyOf(authenticatorIdToState);
        _profileId = profileId;
    }

    public String getAuthReqId()
    {
        return _authReqId;
    }

    public String getClientId()
    {
        return _clientId;
    }

    public String getOauthProfileId()
    {
        return _oauthProfileId;
    }

    public String getAuthenticationProfileId()
    {
        return _authenticationProfileId;
    }

    public Map<String, BackchannelAuthenticatorState> getAuthenticatorIdToState()
    {
        return _authenticatorIdToState;
    }

    public String getProfileId()
    {
        return _profileId;
    }

    /**
     * The start of the audit messages of the subclasses, naming the request and its client, and ending with a
     * full stop.
     */
    protected String getAuditMessageBase()
    {
        // For request "r1" and client "c1" this gives: Backchannel authentication request "r1" of
        // client "c1".
        return "Backchannel authentication request \"" + _authReqId + "\" of client \"" + _clientId + "\".";
    }

    @Override
    public Map<String, Object> asMap()
    {
        // A new HashMap from Event's default, since AuditableEvent leaves asMap as it is; a null
        // id is stored as a key with a null value.
        Map<String, Object> result = AuditableEvent.super.asMap();
        result.put("authReqId", getAuthReqId());
        result.put("clientId", getClientId());
        result.put("oauthProfileId", getOauthProfileId());
        result.put("authenticationProfileId", getAuthenticationProfileId());
        result.put("authenticatorIdToState", getAuthenticatorIdToState());
        result.put("profileId", getProfileId());
        return result;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + asMap();
    }
}
