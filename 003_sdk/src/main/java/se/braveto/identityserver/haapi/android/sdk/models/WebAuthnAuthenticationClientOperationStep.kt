/*
 * Represents a server step that asks the client to run a WebAuthn authentication, and converts the
 * authenticator's raw output into the form value that the step's continue action submits. The
 * public properties read through to the wrapped WebAuthnAuthentication action model.
 * buildParameters base64url-encodes each byte array, nests the assertion fields under "response"
 * in a credential object, and keys that object by the continue form's "credential" field.
 * Serialization adds the action model to the shared representation JSON.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.encodeBase64Url
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.util.ExperimentalWebAuthnApi

@Parcelize
data class WebAuthnAuthenticationClientOperationStep(
    override val actionModel: ClientOperationActionModel.WebAuthnAuthentication,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>,
    override val properties: Properties?,
) : HaapiRepresentation, ClientOperationStep {

    /**
     * Contains the WebAuthn public key returned from the server.
     */
    @ExperimentalWebAuthnApi
    val publicKey
        get() = actionModel.publicKey

    /**
     * The follow-up fallback actions, should they be needed
     */
    val fallbackActions: List<Action>
        get() = actionModel.fallbackActions

    /**
     * Helper value to get the form action model of the first continue form action.
     */
    val continueFormActionModel: FormActionModel
        get() = actionModel.continueActions
            .filterIsInstance<Action.Form>()
            .first()
            .model

    /**
     * Create a PublicKeyCredential object from the parameters received with
     * the WebAuthn API
     */
    @ExperimentalWebAuthnApi
    fun buildParameters(
        authenticatorData: ByteArray,
        clientDataJSON: ByteArray,
        signature: ByteArray,
        userHandle: ByteArray?,
        rawId: ByteArray,
        type: String
    ): Map<String, Any> {

        // The inner assertion object is built first, then passed through let to become the
        // "response" member of the outer credential object.
        val credentialFieldValue = JSONObject()
            .also { response ->
                response.put(AUTHENTICATOR_DATA,
                    authenticatorData.encodeBase64Url())
                response.put(CLIENT_DATA_JSON,
                    clientDataJSON.encodeBase64Url())
                response.put(SIGNATURE,
                    signature.encodeBase64Url())
                // A null userHandle makes let yield null, and org.json's put with a null value
                // removes the key, so the credential then has no userHandle field at all.
                response.put(USER_HANDLE,
                    userHandle?.let {
                        it.encodeBase64Url()
                    })

            }.let {
                // id and rawId both carry the base64url-encoded raw id
                val base64UrlEncodedRawId = rawId.encodeBase64Url()
                JSONObject().also { result ->
                    result.put(TYPE, type)
                    result.put(ID, base64UrlEncodedRawId)
                    result.put(RAW_ID, base64UrlEncodedRawId)
                    result.put(RESPONSE, it)
                    // An empty object is sent because no client extension results are collected
                    // here.
                    result.put(CLIENT_EXTENSION_RESULTS, JSONObject())
                }
            }

        // The lookup throws NoSuchElementException if the first Form continue action has no field
        // named "credential". continueFormActionModel throws the same way if there is no Form
        // action. Because the match requires that exact name, the returned key is always
        // "credential".
        val formFieldContextName = this.continueFormActionModel.fields.first{
            it.name == "credential"
        }.name

        return mapOf(
            formFieldContextName to credentialFieldValue
        )
    }

    /**
     * Starts from the common representation JSON and adds the serialized action model under
     * "actionModel".
     */
    override fun toJsonObject(): JSONObject =
        super<HaapiRepresentation>.toJsonObject()
            .put(
                "actionModel",
                actionModel.toJsonObject()
            )

    /**
     * Replaces the data class default so that the string form is the JSON representation.
     */
    override fun toString(): String = toJsonString()

    override fun toJsonString(): String = super<HaapiRepresentation>.toJsonString()

    /**
     * Member names of the credential JSON built by buildParameters.
     */
    companion object {
        const val AUTHENTICATOR_DATA = "authenticatorData"
        const val CLIENT_DATA_JSON = "clientDataJSON"
        const val SIGNATURE = "signature"
        const val USER_HANDLE = "userHandle"

        const val TYPE = "type"
        const val ID = "id"
        const val RAW_ID = "rawId"
        const val RESPONSE = "response"

        const val CLIENT_EXTENSION_RESULTS = "clientExtensionResults"
    }
}
