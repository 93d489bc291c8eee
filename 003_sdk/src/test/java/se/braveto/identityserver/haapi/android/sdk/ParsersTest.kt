/*
 * Builds JSON objects from compact text in which single quotes become double ones, runs them
 * through HaapiManager.haapiResponseOf or directly through RepresentationParser and TokensParser,
 * and checks which step, problem or token type comes back and what it holds. The text helpers
 * nest. form builds a form action with the given fields, and step wraps actions into a typed
 * representation. operation builds a client-operation action whose continue action is itself a
 * form with one context field. The last test covers the extension functions for form parameters,
 * href resolution, content types and token parsing.
 */
package se.braveto.identityserver.haapi.android.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.braveto.identityserver.haapi.android.sdk.internal.HttpSuccess
import se.braveto.identityserver.haapi.android.sdk.internal.ModelException
import se.braveto.identityserver.haapi.android.sdk.internal.RepresentationParser
import se.braveto.identityserver.haapi.android.sdk.internal.TokensParser
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.AuthorizationProblem
import se.braveto.identityserver.haapi.android.sdk.models.BankIdClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.models.EncapClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericRepresentationStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.InvalidInputProblem
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.Problem
import se.braveto.identityserver.haapi.android.sdk.models.ProblemType
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.UserConsentStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnAuthenticationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import se.braveto.identityserver.haapi.android.sdk.models.oauth.ErrorTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse

/** The parsers over each step and problem type, from JSON text (single quotes stand for double ones). */
@RunWith(RobolectricTestRunner::class)
class ParsersTest {

    /**
     * Every single quote is replaced, so no text value in these tests can hold an apostrophe.
     */
    private fun json(text: String) = JSONObject(text.replace('\'', '"'))

    /**
     * Goes through HaapiManager's entry point, unlike the direct RepresentationParser call in the
     * first test.
     */
    private fun parse(text: String): HaapiResponse = HaapiManager.haapiResponseOf(json(text))

    /**
     * fields is the inside of the fields array, and extra is spliced in after kind, so it must
     * start with a comma. For example, form("login") is a POST form to /f with no fields.
     */
    private fun form(kind: String, fields: String = "", extra: String = "") =
        "{'template':'form','kind':'$kind'$extra,'model':{'href':'/f','method':'POST','fields':[$fields]}}"

    /**
     * actions is the inside of the actions array; extra goes after the array and must start with a
     * comma.
     */
    private fun step(type: String, actions: String, extra: String = "") =
        "{'type':'$type','actions':[$actions]$extra}"

    /**
     * arguments must be a JSON object text. The continue action has kind continue and one context
     * field named credential.
     */
    private fun operation(name: String, arguments: String) =
        "{'template':'client-operation','kind':'login','model':{'name':'$name','arguments':$arguments," +
            "'continueActions':[${form("continue", "{'name':'credential','type':'context'}")}]}}"

    @Test
    fun `interactive steps`() {
        val option = form("select-authenticator", extra = ",'title':'Password','properties':{'authenticatorType':'html-form'}")
        val selector = "{'template':'selector','kind':'authenticator-selector','title':{'key':'k','literal':'Choose'}," +
            "'model':{'options':[$option]}}"
        // The title is an object with a key and a literal; the step exposes both.
        val selectorStep = parse(step("authentication-step", selector)) as AuthenticatorSelectorStep
        assertEquals("Choose", selectorStep.title.literal)
        // The authenticator type comes from the option's properties.authenticatorType.
        assertEquals("html-form", selectorStep.authenticators.single().type)
        // An option with no authenticator type leaves the selector to the generic step.
        val untyped = selector.replace(",'properties':{'authenticatorType':'html-form'}", "")
        assertTrue(parse(step("authentication-step", untyped)) is GenericRepresentationStep)

        // One field of each type. The field with kind email still parses as a Text field.
        val fields = "{'name':'h','type':'hidden','value':'1'},{'name':'e','type':'text','kind':'email'}," +
            "{'name':'u','type':'username'},{'name':'p','type':'password'},{'name':'c','type':'context'}," +
            "{'name':'s','type':'select','options':[{'label':'A','value':'a'},{'label':'B','value':'b','selected':true}]}," +
            "{'name':'x','type':'checkbox','checked':true,'value':'on'}"
        // A registration-step with one login form, plus messages and links, parses as an
        // InteractiveFormStep.
        val formStep = parse(step("registration-step", form("login", fields),
            ",'messages':[{'text':'Hi','classList':['info']}],'links':[{'href':'/l','rel':'help'}]")) as InteractiveFormStep
        val parsed = formStep.actions.single().model.fields
        // Parsed fields keep the JSON order, compared here by class simple name.
        assertEquals(listOf("Hidden", "Text", "Username", "Password", "Context", "Select", "Checkbox"),
            parsed.map { it::class.simpleName })
        // The select field's value is the option marked selected, b, not the first option.
        assertEquals("b", parsed[5].value)
        assertEquals(listOf("info"), formStep.messages.single().classList)
        assertEquals("help", formStep.links.single().rel)
        // The form model gives no type, so the form-urlencoded default applies.
        assertEquals("application/x-www-form-urlencoded", formStep.actions.single().model.type)

        assertTrue(parse(step("user-consent-step", form("continue"))) is UserConsentStep)
        // A form and a selector in the same step do not make an interactive or selector step.
        assertTrue(parse(step("authentication-step", "${form("login")},$selector")) is GenericRepresentationStep)
        // An unknown field type such as slider makes RepresentationParser throw ModelException.
        assertThrows(ModelException::class.java) {
            RepresentationParser.parse(json(step("authentication-step", form("login", "{'name':'n','type':'slider'}"))))
        }
    }

    @Test
    fun `client operation steps`() {
        val browser = parse(step("authentication-step", operation("external-browser-flow", "{'href':'https://b/x'}")))
        assertEquals("https://b/x?redirect_uri=app%3A%2F%2Fr",
            (browser as ExternalBrowserClientOperationStep).uriToLaunch("app://r").toString())
        // The link with rel activation is exposed as activationLink.
        val bankId = parse(step("authentication-step",
            operation("bankid", "{'href':'bankid:///?t=1','autoStartToken':'1','redirect':'app://r'}"),
            ",'links':[{'href':'data:image/png;base64,AA','rel':'activation'}]")) as BankIdClientOperationStep
        assertEquals("activation", bankId.activationLink!!.rel)
        assertTrue(parse(step("authentication-step", operation("encap-auto-activation",
            "{'href':'encap://a','activationCode':'c'}"))) is EncapClientOperationStep)
        // An unknown operation name still gives a client-operation step, the generic one, not a
        // generic representation.
        assertTrue(parse(step("authentication-step", operation("other", "{}"))) is GenericClientOperationStep)

        // %s is filled by format with the allowCredentials array, so one template serves both
        // cases below.
        val request = "{'credentialRequestOptions':{'publicKey':{'challenge':'AQID','rpId':'rp','userVerification':'required'," +
            "'allowCredentials':%s}},'platformCredentials':[{'type':'public-key','id':'_-8'}]}"
        // An empty allowCredentials list marks the request as discoverable.
        val discoverable = parse(step("authentication-step", operation("webauthn-authentication", request.format("[]"))))
        val publicKey = (discoverable as WebAuthnAuthenticationClientOperationStep).actionModel.publicKey
        assertTrue(publicKey.isDiscoverableCredential)
        // Bytes are mapped to Int so the lists compare by value; the challenge text is expected to
        // decode to 1, 2, 3.
        assertEquals(listOf(1, 2, 3), publicKey.challenge.map { it.toInt() })
        // The platform credential id decodes to signed bytes, here -1 and -17.
        assertEquals(listOf(-1, -17), publicKey.platformCredentials.single().idByteArray.map { it.toInt() })
        // One allowed credential makes the request non-discoverable.
        val named = parse(step("authentication-step", operation("webauthn-authentication",
            request.format("[{'type':'public-key','id':'AA'}]")))) as WebAuthnAuthenticationClientOperationStep
        assertFalse(named.actionModel.publicKey.isDiscoverableCredential)
        // The built parameters hold a credential JSON object whose rawId is text.
        val credential = named.buildParameters(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3), null, byteArrayOf(-1), "public-key")
        assertEquals("_w", (credential["credential"] as JSONObject).getString("rawId"))
    }

    @Test
    fun `redirection, polling, continue-same and authorization response steps`() {
        val hidden = "{'name':'state','type':'hidden','value':'s'}"
        // A redirect form with only hidden fields can be followed without the user, so it parses
        // as a RedirectionStep.
        assertTrue(parse(step("redirection-step", form("redirect", hidden))) is RedirectionStep)
        // A redirection that needs the user's input is not followed by itself.
        assertTrue(parse(step("redirection-step", form("redirect", "{'name':'n','type':'text'}"))) is GenericRepresentationStep)

        // Wraps the actions in a polling-step whose properties.status is the given status.
        fun polling(status: String, actions: String) = parse(step("polling-step", actions, ",'properties':{'status':'$status'}"))
        // With status pending, cancel and poll are each found by kind even though cancel comes
        // first.
        val pending = polling("pending", "${form("cancel")},${form("poll")}") as PollingStep
        assertEquals("poll", pending.mainAction.kind.discriminator)
        assertEquals("cancel", pending.cancelAction!!.kind.discriminator)
        // Pending without a poll action does not make a PollingStep.
        assertTrue(polling("pending", form("cancel")) is GenericRepresentationStep)
        // Once the status is done, a redirect action becomes the main action.
        assertEquals("redirect", (polling("done", "${form("cancel")},${form("redirect")}") as PollingStep).mainAction.kind.discriminator)
        // With status done, a continue action is taken as the main action over a form-kind action.
        assertEquals("continue", (polling("done", "${form("form")},${form("continue")}") as PollingStep).mainAction.kind.discriminator)
        // With status failed, cancelAction is null even though a cancel form is present.
        assertNull((polling("failed", form("cancel")) as PollingStep).cancelAction)

        // A continue-same-step needs no actions; its message text is read into a literal.
        val same = parse("{'type':'continue-same-step','messages':[{'text':'Sent','classList':[]}]}") as ContinueSameStep
        assertEquals("Sent", same.messages.single().text.literal)
        val response = parse("{'type':'oauth-authorization-response','properties':{'code':'c','state':'s'}}")
        assertEquals("c", (response as OAuthAuthorizationResponseStep).properties.code)
    }

    @Test
    fun `problems of each type`() {
        // Builds the problem type URI from a fixed prefix plus the given suffix, with a title and
        // one error message.
        fun problem(type: String, extra: String = "") =
            parse("{'type':'https://braveto.se/problems/$type','title':'T','messages':[{'text':'M','classList':['error']}]$extra}")
        assertEquals(ProblemType.IncorrectCredentialsProblem, (problem("incorrect-credentials") as Problem).type)
        assertEquals(ProblemType.TooManyAttemptsProblem, (problem("too-many-attempts") as Problem).type)
        // An unknown suffix is kept whole in ProblemType.Other.
        assertEquals(ProblemType.Other("https://braveto.se/problems/new"), (problem("new") as Problem).type)
        val invalid = problem("invalid-input", ",'invalidFields':[{'name':'p','detail':'Enter a value'}]") as InvalidInputProblem
        assertEquals("Enter a value", invalid.invalidFields.single().detail.literal)
        // An invalid field with no reason gives null, not an empty string.
        assertNull(invalid.invalidFields.single().reason)
        assertEquals("access_denied",
            (problem("error-authorization-response", ",'error':'access_denied'") as AuthorizationProblem).error)
        // Without the error member this problem cannot be built, and the ModelException propagates
        // out of haapiResponseOf.
        assertThrows(ModelException::class.java) { problem("error-authorization-response") }
    }

    @Test
    fun `form parameters, hrefs, content types and token responses`() {
        val fields = listOf(FormField.Hidden("h", "1"), FormField.Text(null, "t", "preset", null, null),
            FormField.Checkbox(false, false, "off", "on", null), FormField.Checkbox(true, false, "on", "yes", null))
        // A given value wins, a missing or null one falls back to the field, unchecked boxes drop, unknown names follow.
        assertEquals(mapOf("h" to "2", "t" to "preset", "on" to "yes", "unknown" to "x"),
            fields.curateWithParameters(mapOf("h" to "2", "t" to null, "unknown" to "x")))

        val base = java.net.URI("http://127.0.0.1:8443")
        // A relative href is resolved against the base; an absolute one is kept as it is.
        assertEquals("http://127.0.0.1:8443/authn", "/authn".toHaapiStringURL(base))
        assertEquals("http://other/authn", "http://other/authn".toHaapiStringURL(base))

        // The body is passed as given, not through json, so its quotes stay single.
        fun success(contentType: String) = Result.success<Any?>(HttpSuccess(200, emptyMap(), contentType, "{'type':'continue-same-step'}"))
        // The charset parameter does not stop the vendor JSON type from being accepted.
        assertTrue(success("application/vnd.auth+json; charset=utf-8").toHaapiResponse() is ContinueSameStep)
        // Any other content type, such as text/html, throws instead of being parsed.
        assertThrows(HaapiManagerUnsupportedContentTypeException::class.java) { success("text/html").toHaapiResponse() }

        // expires_in given as the string "3600" is still read as a 3600-second duration.
        assertEquals(3600L, (TokensParser.parse(json("{'access_token':'a','expires_in':'3600'}")) as SuccessfulTokenResponse).expiresIn.seconds)
        // An error member makes TokensParser return an ErrorTokenResponse.
        assertEquals("invalid_grant", (TokensParser.parse(json("{'error':'invalid_grant'}")) as ErrorTokenResponse).error)
    }
}
