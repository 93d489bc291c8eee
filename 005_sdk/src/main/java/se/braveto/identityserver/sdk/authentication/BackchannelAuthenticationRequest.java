/*
 * Holds the inputs needed to start a backchannel authentication flow. These are the subject and
 * the optional user code and binding message, plus the requesting client, the scopes and claims of
 * the transaction, and the request that began it. Every value is set once in the constructor and
 * returned unchanged by its getter. Nothing is validated or copied along the way.
 */
package se.braveto.identityserver.sdk.authentication;

import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.data.authorization.ClaimSet;
import se.braveto.identityserver.sdk.data.authorization.ScopeValue;
import se.braveto.identityserver.sdk.oauth.ClientIdentifier;
import se.braveto.identityserver.sdk.web.Request;

/**
 * Helper class for containing parameters for starting a Backchannel Authenticator flow
 *
 */
public final class BackchannelAuthenticationRequest
{
    private final String _subject;

    @Nullable
    private final String _usercode;

    @Nullable
    private final String _bindingMessage;

    private final ClientIdentifier _clientIdentifier;

    // Scopes, claims, and Oauth context for the current transaction
    private final Set<ScopeValue> _scopes;
    private final ClaimSet _claims;

    private final Request _originalRequest;



    /**
     * No argument is checked here. The Nullable marks on the user code and binding message show
     * which values callers may leave out.
     */
    public BackchannelAuthenticationRequest(String subject,
                                            @Nullable String usercode,
                                            @Nullable String bindingMessage,
                                            ClientIdentifier clientIdentifier,
                                            Set<ScopeValue> scopes,
                                            ClaimSet claims,
                                            Request originalRequest)
    {
        _subject = subject;
        _usercode = usercode;
        _bindingMessage = bindingMessage;
        _clientIdentifier = clientIdentifier;
        // The set is stored by reference, so any later change the caller makes to it is seen
        // through getScopes.
        _scopes = scopes;
        _claims = claims;
        _originalRequest = originalRequest;
    }

    public String getSubject()
    {
        return _subject;
    }

    @Nullable
    public String getUserCode()
    {
        return _usercode;
    }

    @Nullable
    public String getBindingMessage()
    {
        return _bindingMessage;
    }
    
    @Nullable
    public ClientIdentifier getClientIdentifier()
    {
        return _clientIdentifier;
    }
    
    @Nullable
    public Set<ScopeValue> getScopes()
    {
        return _scopes;
    }
    
    @Nullable
    public ClaimSet getClaims()
    {
        return _claims;
    }

    public Request getOriginalRequest()
    {
        return _originalRequest;
    }
}
