/*
 * Models the client-side operations a server response can ask the app to run, such as WebAuthn
 * registration or authentication, opening an external browser, BankID and Encap activation, plus a
 * generic fallback. Each model holds its operation-specific data and two action lists:
 * continueActions and errorActions. The companion parse functions build the WebAuthn models from
 * org.json objects and throw JSONException when a required key is missing. Every subtype is
 * Parcelable so it can travel between Android components. Each subtype also prints as JSON,
 * because toString returns toJsonString and most toJsonObject overrides extend the base object.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.decodeBase64Url
import se.braveto.identityserver.haapi.android.sdk.internal.list
import se.braveto.identityserver.haapi.android.sdk.internal.stringOpt
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

/**
 * The base class writes the name discriminator and both action lists into a new object. Most
 * subtypes call super.toJsonObject() and then chain extra put calls onto the object it returns.
 */
sealed class ClientOperationActionModel : RepresentationActionModel {

    /**
     * Each subtype except Generic fixes this in its body, so the discriminator written to JSON
     * always matches the subtype. Generic takes it from the caller.
     */
    abstract val name: ClientOperationName

    abstract val continueActions: List<Action>
    abstract val errorActions: List<Action>

    /**
     * org.json's put returns the same JSONObject, which is what lets the calls chain and lets
     * subclasses keep adding keys to the result.
     */
    override fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("name", name.discriminator)
            .put("continueActions", continueActions.toJsonArray())
            .put("errorActions", errorActions.toJsonArray())
    }

    override fun toJsonString(): String {
        return super<RepresentationActionModel>.toJsonString()
    }

    /**
     * Carries any operation as a caller-supplied name plus arguments kept as an unparsed string.
     * Its arguments therefore reach JSON exactly as they were given.
     */
    @Parcelize
    data class Generic(
        val arguments: String,
        override val name: ClientOperationName,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel(), Parcelable {

        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("arguments", arguments)
        }

        /**
         * Replaces the data-class text form with the JSON form, so logs and string templates show
         * JSON. The generated equals, hashCode and copy are unchanged.
         */
        override fun toString(): String {
            return toJsonString()
        }
    }

    /**
     * Holds up to three independent registration option sets, any of which may be null. Models
     * come from the companion parse, which gives each set its own attachment and context field
     * name.
     */
    @Parcelize
    data class WebAuthnRegistration(
        val requestPublicKey: PublicKey?,
        val platformPublicKey: PublicKey?,
        val crossPlatformPublicKey: PublicKey?,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel(), Parcelable {

        /**
         * Because of IgnoredOnParcel, the value is not written into the parcel. The initializer
         * runs again when the object is recreated, so it comes back the same.
         */
        @IgnoredOnParcel
        override val name: ClientOperationName = ClientOperationName.WebAuthnRegistration

        // Same list as errorActions
        @IgnoredOnParcel
        val fallbackActions: List<Action> = errorActions

        override fun toString(): String {
            return toJsonString()
        }

        /**
         * JSONObject.put with a null value removes the name, so a missing option set leaves its
         * key out of the output rather than writing null.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("requestPublicKey", requestPublicKey?.toJsonObject())
                .put("platformPublicKey", platformPublicKey?.toJsonObject())
                .put("crossPlatformPublicKey", crossPlatformPublicKey?.toJsonObject())
        }

        /**
         * The constructor is private, so instances come only from the companion parse (and from
         * unparceling). attachment and contextFieldName are not read from JSON; the caller of
         * parse supplies them.
         */
        @Parcelize
        class PublicKey private constructor(
            val relyingPartyId: String,
            val relyingPartyName: String,
            val userName: String,
            val userDisplayName: String,
            val userId: ByteArray,
            val challenge: ByteArray,
            val credentialParameters: List<CredentialParameter>,
            val excludedCredentials: List<Credential>,
            val authenticatorSelection: AuthenticatorSelection,
            val attestation: String,
            val attachment: Attachment,
            val contextFieldName: String
        ) : Parcelable, JsonObjectable {

            /**
             * The output uses flat names such as relyingPartyId and userName instead of the nested
             * rp and user objects that parse reads, so this JSON is not parse's input format.
             */
            override fun toJsonObject(): JSONObject {
                return JSONObject()
                    .put("relyingPartyId", relyingPartyId)
                    .put("relyingPartyName", relyingPartyName)
                    .put("userName", userName)
                    .put("userDisplayName", userDisplayName)
                    .put("userId", userId)
                    .put("challenge", challenge)
                    .put("credentialParameters", credentialParameters.toJsonArray())
                    .put("excludedCredentials", excludedCredentials.toJsonArray())
                    .put("authenticatorSelection", authenticatorSelection.toJsonObject())
                    .put("attestation", attestation)
                    .put("attachment", attachment.toJsonObject())
                    .put("contextFieldName", contextFieldName)
            }

            override fun toJsonString(): String {
                return super.toJsonString()
            }

            @Parcelize
            data class CredentialParameter(val alg: Int, val type: String) : Parcelable, JsonObjectable {

                override fun toString(): String {
                    return toJsonString()
                }

                override fun toJsonString(): String {
                    return super.toJsonString()
                }

                override fun toJsonObject(): JSONObject {
                    return JSONObject()
                        .put("alg", alg)
                        .put("type", type)
                }

                companion object {

                    /**
                     * getInt and getString throw JSONException when the key is absent. org.json's
                     * getInt also accepts a numeric string, so "-7" reads as -7.
                     */
                    internal fun parse(jsonObject: JSONObject): CredentialParameter {

                        val alg = jsonObject.getInt("alg")
                        val type = jsonObject.getString("type")

                        return CredentialParameter(alg, type)
                    }
                }
            }

            /**
             * requireResidentKey and residentKey are nullable because parse treats them as
             * optional in the input.
             */
            @Parcelize
            data class AuthenticatorSelection(
                val authenticatorAttachment: String,
                val userVerification: String,
                val requireResidentKey: Boolean?,
                val residentKey: String?
            ) : Parcelable, JsonObjectable {

                override fun toString(): String {
                    return toJsonString()
                }

                override fun toJsonString(): String {
                    return super.toJsonString()
                }

                /**
                 * A null requireResidentKey or residentKey drops that key, because put with null
                 * removes the name.
                 */
                override fun toJsonObject(): JSONObject {
                    return JSONObject()
                        .put("authenticatorAttachment", authenticatorAttachment)
                        .put("userVerification", userVerification)
                        .put("requireResidentKey", requireResidentKey)
                        .put("residentKey", residentKey)
                }

                companion object {

                    /**
                     * Only userVerification is required here. A missing one throws JSONException,
                     * while the other three fields fall back as shown below.
                     */
                    internal fun parse(jsonObject: JSONObject): AuthenticatorSelection {

                        // When stringOpt yields null, the attachment defaults to "platform". For
                        // example, {"userVerification":"preferred"} parses to
                        // authenticatorAttachment "platform".
                        val authenticatorAttachment =
                            jsonObject.stringOpt("authenticatorAttachment") ?: "platform"

                        val userVerification = jsonObject.getString("userVerification")

                        // opt returns whatever is stored, and as? Boolean turns anything other
                        // than a real boolean into null. So "requireResidentKey":true gives true,
                        // while "requireResidentKey":"true" or a missing key gives null.
                        return AuthenticatorSelection(
                            authenticatorAttachment,
                            userVerification,
                            jsonObject.opt("requireResidentKey") as? Boolean,
                            jsonObject.stringOpt("residentKey")
                        )
                    }
                }
            }

            companion object {

                /**
                 * Reads a creation-options object with nested rp and user objects. Each
                 * getJSONObject or getString throws JSONException if its key is absent, so one
                 * missing field fails the whole parse.
                 */
                internal fun parse(
                    jsonObject: JSONObject,
                    attachment: Attachment,
                    contextFieldName: String
                ): PublicKey {
                    val relyingPartyId = jsonObject.getJSONObject("rp").getString("id")
                    val relyingPartyName = jsonObject.getJSONObject("rp").getString("name")

                    val userName = jsonObject.getJSONObject("user").getString("name")
                    val userDisplayName = jsonObject.getJSONObject("user").getString("displayName")
                    val userIdEncoded = jsonObject.getJSONObject("user").getString("id")
                    // The user id and the challenge arrive as strings and are stored as the bytes
                    // that decodeBase64Url returns.
                    val userId = userIdEncoded.decodeBase64Url()

                    val challengeEncoded = jsonObject.getString("challenge")
                    val challenge = challengeEncoded.decodeBase64Url()
                    // list runs CredentialParameter.parse on the entries under pubKeyCredParams;
                    // excludeCredentials below is handled the same way with Credential.parse.
                    val credentialParameters = jsonObject.list(
                        "pubKeyCredParams",
                        CredentialParameter::parse
                    )

                    val excludedCredentials =
                        jsonObject.list("excludeCredentials", Credential::parse)

                    val authenticatorSelectionJson =
                        jsonObject.getJSONObject("authenticatorSelection")
                    val authenticatorSelection = AuthenticatorSelection.parse(
                        authenticatorSelectionJson
                    )

                    val attestation = jsonObject.getString("attestation")

                    return PublicKey(
                        relyingPartyId = relyingPartyId,
                        relyingPartyName = relyingPartyName,
                        userName = userName,
                        userDisplayName = userDisplayName,
                        userId = userId,
                        challenge = challenge,
                        credentialParameters = credentialParameters,
                        excludedCredentials = excludedCredentials,
                        authenticatorSelection = authenticatorSelection,
                        attestation = attestation,
                        attachment = attachment,
                        contextFieldName = contextFieldName
                    )
                }
            }
        }

        companion object {

            /**
             * Each non-null source object is parsed into its own PublicKey, and a null source
             * simply leaves that slot null. A malformed source throws and aborts the whole parse.
             */
            fun parse(
                requestJson: JSONObject?,
                platformJson: JSONObject?,
                crossPlatformJson: JSONObject?,
                continueActions: List<Action>,
                errorActions: List<Action>
            ): WebAuthnRegistration {

                // The request set and the platform set both use the "platform" attachment but
                // differ in context field name, "credential" versus "platformCredential". The
                // cross-platform set uses "cross-platform" with "crossPlatformCredential".
                val requestPublicKey = requestJson?.let {
                    PublicKey.parse(
                        it,
                        Attachment("platform"),
                        "credential"
                    )
                }
                val platformPublicKey = platformJson?.let {
                    PublicKey.parse(
                        it,
                        Attachment("platform"),
                        "platformCredential"
                    )
                }
                val crossPlatformPublicKey = crossPlatformJson?.let {
                    PublicKey.parse(
                        it,
                        Attachment("cross-platform"),
                        "crossPlatformCredential"
                    )
                }

                // Kotlin's assert only throws AssertionError when JVM assertions are enabled.
                // Otherwise a model with all three keys null is still returned.
                assert(requestPublicKey != null || platformPublicKey != null || crossPlatformPublicKey != null)

                return WebAuthnRegistration(
                    requestPublicKey = requestPublicKey,
                    platformPublicKey = platformPublicKey,
                    crossPlatformPublicKey = crossPlatformPublicKey,
                    continueActions = continueActions,
                    errorActions = errorActions
                )
            }
        }
    }

    /**
     * Wraps one authentication option set built from two source objects, along with the action
     * lists.
     */
    @Parcelize
    data class WebAuthnAuthentication(
        val publicKey: PublicKey,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel(), Parcelable {

        override fun toString(): String {
            return toJsonString()
        }

        /**
         * This builds a new object instead of extending the base one, so the output holds only
         * publicKey, without name, continueActions or errorActions.
         */
        override fun toJsonObject(): JSONObject {
            return JSONObject()
                .put("publicKey", publicKey.toJsonObject())
        }

        @IgnoredOnParcel
        override val name: ClientOperationName = ClientOperationName.WebAuthnAuthentication

        // Same list as errorActions
        @IgnoredOnParcel
        val fallbackActions: List<Action> = errorActions

        /**
         * As a data class with a ByteArray field, its generated equals compares challenge by array
         * identity, not by content.
         */
        @Parcelize
        data class PublicKey(
            val challenge: ByteArray,
            val relyingPartyId: String,
            val allowCredentials: List<Credential>,
            val userVerification: String,
            val platformCredentials: List<Credential>,
            val crossPlatformCredentials: List<Credential>
        ) : Parcelable, JsonObjectable {

            /**
             * A request that names no allowed credential lets the authenticator offer its own
             * discoverable ones.
             */
            val isDiscoverableCredential: Boolean
                get() = allowCredentials.isEmpty()

            override fun toJsonObject(): JSONObject {
                return JSONObject()
                    .put("challenge", challenge)
                    .put("relyingPartyId", relyingPartyId)
                    .put("allowCredentials", allowCredentials.toJsonArray())
                    .put("userVerification", userVerification)
                    .put("platformCredentials", platformCredentials.toJsonArray())
                    .put("crossPlatformCredentials", crossPlatformCredentials.toJsonArray())
            }

            override fun toJsonString(): String {
                return super.toJsonString()
            }

            companion object {

                /**
                 * Reads the credential lists from argumentsJson and everything else from
                 * assertionRequestJson. challenge, rpId and userVerification are required and
                 * throw JSONException when absent.
                 */
                fun parse(
                    assertionRequestJson: JSONObject,
                    argumentsJson: JSONObject
                ): PublicKey {

                    val platformCredentials = argumentsJson.list(
                        "platformCredentials",
                        Credential::parse
                    )
                    val crossPlatformCredentials = argumentsJson.list(
                        "crossPlatformCredentials",
                        Credential::parse
                    )
                    val challengeEncoded = assertionRequestJson.getString("challenge")
                    val challenge = challengeEncoded.decodeBase64Url()
                    val relyingPartyId = assertionRequestJson.getString("rpId")
                    // If this list is empty, isDiscoverableCredential reports true.
                    val allowCredentials = assertionRequestJson.list(
                        "allowCredentials",
                        Credential::parse
                    )
                    val userVerification = assertionRequestJson.getString("userVerification")

                    return PublicKey(
                        challenge = challenge,
                        relyingPartyId = relyingPartyId,
                        allowCredentials = allowCredentials,
                        userVerification = userVerification,
                        platformCredentials = platformCredentials,
                        crossPlatformCredentials = crossPlatformCredentials
                    )
                }
            }
        }

        companion object {

            /**
             * Passes both source objects to PublicKey.parse, which does all the reading, and then
             * attaches the action lists unchanged.
             */
            fun parse(
                credentialRequestOptionsJson: JSONObject,
                argumentsJson: JSONObject,
                continueActions: List<Action>,
                errorActions: List<Action>
            ): WebAuthnAuthentication {

                val publicKey =
                    PublicKey.parse(credentialRequestOptionsJson, argumentsJson)

                return WebAuthnAuthentication(
                    publicKey = publicKey,
                    continueActions = continueActions,
                    errorActions = errorActions
                )
            }
        }
    }

    /**
     * Holds a browser address that the app opens after adding its own redirect target.
     */
    @Parcelize
    data class ExternalBrowser(
        val href: String,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel(), Parcelable {

        @IgnoredOnParcel
        override val name: ClientOperationName = ClientOperationName.ExternalBrowser

        override fun toString(): String {
            return toJsonString()
        }

        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("href", href)
        }

        fun uriToLaunch(redirectTo: String): Uri {
            return Uri.parse(href)
                .buildUpon()
                .appendQueryParameter("redirect_uri", redirectTo)
                .build()
        }
    }

    /**
     * Keeps autoStartToken and redirect alongside href; all three go into JSON.
     */
    @Parcelize
    data class BankId(
        val autoStartToken: String,
        val redirect: String,
        val href: String,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel(), Parcelable {

        @IgnoredOnParcel
        override val name: ClientOperationName = ClientOperationName.BankId

        override fun toString(): String {
            return toJsonString()
        }

        /**
         * The address is parsed again on every access and is exactly href. autoStartToken and
         * redirect are not added to it.
         */
        val uriToLaunch: Uri
            get() {
                return Uri.parse(href)
            }

        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("autoStartToken", autoStartToken)
                .put("redirect", redirect)
                .put("href", href)
        }
    }

    /**
     * Holds an activation code and an address; uriToLaunch combines the two.
     */
    @Parcelize
    data class EncapAutoActivation(
        val activationCode: String,
        val href: String,
        override val continueActions: List<Action>,
        override val errorActions: List<Action>
    ) : ClientOperationActionModel(), Parcelable {

        @IgnoredOnParcel
        override val name: ClientOperationName = ClientOperationName.EncapAutoActivation

        override fun toString(): String {
            return toJsonString()
        }

        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("activationCode", activationCode)
                .put("href", href)
        }

        /**
         * The URI is rebuilt on each access, adding activationCode after any existing query. For
         * example, an href with no query and code "abc" gives href?activationCode=abc.
         */
        val uriToLaunch: Uri
            get() {
                return Uri.parse(href)
                    .buildUpon()
                    .appendQueryParameter("activationCode", activationCode)
                    .build()
            }
    }
}
