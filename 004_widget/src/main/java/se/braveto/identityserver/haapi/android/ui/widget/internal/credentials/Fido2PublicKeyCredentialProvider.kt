/*
 * Runs WebAuthn registration and authentication through the Play Services FIDO2 client inside a
 * fragment and reports each outcome to one listener. setContext must come first: it creates the
 * FIDO2 client and registers the activity-result launcher that later shows the authenticator UI. A
 * subclass stores the request data and listener, may first check for a user-verifying platform
 * authenticator, and then asks the client for a pending intent. The launcher sends the
 * authenticator's result to handleAuthenticatorIntentResponse, which decodes it and passes success
 * to the subclass's processWebAuthnResponse. Every failure goes through
 * dispatchCredentialException to the shared listener field.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import android.app.Activity.RESULT_OK
import android.app.PendingIntent
import android.os.Parcel
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.RequestOptions
import com.google.android.gms.tasks.Task
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.internal.buildPublicKeyCredentialCreationOptions
import se.braveto.identityserver.haapi.android.ui.widget.internal.buildPublicKeyCredentialRequestOptions
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters

/**
 * Base for the two nested providers. Its createCredential, requestCredential and
 * processWebAuthnResponse only throw, so only RegistrationProvider or AuthenticationProvider
 * should be used.
 */
internal open class Fido2PublicKeyCredentialProvider : PublicKeyCredentialProvider {

    /**
     * Error sink shared by all failure paths. The subclasses' typed listener setters write into
     * it, so errors reach the same object that receives success.
     */
    protected var listener: WebAuthnOperationListener<*, CredentialException>? = null

    override fun removeListener() {
        listener = null
    }

    /**
     * Stays null until setContext runs. The subclasses' entry points throw IllegalStateException
     * while it is null.
     */
    protected var fidoApiClient: Fido2ApiClient? = null
    /**
     * Set only in setContext. Its callback is the one path by which the authenticator result
     * reaches handleAuthenticatorIntentResponse.
     */
    protected var intentSenderResultListener: ActivityResultLauncher<IntentSenderRequest>? = null

    /**
     * Must run before createCredential or requestCredential. AndroidX expects
     * registerForActivityResult to be called before the fragment is started, so this call belongs
     * early in the fragment's lifecycle.
     */
    override fun setContext(context: Fragment) {
        // requireActivity throws if the fragment is not attached, so the client is tied to the
        // host activity.
        fidoApiClient = Fido.getFido2ApiClient(context.requireActivity())

        intentSenderResultListener = context.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { activityResult ->
            handleAuthenticatorIntentResponse(activityResult)
        }
    }

    /**
     * Base stub. Only RegistrationProvider gives it a working body.
     */
    override fun createCredential(
        publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey,
        listener: WebAuthnOperationListener<WebAuthnRegistrationOperationParameters, CredentialException>
    ) {
        throw IllegalStateException("Must be implemented in subclass.")
    }

    /**
     * Base stub. Only AuthenticationProvider gives it a working body.
     */
    override fun requestCredential(
        publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey,
        listener: WebAuthnOperationListener<WebAuthnAuthenticationOperationParameters, CredentialException>
    ) {
        throw IllegalStateException("Must be implemented in subclass.")
    }

    /**
     * Called by handleAuthenticatorIntentResponse only for attestation or assertion responses,
     * after the result has been decoded.
     */
    open fun processWebAuthnResponse(authenticatorResponse: PublicKeyCredential) {
        throw IllegalStateException("Must be override in subclass.")
    }

    /**
     * Logs the first non-null text from the exception message, then the cause's message, then a
     * fixed fallback. After logging, it forwards the exception to the shared listener.
     */
    fun dispatchCredentialException(exception: CredentialException) {
        HaapiLogger.error(
            this::class.java,
            UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
            exception.message
                ?: exception.cause?.message ?: "An exception was thrown without message."
        )

        // The listener is expected to always be present at this point
        assert(listener != null)

        // The Kotlin assert above is checked only when JVM assertions are enabled. Otherwise, this
        // safe call simply does nothing if there is no listener.
        listener?.onException(exception)
    }

    // Parcelable members are left open so that the sub-classes can inherit them.
    override fun describeContents(): Int {
        // Nothing in the parcel needs special handling, so it reports no special contents.
        return 0
    }

    /**
     * Writes one int and no state. Listeners, the client and stored public keys are not put in the
     * parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Only the two option types below are handled. Any other RequestOptions subtype starts nothing
     * and calls no listener.
     */
    protected fun triggerFido2Request(
        request: RequestOptions
    ) {
        when (request) {
            is PublicKeyCredentialCreationOptions -> {
                // The safe call yields null when setContext has not run. In that case no
                // authenticator is launched and no callback fires.
                val task = fidoApiClient?.getRegisterPendingIntent(request)

                if (task != null) {
                    launchWebAuthnAuthenticator("registration", request, task)
                }
            }
            is PublicKeyCredentialRequestOptions -> {
                val task = fidoApiClient?.getSignPendingIntent(request)

                if (task != null) {
                    launchWebAuthnAuthenticator("authentication", request, task)
                }
            }
        }
    }

    /**
     * The type argument is either "registration" or "authentication". It only shapes the log text
     * and the error messages.
     */
    private fun launchWebAuthnAuthenticator(
        type: String,
        request: RequestOptions,
        result: Task<PendingIntent>
    ) {
        HaapiLogger.info(
            this::class.java,
            UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
            "WebAuthn %s triggered.",
            type
        )
        HaapiLogger.debug(
            this::class.java,
            UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
            "WebAuthn %s fido client options: %s",
            type,
            request
        )

        // A pending intent from the client means the authenticator UI can be shown. Launching it
        // through the launcher registered in setContext sends its result to
        // handleAuthenticatorIntentResponse.
        result.addOnSuccessListener {
            HaapiLogger.debug(
                javaClass,
                UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                "Received successful $type fido intent: $it"
            )
            intentSenderResultListener?.launch(IntentSenderRequest.Builder(it).build())
        }

        // If the task is canceled before an intent arrives, this is reported the same way as a
        // user cancelation.
        result.addOnCanceledListener {
            dispatchCredentialException(
                CredentialException(
                    CredentialException.Type.USER_CANCELED_OR_INTERRUPTED,
                    "WebAuthn $type is canceled.",
                    null
                )
            )
        }

        // A failed task is reported as UNKNOWN, and the throwable is kept as the cause so
        // dispatchCredentialException can log its message.
        result.addOnFailureListener {
            dispatchCredentialException(
                CredentialException(
                    CredentialException.Type.UNKNOWN,
                    "WebAuthn $type error. $it.",
                    it
                )
            )
        }
    }

    /*
        Checks whether a user-verifying platform authenticator is available on this device
        before prompting the Fido2 request.
     */
    protected fun validateWebAuthnAuthenticatorPlatformSupport(requestOptions: RequestOptions) {
        HaapiLogger.info(
            this::class.java,
            UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
            "WebAuthn validate platform authenticator availability."
        )

        // Returns null without setContext, and every listener below then uses a safe call, so
        // nothing is reported.
        val result = fidoApiClient?.isUserVerifyingPlatformAuthenticatorAvailable()

        result?.addOnSuccessListener {
            HaapiLogger.debug(
                this::class.java,
                UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                "WebAuthn isUserVerifyingPlatformAuthenticatorAvailable $it"
            )

            // For example, a true result continues with the original options. A false result stops
            // here with NOT_SUPPORTED, and the authenticator is never shown.
            if (it) {
                triggerFido2Request(requestOptions)
            } else {
                dispatchCredentialException(
                    CredentialException(
                        CredentialException.Type.NOT_SUPPORTED,
                        "WebAuthn isUserVerifyingPlatformAuthenticatorAvailable $it",
                        null
                    )
                )
            }
        }

        // Cancelation of the availability check uses the same error type as a canceled intent
        // task.
        result?.addOnCanceledListener {
            dispatchCredentialException(
                CredentialException(
                    CredentialException.Type.USER_CANCELED_OR_INTERRUPTED,
                    "WebAuthn isUserVerifyingPlatformAuthenticatorAvailable is canceled.",
                    null
                )
            )
        }

        // A failed availability check becomes UNKNOWN with the throwable kept as the cause.
        result?.addOnFailureListener {
            dispatchCredentialException(
                CredentialException(
                    CredentialException.Type.UNKNOWN,
                    "WebAuthn isUserVerifyingPlatformAuthenticatorAvailable error. $it",
                    it
                )
            )
        }
    }

    /**
     * Public so the launcher callback in setContext can call it. It checks the result in order:
     * result code, presence of the credential extra, decoding, then response subtype. It stops at
     * the first failure, and each failure produces exactly one dispatched exception.
     */
    fun handleAuthenticatorIntentResponse(result: ActivityResult) {
        HaapiLogger.info(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
            "WebAuthn authenticator response handling."
        )

        // Only RESULT_OK carries a credential. Every other code skips to the cancelation branch at
        // the end.
        if (result.resultCode == RESULT_OK) {
            val data = result.data

            HaapiLogger.debug(
                javaClass,
                UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                "WebAuthn authenticator intent response data: $data"
            )

            // Three outcomes are possible: decoded credential, null when the extra holds no byte
            // array, or an early return after an error has already been dispatched.
            val fidoResponse =
                if (data?.hasExtra("FIDO2_CREDENTIAL_EXTRA") == true) {
                    val byteArray = data.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA")

                    try {
                        // A NullPointerException from decoding is mapped to NOT_SUPPORTED with a
                        // message pointing at Play Services. Other exception types are not caught
                        // here.
                        byteArray?.let { PublicKeyCredential.deserializeFromBytes(it) }
                    } catch (exception: NullPointerException) {
                        dispatchCredentialException(
                            CredentialException(
                                CredentialException.Type.NOT_SUPPORTED,
                                "WebAuthn gms-play-services is not available on device, intent result deserialization fails. Check if PlayStore is available.",
                                exception
                            )
                        )
                        return
                    }
                } else {
                    // The result was OK but lacks the credential extra. This is treated as
                    // ILLEGAL_STATE and includes the intent in the message.
                    dispatchCredentialException(
                        CredentialException(
                            CredentialException.Type.ILLEGAL_STATE,
                            "WebAuthn response does not contain required FIDO2 data. $data",
                            null
                        )
                    )
                    return
                }

            when {
                // Reached when the extra existed but getByteArrayExtra returned null.
                fidoResponse == null -> {
                    dispatchCredentialException(
                        CredentialException(
                            CredentialException.Type.ILLEGAL_STATE,
                            "WebAuthn fido response is invalid.",
                            null
                        )
                    )
                }
                else -> {
                    HaapiLogger.debug(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 response $fidoResponse"
                    )

                    // Sorts by the kind of response. Authenticator errors are converted here, so
                    // the subclasses' error branches are not reached from this path.
                    when (fidoResponse.response) {
                        is AuthenticatorErrorResponse -> {
                            // toCredentialException turns the authenticator's error response into
                            // the exception type the listener expects.
                            dispatchCredentialException(
                                (fidoResponse.response as AuthenticatorErrorResponse).toCredentialException()
                            )
                        }
                        is AuthenticatorAttestationResponse -> {
                            // Attestation and assertion both go to the subclass. A provider that
                            // receives the kind it does not handle throws from its else branch
                            // inside this result callback.
                            processWebAuthnResponse(fidoResponse)
                        }
                        is AuthenticatorAssertionResponse -> {
                            processWebAuthnResponse(fidoResponse)
                        }
                        else -> {
                            dispatchCredentialException(
                                CredentialException(
                                    CredentialException.Type.ILLEGAL_STATE,
                                    "WebAuthn FidoResponse is invalid. ${fidoResponse.response}",
                                    null
                                )
                            )
                        }
                    }
                }
            }
        } else {
            // Any result code other than RESULT_OK is treated as a cancellation or interruption
            dispatchCredentialException(
                CredentialException(
                    CredentialException.Type.USER_CANCELED_OR_INTERRUPTED,
                    "WebAuthn error. $result",
                    null
                )
            )
        }
    }

    /**
     * Registration flow. It stores the request's public key and typed listener, then builds the
     * creation options used to get an attestation.
     */
    class RegistrationProvider : Fido2PublicKeyCredentialProvider() {

        /**
         * The setter copies each value into the base listener. Setting this one property keeps the
         * success and error targets the same.
         */
        internal var registrationListener:
            WebAuthnOperationListener<WebAuthnRegistrationOperationParameters, CredentialException>? = null
            set(value) {
                // Keeps the base listener in sync so that dispatchCredentialException reaches the
                // same object.
                listener = value

                field = value
            }

        /**
         * lateinit: processWebAuthnResponse reads it. Because createCredential assigns it before
         * any request starts, a response cannot arrive before it is set.
         */
        internal lateinit var registrationPublicKeyCredential: ClientOperationActionModel.WebAuthnRegistration.PublicKey

        /**
         * Clears the base listener first and then this one. Going through the setter sets the base
         * listener to null a second time, so both end up null.
         */
        override fun removeListener() {
            super.removeListener()
            registrationListener = null
        }

        /**
         * Precondition: setContext has run. Otherwise it throws before any state changes.
         */
        override fun createCredential(
            publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey,
            listener: WebAuthnOperationListener<WebAuthnRegistrationOperationParameters, CredentialException>
        ) {
            if (fidoApiClient == null) {
                throw IllegalStateException("Error - `setContext` must be called first.")
            }

            this.listener = listener

            registrationListener = listener
            registrationPublicKeyCredential = publicKey

            // The options are built once and passed to either path below. The platform check does
            // not change them.
            val requestOptions = publicKey.buildPublicKeyCredentialCreationOptions()

            HaapiLogger.info(
                this::class.java,
                UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                "WebAuthn %s authenticator selected.",
                publicKey.authenticatorSelection.authenticatorAttachment
            )

            // Exact string match. For example, "platform" triggers the availability check, while
            // "cross-platform" or any other value goes straight to the FIDO2 request.
            if (publicKey.authenticatorSelection.authenticatorAttachment == "platform") {
                validateWebAuthnAuthenticatorPlatformSupport(requestOptions)
            } else {
                triggerFido2Request(requestOptions)
            }
        }

        /**
         * Produces the registration result. It reports success to the typed listener and throws
         * for any other response kind.
         */
        override fun processWebAuthnResponse(authenticatorResponse: PublicKeyCredential) {
            when (authenticatorResponse.response) {
                is AuthenticatorErrorResponse -> {
                    HaapiLogger.error(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 response is AuthenticatorErrorResponse"
                    )
                    HaapiLogger.debug(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 AuthenticatorErrorResponse: ${authenticatorResponse.response}"
                    )
                    // The message mentions Assertion even though this is the registration
                    // provider. The base handler converts error responses before reaching this
                    // method.
                    throw IllegalStateException("Invalid authenticator response for WebAuthn Assertion.")
                }
                is AuthenticatorAttestationResponse -> {
                    val fidoResponse = authenticatorResponse.response as AuthenticatorAttestationResponse

                    HaapiLogger.info(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 response is AuthenticatorAttestationResponse"
                    )
                    HaapiLogger.debug(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 response AuthenticatorAttestationResponse: $fidoResponse"
                    )

                    // The credential id is required. A null rawId throws instead of reporting an
                    // incomplete result.
                    val rawId = authenticatorResponse.rawId
                        ?: throw IllegalStateException("PublicKeyCredential rawId cannot be null")

                    // Combines the stored request key with the attestation fields so that the
                    // listener gets everything it needs in one object.
                    registrationListener?.onCredentialSuccess(
                        WebAuthnRegistrationOperationParameters(
                            publicKey = registrationPublicKeyCredential,
                            attestationObject = fidoResponse.attestationObject,
                            clientDataJSON = fidoResponse.clientDataJSON,
                            credentialId = rawId
                        )
                    )
                }
                else -> {
                    // An assertion response lands here and throws, because registration accepts
                    // only attestation.
                    throw IllegalStateException("Invalid authenticator response for WebAuthn Registration.")
                }
            }
        }

        /**
         * Both Parcelable overrides only delegate, so the parcel holds the single int written by
         * the base class.
         */
        override fun describeContents(): Int {
            return super.describeContents()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }
    }

    /**
     * Authentication flow. It stores the request's public key and typed listener, then builds
     * request options used to get an assertion.
     */
    class AuthenticationProvider : Fido2PublicKeyCredentialProvider() {

        /**
         * Like the registration listener, its setter copies each value into the base listener.
         */
        internal var authenticationListener:
            WebAuthnOperationListener<WebAuthnAuthenticationOperationParameters, CredentialException>? = null
            set(value) {
                listener = value

                field = value
            }

        /**
         * Assigned on every requestCredential before the request starts.
         */
        internal lateinit var authenticationPublicKeyCredential: ClientOperationActionModel.WebAuthnAuthentication.PublicKey

        override fun removeListener() {
            super.removeListener()
            authenticationListener = null
        }

        /**
         * Precondition: setContext has run. Otherwise it throws before the listener or key is
         * stored.
         */
        override fun requestCredential(
            publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey,
            listener: WebAuthnOperationListener<WebAuthnAuthenticationOperationParameters, CredentialException>
        ) {
            if (fidoApiClient == null) {
                throw IllegalStateException("Error - `setContext` must be called first.")
            }

            this.listener = listener

            authenticationListener = listener
            authenticationPublicKeyCredential = publicKey

            val requestOptions = publicKey.buildPublicKeyCredentialRequestOptions()

            // With no platformCredentials and no allowCredentials, the request starts directly.
            // For example, a single allowCredentials entry first requires a user-verifying
            // platform authenticator, and a false availability result ends with NOT_SUPPORTED.
            if (publicKey.platformCredentials.isEmpty() && publicKey.allowCredentials.isEmpty()) {
                triggerFido2Request(requestOptions)
            } else {
                validateWebAuthnAuthenticatorPlatformSupport(requestOptions)
            }
        }

        /**
         * Produces the authentication result. It reports success to the typed listener and throws
         * for any other response kind.
         */
        override fun processWebAuthnResponse(authenticatorResponse: PublicKeyCredential) {
            when (authenticatorResponse.response) {
                is AuthenticatorErrorResponse -> {
                    HaapiLogger.error(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 response is AuthenticatorErrorResponse"
                    )
                    HaapiLogger.debug(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 AuthenticatorErrorResponse: ${authenticatorResponse.response}"
                    )
                    // The base handler converts error responses before calling this, so this
                    // branch is reached only on a direct call.
                    throw IllegalStateException("Invalid authenticator response for WebAuthn Assertion.")
                }
                is AuthenticatorAssertionResponse -> {
                    val fidoResponse = authenticatorResponse.response as AuthenticatorAssertionResponse

                    HaapiLogger.info(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 response is AuthenticatorAssertionResponse"
                    )
                    HaapiLogger.debug(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL,
                        "WebAuthn FIDO2 response AuthenticatorAssertionResponse: $fidoResponse"
                    )

                    // As in registration, a null rawId throws and nothing is reported as a
                    // success.
                    val rawId = authenticatorResponse.rawId
                        ?: throw IllegalStateException("PublicKeyCredential rawId cannot be null")

                    // Maps the assertion fields one-to-one into the listener's parameters,
                    // including userHandle exactly as the authenticator returned it.
                    authenticationListener?.onCredentialSuccess(
                        WebAuthnAuthenticationOperationParameters(
                            authenticatorData = fidoResponse.authenticatorData,
                            clientDataJSON = fidoResponse.clientDataJSON,
                            credentialId = rawId,
                            signature = fidoResponse.signature,
                            userHandle = fidoResponse.userHandle
                        )
                    )
                }
                else -> {
                    throw IllegalStateException("Invalid authenticator response for WebAuthn Assertion.")
                }
            }
        }

        /**
         * Delegates to the base class, which writes one int and no authentication state.
         */
        override fun describeContents(): Int {
            return super.describeContents()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }
    }
}
