/*
 * Records a successful interactive user login as an auditable event. One constructor takes a
 * service provider id; the other takes an OAuth profile id and client id. The two differ in how
 * they fill the audit record. The first records the subject from the authentication attributes as
 * the authenticated subject. The second records that subject as the plain subject and adds the
 * OAuth client. Both use the same type and message text, and the message start is supplied by
 * overriding getAuditMessagePrologue, a hook of the parent.
 */
package se.braveto.identityserver.sdk.data.events;

import java.time.Instant;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.data.AuditData;

/**
 * Event representing a successful end-user interactive authentication.
 *
 * @see LoginAuthenticationEvent
 * @see AuditableEvent
 */
public class SuccessAuthenticationEvent extends LoginAuthenticationEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "user-authentication-success";
    private final AuditData _auditData;

    public SuccessAuthenticationEvent(String sessionId, String subject, String acr,
                                      AuthenticationAttributes authenticationAttributes,
                                      Instant authenticationInstant,
                                      @Nullable String serviceProviderId,
                                      String profileId, RequestEventData requestEventData)
    {
        super(sessionId, subject, acr, authenticationAttributes, authenticationInstant, serviceProviderId, profileId, requestEventData);

        // The subject stored here comes from authenticationAttributes, not from the subject
        // parameter. No client is recorded on this path.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .session(sessionId)
                .authenticatedSubject(authenticationAttributes.getSubject())
                .acr(acr)
                .build();
    }

    public SuccessAuthenticationEvent(String sessionId, String subject, String acr,
                                      AuthenticationAttributes authenticationAttributes,
                                      Instant authenticationInstant,
                                      @Nullable String oauthProfileId, @Nullable String oauthClientId, String profileId, RequestEventData requestEventData)
    {
        super(sessionId, subject, acr, authenticationAttributes, authenticationInstant, oauthProfileId, oauthClientId,
                profileId, requestEventData);

        // oauthClientId may be null, in which case the audit record has no known client.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .session(sessionId)
                .subject(authenticationAttributes.getSubject())
                .acr(acr)
                .client(oauthClientId)
                .build();
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    @Override
    protected String getAuditMessagePrologue()
    {
        // Example: subject alice with ACR urn:acr:pwd gives: User "alice" logged in using ACR
        // "urn:acr:pwd".
        return "User \"" + getSubject() + "\" logged in using ACR \"" + getAcr() + "\"";
    }
}
