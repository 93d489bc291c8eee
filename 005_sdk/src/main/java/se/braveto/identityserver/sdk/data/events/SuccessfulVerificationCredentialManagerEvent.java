/*
 * Reports a successful credential verification. It passes the manager id, subject and optional
 * request data to the parent and keeps the authentication attributes found for the subject. asMap
 * extends the parent's map with those attributes.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.LinkedHashMap;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;

/**
 * Credential Manager event for when a verification was successful.
 */
public class SuccessfulVerificationCredentialManagerEvent extends CredentialManagerEvent
{
    private final AuthenticationAttributes _authenticationAttributes;

    public SuccessfulVerificationCredentialManagerEvent(String credentialManagerId, String subjectId,
            AuthenticationAttributes authenticationAttributes, @Nullable RequestEventData requestEventData)
    {
        super(credentialManagerId, subjectId, requestEventData);
        _authenticationAttributes = authenticationAttributes;
    }

    /**
     * Gets the authentication attributes that were found for the subject during verification.
     *
     * @return authentication attributes
     */
    public AuthenticationAttributes getAuthenticationAttributes()
    {
        return _authenticationAttributes;
    }

    @Override
    public Map<String, Object> asMap()
    {
        // The parent's map is copied into a LinkedHashMap, so the put below works even if the
        // parent's map cannot be changed. The copy keeps the parent's entry order and adds the new
        // key last.
        Map<String, Object> result = new LinkedHashMap<>(super.asMap());
        // The attributes object is stored as it is, not turned into a nested map.
        result.put("authenticationAttributes", getAuthenticationAttributes());
        return result;
    }
}
