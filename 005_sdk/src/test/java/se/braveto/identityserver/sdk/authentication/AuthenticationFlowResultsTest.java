/*
 * Checks the values an authentication flow hands back: activation results, backchannel results,
 * required-action completions and mutual-TLS attributes. Each test builds values through public
 * factories and asserts the state flags, the getters and the IllegalStateException or
 * IllegalArgumentException thrown when a request doesn't fit the state or the input.
 */
package se.braveto.identityserver.sdk.authentication;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.authentication.mutualtls.MutualTlsAttributes;
import se.braveto.identityserver.sdk.authenticationaction.completions.RequiredActionCompletion;
import se.braveto.identityserver.sdk.service.authenticationaction.AuthenticatorDescriptor;
import se.braveto.identityserver.sdk.web.ResponseModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthenticationFlowResultsTest
{
    @Test
    void pendingActivationCarriesItsViewModel()
    {
        // A pending activation keeps its view data as a map model, and assertInstanceOf unwraps
        // that model to compare the map.
        ActivationResult result = ActivationResult.activationPending("alice", Map.of("code", "1234"));

        assertTrue(result.isPending());
        assertEquals("alice", result.getUsername());
        assertEquals(Map.of("code", "1234"),
                assertInstanceOf(ResponseModel.MapResponseModel.class, result.getModel()).getViewData());
    }

    @Test
    void activationStates()
    {
        ActivationResult failed = ActivationResult.activationFailed();

        assertTrue(failed.isFailed());
        assertNull(failed.getUsername());
        // A failed activation has no username, but its model is an empty map model rather than
        // null.
        assertEquals(Map.of(), ((ResponseModel.MapResponseModel) failed.getModel()).getViewData());
        assertTrue(ActivationResult.activationDone("alice").isDone());
        assertFalse(ActivationResult.activationDone("alice").isPending());
    }

    @Test
    void backchannelResults()
    {
        // When no state is given, the result is expected to report UNKNOWN, to set none of the
        // three outcome flags, and to throw when its attributes are requested.
        var unknown = new BackchannelAuthenticationResult(null, null);
        assertEquals(BackchannelAuthenticatorState.UNKNOWN, unknown.getState());
        assertFalse(unknown.isSucceeded() || unknown.isFailed() || unknown.isExpired());
        assertThrows(IllegalStateException.class, unknown::getAuthenticationAttributesOrError);
        assertTrue(new BackchannelAuthenticationResult(null, BackchannelAuthenticatorState.EXPIRED).isExpired());

        // toString gives the code alone, or code:message when there is a message, for example
        // "expired_token:too late".
        assertEquals("success", BackchannelStartAuthenticationResult.ok().toString());
        assertEquals("access_denied", BackchannelStartAuthenticationResult.error("access_denied").toString());
        var error = BackchannelStartAuthenticationResult.error("expired_token", "too late");
        assertEquals("expired_token:too late", error.toString());
        assertTrue(error.isError());
        // A successful start has neither an error code nor an error message, so both getters
        // throw.
        assertThrows(IllegalStateException.class, () -> BackchannelStartAuthenticationResult.ok().getErrorCode());
        assertThrows(IllegalStateException.class, () -> BackchannelStartAuthenticationResult.ok().getErrorMessage());
    }

    @Test
    void requiredActionCompletionsKeepTheirSettingsWhenCopied()
    {
        // An empty anonymous descriptor is enough for these factories.
        AuthenticatorDescriptor descriptor = new AuthenticatorDescriptor() { };

        // The factories return the base type, so each result is cast before the withX copies are
        // used. Each copy is expected to keep the settings made earlier.
        var prompt = ((RequiredActionCompletion.PromptUser) RequiredActionCompletion.PromptUser.promptToPath("/x"))
                .withActionId("a1");
        assertEquals("/x", prompt.getPromptPath());
        assertEquals("a1", prompt.getActionId());

        // The registration flag from the factory is expected to survive both later copies.
        var authenticate = ((RequiredActionCompletion.AuthenticateUser) RequiredActionCompletion.AuthenticateUser
                .authenticateAndAllowRegistration(descriptor)).withForceAuthentication(true).withActionId("a2");
        assertTrue(authenticate.isRegistrationAllowed() && authenticate.isForceAuthentication());
        assertEquals("a2", authenticate.getActionId());

        // A plain register leaves ignoreRequiredAuthenticator false and the endpoint null.
        var register = (RequiredActionCompletion.RegisterUser) RequiredActionCompletion.RegisterUser.register(descriptor);
        assertFalse(register.isIgnoreRequiredAuthenticator());
        assertNull(register.getEndpoint());
    }

    @Test
    void mutualTlsCaseIsChosenByItsKeys()
    {
        // client_email together with trusted_cas is expected to select the EmailMutualTls case,
        // holding the CAs as a set.
        var email = MutualTlsAttributes.of(List.of(Attribute.of("client_email", "c@x"),
                Attribute.of("trusted_cas", List.of("ca1"))));
        assertEquals(new MutualTlsAttributes.NamedAndCa.EmailMutualTls("c@x", Set.of("ca1")), email.getMutualTls());
        assertInstanceOf(MutualTlsAttributes.TrustedCaOnly.class,
                MutualTlsAttributes.ofTrustedCas(Set.of("ca1")).getMutualTls());
        // A pinned certificate allows no other key, and no key at all fits no case.
        assertThrows(IllegalArgumentException.class, () -> MutualTlsAttributes.of(List.of(
                Attribute.of("client_certificate_id", "c1"), Attribute.of("trusted_cas", List.of("ca1")))));
        assertThrows(IllegalArgumentException.class, () -> MutualTlsAttributes.of(List.of()));
        // A null iterable gives null rather than throwing.
        assertNull(MutualTlsAttributes.of((Iterable<Attribute>) null));
    }
}
