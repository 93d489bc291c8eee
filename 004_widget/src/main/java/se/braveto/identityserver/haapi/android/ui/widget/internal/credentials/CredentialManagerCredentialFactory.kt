package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import android.content.Context
import android.os.Parcel
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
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
import org.json.JSONArray
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.util.base64UrlDecode
import se.braveto.identityserver.haapi.android.sdk.util.base64UrlEncode
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.ILLEGAL_STATE
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.NOT_SUPPORTED
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.NO_CREDENTIAL
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.UNKNOWN
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException.Type.USER_CANCELED_OR_INTERRUPTED
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters

/**
 * Singleton whose state lives in lateinit fields, so it writes nothing to a Parcel; after process
 * death setFragment must be called again.
 */
internal data object CredentialManagerCredentialFactory : CredentialFactory {
    override val name = "CredentialManagerCredentialFactory"
    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) = Unit

    /**
     * Calling createCredential or requestCredential before setFragment or setWrapper throws
     * UninitializedPropertyAccessException, which is returned as a failure.
     */
    private lateinit var wrapper: Wrapper
    private lateinit var fragment: Fragment

    fun setWrapper(wrapper: Wrapper) {
        this.wrapper = wrapper
    }

    /**
     * Throws if the fragment is detached; the throw happens inside runCatching and becomes a
     * failure result.
     */
    private fun getContext(): Context = fragment.requireContext()

    /**
     * Stores the fragment and replaces any earlier wrapper with one backed by a CredentialManager
     * created from the activity.
     */
    override fun setFragment(fragment: Fragment) {
        this.fragment = fragment
        val contextToUse = fragment.requireActivity()
        setWrapper(object : Wrapper {
            // Created once per setFragment call, bound to the activity context at that moment.
            val manager = CredentialManager.create(contextToUse)

            override suspend fun createCredential(
                context: Context,
                request: CreateCredentialRequest
            ): CreateCredentialResponse = manager.createCredential(context, request)

            override suspend fun getCredential(
                context: Context,
                request: GetCredentialRequest
            ): GetCredentialResponse = manager.getCredential(context, request)
        })
    }

    override suspend fun createCredential(
        publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey
    ): Result<WebAuthnRegistrationOperationParameters> {

        // Serialized to WebAuthn JSON because CredentialManager accepts request options only as a
        // JSON string.
        val request = buildCredentialRequest(publicKey)

        val cmRequest = CreatePublicKeyCredentialRequest(
            request.toString(),
            preferImmediatelyAvailableCredentials = false
        )

        // The cast and the JSON lookups run inside mapCatching, so a missing field or an
        // unexpected response type also becomes a failure result.
        return runCatching {
            wrapper.createCredential(getContext(), cmRequest)
        }.mapCatching { credentialResponse ->
            val credentialJson = JSONObject(
                (credentialResponse as CreatePublicKeyCredentialResponse)
                    .registrationResponseJson
            )

            WebAuthnRegistrationOperationParameters(
                credentialJson.getString("id"),
                credentialJson.getString("rawId"),
                credentialJson.getJSONObject("response")
                    .getString("attestationObject").base64UrlDecode(),
                credentialJson.getJSONObject("response")
                    .getString("clientDataJSON").base64UrlDecode()
            )
        }.fold<Result<WebAuthnRegistrationOperationParameters>>({
            Result.success(it)
        }, {
            // Only CredentialManager creation errors are mapped to CredentialException; JSON or
            // cast errors pass through unchanged.
            when (it) {
                is CreateCredentialException -> Result.failure(it.toCredentialException())
                else -> Result.failure(it)
            }
        })
    }

    override suspend fun requestCredential(
        publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey
    ): Result<WebAuthnAuthenticationOperationParameters> {

        val request = buildCredentialRequest(publicKey)
        val options = GetPublicKeyCredentialOption(
            requestJson = request.toString()
        )
        // One public-key option only, so no password or other credential type is offered.
        val cmRequest = GetCredentialRequest(listOf(options))

        return runCatching {
            wrapper.getCredential(getContext(), cmRequest)
        }.mapCatching { credentialResponse ->
            val credentialJson = JSONObject(
                ((credentialResponse.credential) as PublicKeyCredential)
                    .authenticationResponseJson
            )

            WebAuthnAuthenticationOperationParameters(
                credentialId = credentialJson.getString("id"),
                clientDataJson = credentialJson.getJSONObject("response").run {
                    getString("clientDataJSON").base64UrlDecode()
                },
                authenticatorData = credentialJson.getJSONObject("response").run {
                    getString("authenticatorData").base64UrlDecode()
                },
                signatureData = credentialJson.getJSONObject("response").run {
                    getString("signature").base64UrlDecode()
                },
                userHandle = credentialJson.getJSONObject("response").run {
                    getString("userHandle").base64UrlDecode()
                },
            )
        }.fold<Result<WebAuthnAuthenticationOperationParameters>>({
            Result.success(it)
        }, {
            // Only CredentialManager retrieval errors are mapped; parsing errors stay as they are.
            when (it) {
                is GetCredentialException -> Result.failure(it.toCredentialException())
                else -> Result.failure(it)
            }
        })

    }

    /**
     * Indirection over CredentialManager, so setWrapper can substitute another implementation.
     */
    interface Wrapper {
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
 * Builds the WebAuthn creation options JSON. Binary fields such as the challenge and user id are
 * base64url-encoded because the JSON form carries them as strings.
 */
private fun buildCredentialRequest(
    publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey
): JSONObject {
    val asObject =
        publicKey.authenticatorSelection.toJsonObject()

    val authenticatorSelection = JSONObject().apply {
        // getString throws when authenticatorAttachment or userVerification is missing from the
        // serialized selection.
        put("authenticatorAttachment", asObject.getString("authenticatorAttachment"))
        put("userVerification", asObject.getString("userVerification"))
        // Optional flags are added only when set, so absent values are omitted rather than sent as
        // null.
        if (publicKey.authenticatorSelection.requireResidentKey != null) {
            put("requireResidentKey", asObject.getBoolean("requireResidentKey"))
        }
        if (publicKey.authenticatorSelection.residentKey != null) {
            put("residentKey", asObject.getString("residentKey"))
        }
    }


    return JSONObject().apply {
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
 * Builds the WebAuthn request options JSON; an empty allowCredentials list is still sent as an
 * empty array.
 */
private fun buildCredentialRequest(
    publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey
): JSONObject {
    val allowCredentials = JSONArray()
    publicKey.allowCredentials.forEach { credential ->
        allowCredentials.put(JSONObject().apply {
            put("type", credential.type)
            // Credential ids are raw bytes and are base64url-encoded for the JSON.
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

private fun GetCredentialException.toCredentialException(): CredentialException {
    // A cancellation-type or DOM error whose message contains the asset-links text, matched
    // case-insensitively, is reported as NOT_SUPPORTED, so it is not retryable.
    val type = when (this) {
        is GetCredentialCancellationException,
        is GetCredentialInterruptedException,
        is GetPublicKeyCredentialDomException,
        -> {
            // catch a possible Assetlinks validation error
            if (this.message?.contains(CredentialException.ASSETLINKS_ERROR_REQUEST_NOT_VALIDATED, true) == true) {
                NOT_SUPPORTED
            } else {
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

    // The original exception is kept as the cause so its details survive.
    return CredentialException(type, this.message, this)
}

private fun CreateCredentialException.toCredentialException(): CredentialException {
    // Creation has no NO_CREDENTIAL case; a missing create option or a provider configuration
    // error maps to NOT_SUPPORTED.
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
