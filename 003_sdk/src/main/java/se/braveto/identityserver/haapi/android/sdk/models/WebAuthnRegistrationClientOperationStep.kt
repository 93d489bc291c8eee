package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.encodeBase64Url
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.Attachment
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import se.braveto.identityserver.haapi.android.sdk.util.ExperimentalWebAuthnApi
import kotlinx.parcelize.Parcelize

/**
 * Wraps a registration client operation; the public key getters return null for any authenticator
 * kind the server did not request, so callers must check which one is present.
 */
@Parcelize
data class WebAuthnRegistrationClientOperationStep(
    override val actionModel: ClientOperationActionModel.WebAuthnRegistration,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>,
    override val properties: Properties?
) : HaapiRepresentation, ClientOperationStep {

    /**
     * Provides access to the [ClientOperationActionModel.WebAuthnRegistration.PublicKey] representation
     * when [ClientOperationActionModel.WebAuthnRegistration.requestPublicKey] was requested
     */
    @ExperimentalWebAuthnApi
    val requestPublicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey?
        get() = actionModel.requestPublicKey

    /**
     * Provides access to the [ClientOperationActionModel.WebAuthnRegistration.PublicKey] representation
     * when [ClientOperationActionModel.WebAuthnRegistration.platformPublicKey] was requested
     */
    @ExperimentalWebAuthnApi
    val platformPublicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey?
        get() = actionModel.platformPublicKey

    /**
     * Provides access to the [ClientOperationActionModel.WebAuthnRegistration.PublicKey] representation
     * when [ClientOperationActionModel.WebAuthnRegistration.crossPlatformPublicKey] was requested
     */
    @ExperimentalWebAuthnApi
    val crossPlatformPublicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey?
        get() = actionModel.crossPlatformPublicKey

    /**
     * Provides access to the fallback [Action]s and their model.
     *
     *
     * If the user wishes to authenticate using a different method, use one of the [Action] to get a different prompt.
     */
    val fallbackActions: List<Action>
        get() = actionModel.fallbackActions

    /**
     * Provides access to the [FormActionModel] representation to continue the Authentication.
     */
    val continueFormActionModel: FormActionModel
        get() = actionModel.continueActions
            .filterIsInstance<Action.Form>()
            .first()
            .model

    /**
     * Formats the parameters for the [ClientOperationStep.submit] function. This method is used to meet FIDO2
     * standards.
     *
     * @param attachment The type of authenticator for the client request.
     * @param clientDataJSON The client raw data JSON in the bytes array.
     * @param attestationObject The attestation object in the bytes array.
     * @param type The type of WebAuthn request JSON field in the string.
     * @param rawId The raw ID of the WebAuthn request in the bytes array.
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "This method is obsolete and no longer works.",
        replaceWith = ReplaceWith("buildParameters(publicKey:...)"),
    )
    @ExperimentalWebAuthnApi
    fun buildParameters(
        attachment: Attachment,
        clientDataJSON: ByteArray,
        attestationObject: ByteArray,
        type: String,
        rawId: ByteArray
    ): Map<String, Any> {
        // Binary WebAuthn outputs are base64url-encoded so they can travel as JSON strings; the
        // byte arrays themselves are not placed in the JSON.
        val responseJSON = JSONObject().apply {
            put(CLIENT_DATA_JSON, clientDataJSON.encodeBase64Url())
            put(ATTESTATION_OBJECT, attestationObject.encodeBase64Url())
        }
        val id = rawId.encodeBase64Url()
        val authenticatorRequestJSON = JSONObject().apply {
            put(TYPE, type)
            put(ID, id)
            put(RAW_ID, id)
            put(RESPONSE, responseJSON)
            // An empty object is always sent for clientExtensionResults, so no extension outputs
            // are ever reported from this method.
            put(CLIENT_EXTENSION_RESULTS, JSONObject())
        }
        // The result is keyed by the attachment enum name rather than by a form field name, which
        // is why this overload is deprecated in favour of the one taking a public key.
        return mapOf(attachment.name to authenticatorRequestJSON)
    }

    /**
     * Formats the parameters for the [ClientOperationStep.submit] function. This method is used to meet FIDO2
     * standards.
     *
     * @param publicKey The public key to use with this request.
     * @param clientDataJSON The client raw data JSON in the bytes array.
     * @param attestationObject The attestation object in the bytes array.
     * @param type The type of WebAuthn request JSON field in the string.
     * @param rawId The raw ID of the WebAuthn request in the bytes array.
     */
    @ExperimentalWebAuthnApi
    fun buildParameters(
        publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey,
        clientDataJSON: ByteArray,
        attestationObject: ByteArray,
        type: String,
        rawId: ByteArray
    ): Map<String, Any> {
        val responseJSON = JSONObject().apply {
            put(CLIENT_DATA_JSON, clientDataJSON.encodeBase64Url())
            put(ATTESTATION_OBJECT, attestationObject.encodeBase64Url())
        }
        val id = rawId.encodeBase64Url()
        val authenticatorRequestJSON = JSONObject().apply {
            put(TYPE, type)
            put(ID, id)
            // id and rawId carry the same base64url string, since the credential id is sent in its
            // encoded form for both fields.
            put(RAW_ID, id)
            put(RESPONSE, responseJSON)
            // The attachment is sent inside the payload here, so the server learns which
            // authenticator kind answered even though the map key is now the context field name.
            put(AUTHENTICATOR_ATTACHMENT, publicKey.attachment.name)
            put(CLIENT_EXTENSION_RESULTS, JSONObject())
        }
        // The parameters are keyed by the context field that matches the public key
        val contextField = continueFormActionModel.fields.first {
            // The first Context field whose name matches the public key's context field name is
            // used; if none matches, first throws NoSuchElementException, so the key must come
            // from this step's action model.
            it is FormField.Context && it.name == publicKey.contextFieldName
        }
        return mapOf(contextField.name to authenticatorRequestJSON)
    }


    /**
     * The action model is serialised explicitly because the base representation's JSON does not
     * include this step's specific model.
     */
    override fun toJsonObject(): JSONObject =
        super<HaapiRepresentation>.toJsonObject().put("actionModel", actionModel.toJsonObject())

    /**
     * toString delegates to the JSON form so logs show the full representation, including the
     * action model.
     */
    override fun toString(): String =
        toJsonString()

    override fun toJsonString(): String =
        super<HaapiRepresentation>.toJsonString()

    /**
     * These keys match the field names of a WebAuthn PublicKeyCredential serialised as JSON, and
     * they must not be renamed.
     */
    companion object {
        // Constants for WebAuthn JSON fields for requests
        const val CLIENT_DATA_JSON = "clientDataJSON"
        const val ATTESTATION_OBJECT = "attestationObject"
        const val TYPE = "type"
        const val ID = "id"
        const val RAW_ID = "rawId"
        const val RESPONSE = "response"
        const val AUTHENTICATOR_ATTACHMENT = "authenticatorAttachment"
        const val CLIENT_EXTENSION_RESULTS = "clientExtensionResults"
    }
}
