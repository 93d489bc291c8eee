/*
 * Performs passkey registration and sign-in through the Android Credential Manager. setFragment
 * must run first: it stores the host activity as context and a Wrapper that forwards to
 * CredentialManager. Neither is parcelled, so a restored instance needs setFragment again. Each
 * operation builds WebAuthn options JSON with a private buildCredentialRequest overload and sends
 * it through the Wrapper. It then decodes the base64url fields of the returned JSON into operation
 * parameters. Any exception thrown inside its try block becomes a failed Result carrying a
 * CredentialException, whose type the toCredentialException extensions choose from the platform
 * exception class.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcelable
import androidx.annotation.VisibleForTesting
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialCustomException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import androidx.fragment.app.Fragment
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel.WebAuthnAuthentication
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel.WebAuthnRegistration
import se.braveto.identityserver.haapi.android.sdk.util.base64UrlDecode
import se.braveto.identityserver.haapi.android.sdk.util.base64UrlEncode
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.ILLEGAL_STATE
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.NOT_SUPPORTED
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.NO_CREDENTIAL
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.UNKNOWN
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.USER_CANCELED_OR_INTERRUPTED
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters

/**
 * The credential factory using the Credential Manager API.
 */
@Parcelize
internal class CredentialManagerCredentialFactory : CredentialFactory, Parcelable {

    /**
     * Fixed label for this backend; like the two fields below, it is not written to the parcel.
     */
    @IgnoredOnParcel
    override val name = "CredentialManager"

    /**
     * Set only by setFragment. Reading it earlier throws UninitializedPropertyAccessException,
     * which inside the operations' try blocks falls to the else branch and becomes a failed Result
     * of type UNKNOWN.
     */
    @IgnoredOnParcel
    lateinit var context: Context
    /**
     * Indirection over the platform calls. The production instance comes from
     * setFragment(fragment); tests pass their own through the internal overload.
     */
    @IgnoredOnParcel
    lateinit var credentialManager: Wrapper

    override fun setFragment(fragment: Fragment) {
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity, and here that happens outside any try block.
        val contextToUse = fragment.requireActivity()
        // Each call builds a fresh CredentialManager from the activity and forwards the request
        // with the context it is given. The operations take that context from the field set here,
        // which holds the same activity.
        setFragment(context = contextToUse, wrapper = object : Wrapper {
            override suspend fun createCredential(
                context: Context,
                request: CreateCredentialRequest
            ): CreateCredentialResponse = CredentialManager.create(contextToUse).createCredential(context, request)

            override suspend fun getCredential(
                context: Context,
                request: GetCredentialRequest
            ): GetCredentialResponse = CredentialManager.create(contextToUse).getCredential(context, request)
        })
    }

    /**
     * Test seam: stores the context and wrapper directly, so no Fragment or real CredentialManager
     * is needed.
     */
    @VisibleForTesting
    internal fun setFragment(context: Context, wrapper: Wrapper) {
        this.context = context
        this.credentialManager = wrapper
    }

    @SuppressLint("PublicKeyCredential")
    override suspend fun createCredential(
        publicKey: WebAuthnRegistration.PublicKey
    ): Result<WebAuthnRegistrationOperationParameters> {
        HaapiLogger.info(javaClass, HAAPI_UI_CREDENTIAL, "Using credential manager API")

        // Built before the try block. A JSONException here, such as one for a missing
        // authenticatorAttachment, is thrown to the caller instead of becoming a failed Result.
        val json: JSONObject = buildCredentialRequest(publicKey)
        HaapiLogger.info(javaClass, HAAPI_UI_CREDENTIAL, "The request Json was created.")
        HaapiLogger.debug(javaClass, HAAPI_UI_CREDENTIAL, "The request Json was created: $json")

        try {
            // Credential Manager takes the creation options as a JSON string, not as an object.
            val createPublicKeyCredentialRequest = CreatePublicKeyCredentialRequest(requestJson = json.toString())
            HaapiLogger.info(javaClass, HAAPI_UI_CREDENTIAL, "Creating the credential...")
            val result = credentialManager.createCredential(
                context = context,
                request = createPublicKeyCredentialRequest
            )
            HaapiLogger.debug(javaClass, HAAPI_UI_CREDENTIAL, "Create credential result: $result")

            // A successful platform call that returns another response type is turned into
            // IllegalStateException. The catch maps that to ILLEGAL_STATE, so canRetry is false.
            val createPublicKeyCredentialResponse = result as? CreatePublicKeyCredentialResponse
                ?: throw IllegalStateException("Create PublicKeyCredential failed: Received unrecognized response type ${result.type}. ")

            // registrationResponseJson holds the WebAuthn registration result as JSON; its binary
            // fields arrive base64url-encoded and are decoded to bytes below.
            val responseJSONObject = JSONObject(createPublicKeyCredentialResponse.registrationResponseJson)

            // getJSONObject and getString throw JSONException for a missing key. The catch maps
            // that to UNEXPECTED_STATE, which is one of the retryable types.
            val responseObject = responseJSONObject.getJSONObject("response")
            val attestationObject = base64UrlDecode(responseObject.getString("attestationObject"))
            val clientDataJSON = base64UrlDecode(responseObject.getString("clientDataJSON"))
            // The credential id bytes come from the top-level id of the registration response.
            val id = base64UrlDecode(responseJSONObject.getString("id"))

            // Keeps the original publicKey options alongside the three decoded byte fields.
            val operationParameters = WebAuthnRegistrationOperationParameters(
                publicKey,
                attestationObject,
                clientDataJSON,
                id
            )

            HaapiLogger.info(javaClass, HAAPI_UI_CREDENTIAL, "... the creation is successful.")
            HaapiLogger.debug(javaClass, HAAPI_UI_CREDENTIAL, "... the creation is successful; the result: $operationParameters")
            return Result.success(operationParameters)
        } catch (exception: Exception) {
            HaapiLogger.error(javaClass, HAAPI_UI_CREDENTIAL, "... failed due to: $exception")

            // Classifies the failure: platform exceptions go through the toCredentialException
            // extensions, and JSON and null-pointer errors become UNEXPECTED_STATE. Argument and
            // state errors become ILLEGAL_STATE, and anything else becomes UNKNOWN. Example: a
            // response without the "response" object throws JSONException, giving UNEXPECTED_STATE
            // with canRetry true.
            @Suppress("IfThenToElvis")
            val credentialException = when (exception) {
                is CreateCredentialException -> exception.toCredentialException()
                is GetCredentialException -> exception.toCredentialException()
                is JSONException -> CredentialException(CredentialException.Type.UNEXPECTED_STATE, exception.message, cause = exception)
                is IllegalArgumentException -> CredentialException(CredentialException.Type.ILLEGAL_STATE, exception.message, cause = exception)
                is IllegalStateException -> CredentialException(CredentialException.Type.ILLEGAL_STATE, exception.message, cause = exception)
                is NullPointerException -> CredentialException(CredentialException.Type.UNEXPECTED_STATE, exception.message, cause = exception)
                else -> CredentialException(CredentialException.Type.UNKNOWN, exception.message, cause = exception)
            }
            // Once inside the try block, failures are returned in the Result rather than thrown.
            return Result.failure(credentialException)
        }
    }

    override suspend fun requestCredential(
        publicKey: WebAuthnAuthentication.PublicKey
    ): Result<WebAuthnAuthenticationOperationParameters> {
        HaapiLogger.info(javaClass, HAAPI_UI_CREDENTIAL, "Using credential manager API")

        // Built outside the try block, like the registration request, so its errors reach the
        // caller unconverted.
        val json: JSONObject = buildCredentialRequest(publicKey)

        HaapiLogger.info(javaClass, HAAPI_UI_CREDENTIAL, "The credential request was created.")
        HaapiLogger.debug(javaClass, HAAPI_UI_CREDENTIAL, "The credential request was created: $json")
        val passkeyOption = GetPublicKeyCredentialOption(requestJson = json.toString())
        // Offering a password option as well lets the system return a saved password. That
        // credential is not a PublicKeyCredential, so the cast below fails and the call ends as
        // ILLEGAL_STATE.
        val expectedCredentials = listOf(GetPasswordOption(), passkeyOption)
        try {
            val getCredentialRequest = GetCredentialRequest(
                credentialOptions = expectedCredentials
            )
            HaapiLogger.info(javaClass, HAAPI_UI_CREDENTIAL, "Getting the credential...")
            val result = credentialManager.getCredential(
                context = context,
                request = getCredentialRequest
            )
            HaapiLogger.debug(javaClass, HAAPI_UI_CREDENTIAL, "Request credential result: $result")

            // Only passkey results are usable. A password or any other credential type throws
            // IllegalStateException, which maps to ILLEGAL_STATE with canRetry false.
            val credential = result.credential as? PublicKeyCredential
                ?: throw IllegalStateException("Received unrecognized credential ${result.credential}.")

            // authenticationResponseJson is the WebAuthn assertion as JSON. The binary fields
            // under "response" and the top-level rawId are base64url strings.
            val responseJSONObject = JSONObject(credential.authenticationResponseJson)

            val responseObject = responseJSONObject.getJSONObject("response")
            val authenticatorData = base64UrlDecode(responseObject.getString("authenticatorData"))
            val clientData = base64UrlDecode(responseObject.getString("clientDataJSON"))

            val rawId = base64UrlDecode(responseJSONObject.getString("rawId"))
            // resultID holds the decoded signature bytes.
            val resultID = base64UrlDecode(responseObject.getString("signature"))
            // The user handle is optional. opt gives null when the key is absent, and a JSON null
            // is not a String, so in both cases the user handle stays null and is not decoded.
            val userHandle = responseObject.opt("userHandle") as? String

            val operationParams = WebAuthnAuthenticationOperationParameters(
                authenticatorData = authenticatorData,
                clientDataJSON = clientData,
                credentialId = rawId,
                signature = resultID,
                userHandle = userHandle?.let { base64UrlDecode(it) }
            )
            HaapiLogger.info(javaClass, HAAPI_UI_CREDENTIAL, "... the credential request is successful.")
            HaapiLogger.debug(javaClass, HAAPI_UI_CREDENTIAL, "... the credential request is successful; the response: $responseObject")
            return Result.success(operationParams)
        } catch (exception: Exception) {
            HaapiLogger.error(javaClass, HAAPI_UI_CREDENTIAL, "... failed due to: $exception")

            // Same classification as in createCredential. Here a missing key in the assertion, for
            // example no signature, yields UNEXPECTED_STATE.
            @Suppress("IfThenToElvis")
            val credentialException = when (exception) {
                is CreateCredentialException -> exception.toCredentialException()
                is GetCredentialException -> exception.toCredentialException()
                is JSONException -> CredentialException(CredentialException.Type.UNEXPECTED_STATE, exception.message, cause = exception)
                is IllegalArgumentException -> CredentialException(CredentialException.Type.ILLEGAL_STATE, exception.message, cause = exception)
                is IllegalStateException -> CredentialException(CredentialException.Type.ILLEGAL_STATE, exception.message, cause = exception)
                is NullPointerException -> CredentialException(CredentialException.Type.UNEXPECTED_STATE, exception.message, cause = exception)
                else -> CredentialException(CredentialException.Type.UNKNOWN, exception.message, cause = exception)
            }
            return Result.failure(credentialException)
        }
    }

    /**
     * Runs block and turns any Exception it throws into a failed Result, using the same
     * classification table as the two operations. Being inline, block may call suspend functions
     * when this is used from a suspend function.
     */
    private inline fun <T> credentialOperationExceptionHandling(block: () -> Result<T>): Result<T> {
        return try {
            block()
        } catch (exception: Exception) {
            HaapiLogger.error(javaClass, HAAPI_UI_CREDENTIAL, "... failed due to: $exception")

            @Suppress("IfThenToElvis")
            val credentialException = when (exception) {
                is CreateCredentialException -> exception.toCredentialException()
                is GetCredentialException -> exception.toCredentialException()
                is JSONException -> CredentialException(CredentialException.Type.UNEXPECTED_STATE, exception.message, cause = exception)
                is IllegalArgumentException -> CredentialException(CredentialException.Type.ILLEGAL_STATE, exception.message, cause = exception)
                is IllegalStateException -> CredentialException(CredentialException.Type.ILLEGAL_STATE, exception.message, cause = exception)
                is NullPointerException -> CredentialException(CredentialException.Type.UNEXPECTED_STATE, exception.message, cause = exception)
                else -> CredentialException(CredentialException.Type.UNKNOWN, exception.message, cause = exception)
            }
            Result.failure(credentialException)
        }
    }

    /**
     * Narrow interface over the two CredentialManager suspend calls, so the factory can be driven
     * without the system service.
     */
    internal interface Wrapper {
        suspend fun createCredential(
            context: Context,
            request: CreateCredentialRequest
        ): CreateCredentialResponse

        suspend fun getCredential(
            context: Context,
            request: GetCredentialRequest
        ): GetCredentialResponse
    }
}

/**
 * Builds the WebAuthn creation options JSON. Challenge and user id become base64url strings,
 * relying-party and user data become nested objects, and authenticatorSelection is rebuilt from
 * part of its own JSON form.
 */
private fun buildCredentialRequest(
    publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey
): JSONObject {
    // Serialized first so the rebuilt object can copy values from it; the model properties only
    // decide which optional keys are copied.
    val asObject =
        publicKey.authenticatorSelection.toJsonObject()

    val authenticatorSelection = JSONObject().apply {
        // getString throws JSONException if authenticatorAttachment or userVerification is absent
        // from the serialized selection.
        put("authenticatorAttachment", asObject.getString("authenticatorAttachment"))
        put("userVerification", asObject.getString("userVerification"))
        // The optional keys are copied only when the model field is non-null; otherwise they are
        // left out of the request entirely.
        if (publicKey.authenticatorSelection.requireResidentKey != null) {
            put("requireResidentKey", asObject.getBoolean("requireResidentKey"))
        }
        if (publicKey.authenticatorSelection.residentKey != null) {
            put("residentKey", asObject.getString("residentKey"))
        }
    }


    return JSONObject().apply {
        // The challenge is raw bytes in the model, while WebAuthn JSON expects it
        // base64url-encoded.
        put("challenge", base64UrlEncode(publicKey.challenge))
        put("rp", JSONObject().apply {
            put("id", publicKey.relyingPartyId)
            put("name", publicKey.relyingPartyName)
        })
        put(
            "user", JSONObject().apply {
                put("id", base64UrlEncode(publicKey.userId))
                put("name", publicKey.userName)
                put("displayName", publicKey.userDisplayName)
            }
        )
        put("pubKeyCredParams", publicKey.credentialParameters.toJsonArray())
        put("attestation", publicKey.attestation)
        put("excludeCredentials", publicKey.excludedCredentials.toJsonArray())
        put("authenticatorSelection", authenticatorSelection)
    }
}

/**
 * Builds the WebAuthn request options JSON from the challenge, relying-party id, allowed
 * credentials and user verification setting.
 */
private fun buildCredentialRequest(
    publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey
): JSONObject {
    // Each allowed credential becomes an object holding its type and base64url id. An empty list
    // gives an empty array, which in WebAuthn lets any discoverable credential for the relying
    // party be chosen.
    val allowCredentials = JSONArray()
    publicKey.allowCredentials.forEach { credential ->
        allowCredentials.put(JSONObject().apply {
            put("type", credential.type)
            put("id", base64UrlEncode(credential.idByteArray))
        })
    }

    return JSONObject().apply {
        put("challenge", base64UrlEncode(publicKey.challenge))
        put("rpId", publicKey.relyingPartyId)
        put("allowCredentials", allowCredentials)
        put("userVerification", publicKey.userVerification)
    }

}

/**
 * Maps a Credential Manager retrieval failure to a CredentialException type, keeping the platform
 * exception as cause and reusing its message.
 */
private fun GetCredentialException.toCredentialException(): CredentialException {
    val type = when (this) {
        is GetCredentialCancellationException,
        is GetCredentialInterruptedException,
        is GetPublicKeyCredentialDomException,
        -> {
            // catch a possible Assetlinks validation error
            if (this.message?.contains(CredentialException.ASSETLINKS_ERROR_REQUEST_NOT_VALIDATED, true) == true) {
                // Example: a DOM exception whose message contains "Incoming request cannot be
                // validated" matches case-insensitively. It becomes NOT_SUPPORTED, for which
                // canRetry is false.
                NOT_SUPPORTED
            } else {
                // Any other message, including a null one, counts as the user cancelling or being
                // interrupted, which is a retryable type.
                USER_CANCELED_OR_INTERRUPTED
            }
        }

        is NoCredentialException -> NO_CREDENTIAL

        is GetCredentialProviderConfigurationException -> ILLEGAL_STATE

        is GetCredentialUnsupportedException -> NOT_SUPPORTED
        is GetCredentialCustomException -> UNKNOWN
        is GetCredentialUnknownException -> UNKNOWN
        else -> UNKNOWN
    }

    return CredentialException(type, this.message, this)
}

/**
 * Maps a Credential Manager creation failure. Cancellation and interruption become retryable
 * USER_CANCELED_OR_INTERRUPTED. Missing create options, provider configuration errors and
 * unsupported cases become NOT_SUPPORTED, and everything else UNKNOWN. Unlike the retrieval
 * mapping, this one makes no message check.
 */
private fun CreateCredentialException.toCredentialException(): CredentialException {
    val type = when (this) {
        is CreateCredentialCancellationException,
        is CreateCredentialInterruptedException,
        -> USER_CANCELED_OR_INTERRUPTED

        is CreateCredentialNoCreateOptionException,
        is CreateCredentialProviderConfigurationException,
        is CreateCredentialUnsupportedException,
        -> NOT_SUPPORTED

        is CreateCredentialCustomException -> UNKNOWN
        else -> UNKNOWN
    }

    return CredentialException(type, this.message, this)
}
