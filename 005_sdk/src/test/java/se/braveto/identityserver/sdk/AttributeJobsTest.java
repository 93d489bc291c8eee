/*
 * Exercises the SDK's attribute, update, token, client-configuration and event types through their
 * public factories. Each test builds values and asserts what reads back from them. No test shares
 * state with another, so they can run in any order. The assertions pin behaviour that callers rely
 * on: type coercion of attribute values, how updates and SCIM deletions change an account,
 * defaults filled into client capabilities, and how audit data and event maps are written.
 */
package se.braveto.identityserver.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.attribute.AuthenticationSessionAttribute;
import se.braveto.identityserver.sdk.attribute.AuthorizationAttributes;
import se.braveto.identityserver.sdk.attribute.ContextAttributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.client.database.ClientAttestationAttributes;
import se.braveto.identityserver.sdk.attribute.client.database.ClientAuthenticationVerifier;
import se.braveto.identityserver.sdk.attribute.client.database.ClientCapabilitiesAttributes;
import se.braveto.identityserver.sdk.attribute.client.database.ClientCapabilitiesAttributes.HaapiCapability;
import se.braveto.identityserver.sdk.attribute.client.database.ClientCapabilitiesAttributes.CodeCapability;
import se.braveto.identityserver.sdk.attribute.client.database.ByRefRequestObjectAttributes;
import se.braveto.identityserver.sdk.attribute.client.database.ProofKeyAttributes;
import se.braveto.identityserver.sdk.attribute.client.database.RequestObjectAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.extensions.DynamicallyRegisteredClientAttributesBuilder;
import se.braveto.identityserver.sdk.attribute.scim.v2.multivalued.Email;
import se.braveto.identityserver.sdk.attribute.token.AccessTokenAttributes;
import se.braveto.identityserver.sdk.attribute.token.RefreshTokenAttributes;
import se.braveto.identityserver.sdk.attribute.vc.w3c.VerifiableCredentialJwtVcJsonTokenDataAttributes;
import se.braveto.identityserver.sdk.authorization.scim.ScimAuthorizationResourceAttributes;
import se.braveto.identityserver.sdk.data.AuditData;
import se.braveto.identityserver.sdk.data.events.RequestEventData;
import se.braveto.identityserver.sdk.data.events.SuccessAuthenticationEvent;
import se.braveto.identityserver.sdk.data.update.AttributeAdditions;
import se.braveto.identityserver.sdk.data.update.AttributeDeletions;
import se.braveto.identityserver.sdk.data.update.AttributeUpdate;
import se.braveto.identityserver.sdk.http.HttpMethod;

/**
 * One test per job of the attribute, data and event parts of the SDK.
 */
class AttributeJobsTest
{
    @Test
    void typedAttributeMapsAreBuiltAndReadBack()
    {
        // The map mixes plain values with an "email@authority" entry and an ISO instant string, so
        // the test covers the special keys as well as ordinary ones.
        Attributes attributes = Attributes.fromMap(Map.of("n", 1, "email", "a@x", "email@authority", "idp",
                "t", "1970-01-01T00:01:00Z"));

        // The Integer 1 put into the map is expected back as Long 1L when it is read as a Long.
        assertEquals(1L, attributes.getOptionalValue("n", Long.class));
        // The "email@authority" entry is expected to surface as the authority of the "email"
        // attribute.
        assertEquals("idp", attributes.get("email").getAuthority());
        // 1970-01-01T00:01:00Z is 60 seconds after the epoch, hence ofEpochSecond(60).
        assertEquals(Instant.ofEpochSecond(60), AttributeValueHelper.getInstantValue(attributes.get("t")));
        // The round trip through toMap and fromMap is expected to give an equal object, authority
        // included.
        assertEquals(attributes, Attributes.fromMap(attributes.toMap()));
    }

    @Test
    void authenticationAndAuthorizationAttributesCarrySubjectAndContext()
    {
        // The session attribute added with withContextAttribute is read back through getSid, and
        // auth_time in the context through getAuthTime.
        AuthenticationAttributes authentication = AuthenticationAttributes.of("alice",
                        ContextAttributes.of(Attributes.of("acr", "urn:pwd", "auth_time", 100L)))
                .withContextAttribute(AuthenticationSessionAttribute.of("p1", "sp1", "sid-1"));

        // The authorization built from the authentication is expected to carry its subject and
        // ACR, plus the resource added afterwards.
        AuthorizationAttributes authorization = AuthorizationAttributes.of(authentication).withResource("r");

        assertEquals("sid-1", authentication.getContextAttributes().getSid());
        assertEquals(100L, authentication.getAuthTime());
        assertEquals("alice", authorization.getSubjectAttributes().getSubject());
        assertEquals("urn:pwd", authorization.getContextAttributes().getAcr());
        assertEquals("r", authorization.getResource());
    }

    @Test
    void accountAttributesHoldScimMultiValuedEmails()
    {
        AccountAttributes account = AccountAttributes.of("alice", "pw", "a@x.com")
                .addEmail(Email.of("b@x.com", true));

        assertEquals("b@x.com", account.getEmails().getPrimary().getSignificantValue());
        assertEquals(2, account.getEmails().size());
        // an account without an id
        assertEquals("b@x.com", AccountAttributes.emailFrom(account));
        // An account built with of is expected to list only the core user schema.
        assertEquals(List.of(AccountAttributes.CORE_USER_SCHEMA), account.getSchemas());
    }

    @Test
    void attributeUpdatesAndDeletionsApplyToAnAccount()
    {
        AccountAttributes account = AccountAttributes.of("alice", "pw", "a@x.com");

        Attributes updated = new AttributeUpdate(AttributeAdditions.of(List.of(
                Attribute.of("emails", Map.of("value", "b@x.com")), Attribute.of("title", "Dr"))))
                .applyOn(account);
        AccountAttributes withTwoEmails = AccountAttributes.of(updated);
        AccountAttributes withOneEmail = AccountAttributes.of(withTwoEmails.removeAttributesByDeletion(Set.of(
                new AttributeDeletions.Deletion.AttributeFilter("emails", "value eq \"a@x.com\""),
                new AttributeDeletions.Deletion.AttributePath("title"))));

        assertEquals(2, withTwoEmails.getEmails().size());
        assertEquals("Dr", withTwoEmails.getTitle());
        assertEquals("b@x.com", AccountAttributes.emailFrom(withOneEmail));
        assertEquals(1, withOneEmail.getEmails().size());
        assertFalse(withOneEmail.contains("title"));
    }

    @Test
    void clientConfigurationAttributesGetTheirDefaults()
    {
        // Only part of each capability is given here; the null arguments are left for withDefaults
        // to fill.
        ClientCapabilitiesAttributes capabilities = new ClientCapabilitiesAttributes.Builder()
                .withCodeCapability(CodeCapability.of(ProofKeyAttributes.of(true, null, null), null))
                .withHaapiCapability(HaapiCapability.of(ClientAttestationAttributes.ofWeb("p1"), null, null))
                .build();

        // withDefaults returns an Optional, and orElseThrow fails the test if it is empty.
        ClientCapabilitiesAttributes withDefaults = ClientCapabilitiesAttributes.Builder.withDefaults(capabilities, true)
                .orElseThrow();

        // After defaults, the proof key is expected to disallow the plain challenge method.
        assertEquals(true, withDefaults.getCodeCapability().getProofKey().disallowChallengeMethodPlain());
        // After defaults, the attestation's DISABLE_VALIDATION is expected to read as false.
        assertEquals(false, withDefaults.getHaapiCapability().getAttestation()
                .getOptionalValue(ClientAttestationAttributes.DISABLE_VALIDATION, Boolean.class));
        // The HTTP client id passed to ofJwksUri comes back through the JWKS verifier variant of
        // the authentication method.
        assertEquals("hc", ((ClientAuthenticationVerifier.JwksUriVerifier) ClientAuthenticationVerifier
                .ofJwksUri("https://c/jwks", "hc").getClientAuthenticationMethod()).httpClientId());
        // Only the request URIs are given by reference, and after withDefaults allowUnsignedFor is
        // expected to be false.
        assertEquals(false, RequestObjectAttributes.of(null, null, null,
                        ByRefRequestObjectAttributes.of(List.of("https://c/r"), null, null))
                .withDefaults().getByRefRequestObjectConfig().allowUnsignedFor());
    }

    @Test
    void dynamicClientRegistrationBuilderKeepsEverySetting()
    {
        // The built client map is expected to carry the client id both as id and as clientId at
        // the top level, while the other two settings sit nested under attributes.
        Map<String, Object> client = new DynamicallyRegisteredClientAttributesBuilder()
                .withClientId("c1")
                .withRequireSecuredAuthorizationRequests(true)
                .withClientSecretExpiresAt(1700000000L)
                .build()
                .toMap();

        assertEquals("c1", client.get("id"));
        assertEquals("c1", client.get("clientId"));
        assertEquals(Map.of("requireSecuredAuthorizationRequests", true, "clientSecretExpiresAt", 1700000000L),
                client.get("attributes"));
    }

    @Test
    void tokenDataAttributesAreReadAndExtended()
    {
        Map<String, Object> claims = Map.of("iat", 1L, "purpose", "access_token", "iss", "i", "sub", "s",
                "exp", 2L, "nbf", 1L, "scope", "openid");

        // withActor("bob") is expected to add an act claim of {"sub": "bob"} to the token.
        AccessTokenAttributes accessToken = AccessTokenAttributes.fromMap(claims).withActor("bob");
        RefreshTokenAttributes refreshToken = RefreshTokenAttributes.fromMap(Map.of("iat", 1L, "purpose", "refresh_token",
                "iss", "i", "sub", "s", "exp", 2L, "nbf", 1L, "scope", "openid", "cnf", Map.of("jkt", "thumb")));

        assertEquals(Map.of("sub", "bob"), accessToken.getOptionalValue("act"));
        // The jkt inside the cnf map is read back through the refresh token's confirmation
        // attributes.
        assertEquals("thumb", refreshToken.getConfirmationAttributes().getOptionalValue("jkt"));
        // A jwt_vc_json credential carries its purpose as iss, with no purpose claim.
        assertEquals("i", VerifiableCredentialJwtVcJsonTokenDataAttributes.fromMap(
                Map.of("vc", Map.of("type", "VerifiableCredential"), "iat", 1L, "exp", 2L, "iss", "i")).getPurpose());
    }

    @Test
    void auditAndEventDataObjectsAreWrittenAsMaps()
    {
        AuthenticationAttributes authentication = AuthenticationAttributes.of("alice",
                ContextAttributes.of(Attributes.of("acr", "urn:pwd")));

        // The event's audit data builds its message from the subject, the ACR and the client id,
        // as the expected string shows.
        SuccessAuthenticationEvent event = new SuccessAuthenticationEvent("sid", "alice", "urn:pwd", authentication,
                Instant.EPOCH, "op", "c1", "authn", new RequestEventData(HttpMethod.POST, "https://s/login", "::1"));
        // delegateAcr set on the builder is written into the map under the same key.
        Map<String, Object> audit = new AuditData.Builder("t", "m").subject("s").delegateAcr("x").build().asMap();

        assertEquals("User \"alice\" logged in using ACR \"urn:pwd\" to OAuth client \"c1\"",
                event.getAuditData().getMessage());
        assertEquals("c1", event.getAuditData().getClient());
        // In the event map the client id is stored under oauthClientId.
        assertEquals("c1", event.asMap().get("oauthClientId"));
        assertEquals("x", audit.get("delegateAcr"));
    }

    @Test
    void nonEmptyListKeepsItsElementsAndEqualsAnyEqualList()
    {
        // of([1, 2]) followed by with(3) gives [1, 2, 3]; getTail drops the first element and
        // getAllExceptLast drops the last.
        NonEmptyList<Integer> list = NonEmptyList.of(List.of(1, 2)).with(3);

        assertEquals(List.of(2, 3), list.getTail());
        assertEquals(List.of(1, 2), list.getAllExceptLast());
        // Equality is checked in both directions against a plain List, so NonEmptyList has to keep
        // the List equals contract.
        assertTrue(list.equals(List.of(1, 2, 3)) && List.of(1, 2, 3).equals(list));
    }

    @Test
    void authorizationResourceAttributesNameTheScimResource()
    {
        ScimAuthorizationResourceAttributes resource = ScimAuthorizationResourceAttributes.of("/Users",
                ScimAuthorizationResourceAttributes.ResourceType.USERS);

        // The resource type USERS is written as lowercase "users" in the map and read back as the
        // enum constant.
        assertEquals(Map.of("uri", "/Users", "resourceType", "users"), resource.toMap());
        assertEquals(ScimAuthorizationResourceAttributes.ResourceType.USERS, resource.getResourceType());
    }
}
