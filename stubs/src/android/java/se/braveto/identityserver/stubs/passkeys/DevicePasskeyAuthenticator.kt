/*
 * Stand-in for the device's passkey authenticator (a device: the platform's credential provider), used by the
 * tests of 004_widget under Robolectric, which has no credential provider. It is not a rebuild of one: it keeps
 * an EC P-256 key per passkey in memory and answers what Credential Manager hands it with real WebAuthn
 * responses.
 */
package se.braveto.identityserver.stubs.passkeys

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.fasterxml.jackson.dataformat.cbor.CBORFactory
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executor

/**
 * A passkey provider that Credential Manager finds as a device's does when the platform has no credential service
 * of its own: named by the `androidx.credentials.CREDENTIAL_PROVIDER_KEY` meta-data of a service of the app.
 * A test calls [install] before the activity starts; the widget's own `CredentialManager` calls then reach it.
 *
 * Registration (`CreatePublicKeyCredentialRequest`): a new key for the rp id and user, an attestation object of
 * fmt `none` whose authenticator data (user present and verified, attested credential data) holds the credential
 * id and the COSE EC2 public key. Authentication (`GetPublicKeyCredentialOption`): the newest passkey of the rp id
 * that `allowCredentials` names (any of the rp id when it is empty), signing authenticator data and the SHA-256
 * of clientDataJSON; [NoCredentialException] when there is none. clientDataJSON carries the challenge and the
 * app's origin, `android:apk-key-hash:` and the base64url SHA-256 of its signing certificate ([origin]).
 */
class DevicePasskeyAuthenticator(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /** What a device answers instead of a passkey, the user or the platform refusing. */
    enum class Refusal { USER_CANCELLED, NO_CREDENTIAL, NOT_SUPPORTED }

    private class Passkey(val rpId: String, val id: ByteArray, val userHandle: ByteArray, val keys: KeyPair) {
        var signCount = 0
    }

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = executor.execute {
        when (takeRefusal()) {
            Refusal.USER_CANCELLED -> callback.onError(CreateCredentialCancellationException("The user cancelled"))
            Refusal.NO_CREDENTIAL -> callback.onError(CreateCredentialNoCreateOptionException("No place to keep it"))
            Refusal.NOT_SUPPORTED -> callback.onError(CreateCredentialUnsupportedException("No passkeys here"))
            null -> try {
                val options = (request as? CreatePublicKeyCredentialRequest)?.requestJson
                    ?: throw CreateCredentialUnsupportedException("Only passkeys are kept here")
                callback.onResult(CreatePublicKeyCredentialResponse(register(context, JSONObject(options))))
            } catch (e: CreateCredentialException) {
                callback.onError(e)
            }
        }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) = executor.execute {
        val options = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
            ?.let { JSONObject(it.requestJson) }
        val refusal = takeRefusal()
        val passkey = options?.let { find(it) }
        when {
            refusal == Refusal.USER_CANCELLED -> callback.onError(GetCredentialCancellationException("The user cancelled"))
            refusal == Refusal.NOT_SUPPORTED -> callback.onError(GetCredentialUnsupportedException("No passkeys here"))
            refusal == Refusal.NO_CREDENTIAL || passkey == null ->
                callback.onError(NoCredentialException("No passkey for this request"))
            else -> callback.onResult(GetCredentialResponse(PublicKeyCredential(authenticate(context, options, passkey))))
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = executor.execute { callback.onResult(null) }

    private fun register(context: Context, options: JSONObject): String {
        // Any rp id is accepted here; on a device, Credential Manager requires the app to be
        // linked to that domain through Digital Asset Links.
        val rpId = options.getJSONObject("rp").getString("id")
        if ((0 until options.getJSONArray("pubKeyCredParams").length())
                .none { options.getJSONArray("pubKeyCredParams").getJSONObject(it).getInt("alg") == ES256 }) {
            throw CreateCredentialUnsupportedException("Only ES256 keys are made here")
        }
        // excludeCredentials is not read, so a key is made even when a listed passkey is already
        // kept here; a WebAuthn authenticator refuses that with an error.
        val passkey = Passkey(rpId, random(16), decode(options.getJSONObject("user").getString("id")),
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair())
        val key = passkey.keys.public as ECPublicKey
        val cose = cbor {
            writeStartObject(5)
            writeFieldId(1); writeNumber(2)
            writeFieldId(3); writeNumber(ES256)
            writeFieldId(-1); writeNumber(1)
            writeFieldId(-2); writeBinary(coordinate(key.w.affineX))
            writeFieldId(-3); writeBinary(coordinate(key.w.affineY))
            writeEndObject()
        }
        val authData = ByteArrayOutputStream().apply {
            write(authenticatorData(passkey, ATTESTED_CREDENTIAL))
            write(ByteArray(16))
            write(passkey.id.size shr 8); write(passkey.id.size and 0xFF)
            write(passkey.id)
            write(cose)
        }.toByteArray()
        val attestation = cbor {
            writeStartObject(3)
            writeStringField("fmt", "none")
            writeFieldName("attStmt"); writeStartObject(0); writeEndObject()
            writeFieldName("authData"); writeBinary(authData)
            writeEndObject()
        }
        synchronized(passkeys) { passkeys.add(passkey) }
        return credential(passkey, JSONObject()
            .put("clientDataJSON", encode(clientData(context, "webauthn.create", options)))
            .put("attestationObject", encode(attestation))
            .put("transports", JSONArray().put("internal")))
    }

    private fun find(options: JSONObject): Passkey? {
        val allowed = options.optJSONArray("allowCredentials") ?: JSONArray()
        val ids = (0 until allowed.length()).map { allowed.getJSONObject(it).getString("id") }
        return synchronized(passkeys) {
            // The newest matching passkey is answered without a choice, whereas a device lets the
            // user pick when several match.
            passkeys.lastOrNull { passkey ->
                passkey.rpId == options.getString("rpId") && (ids.isEmpty() || ids.any { decode(it).contentEquals(passkey.id) })
            }
        }
    }

    private fun authenticate(context: Context, options: JSONObject, passkey: Passkey): String {
        val authData = authenticatorData(passkey, 0)
        val clientData = clientData(context, "webauthn.get", options)
        val signature = java.security.Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.keys.private)
            update(authData)
            update(sha256(clientData))
            sign()
        }
        return credential(passkey, JSONObject()
            .put("clientDataJSON", encode(clientData))
            .put("authenticatorData", encode(authData))
            .put("signature", encode(signature))
            .put("userHandle", encode(passkey.userHandle)))
    }

    /** rpIdHash, flags (user present and verified, and [more]) and the incremented signature counter. */
    private fun authenticatorData(passkey: Passkey, more: Int): ByteArray =
        ByteBuffer.allocate(37).put(sha256(passkey.rpId.toByteArray()))
            .put((USER_PRESENT or USER_VERIFIED or more).toByte()).putInt(++passkey.signCount).array()

    private fun clientData(context: Context, type: String, options: JSONObject): ByteArray = JSONObject()
        .put("type", type)
        .put("challenge", encode(decode(options.getString("challenge"))))
        .put("origin", origin(context))
        .put("androidPackageName", context.packageName)
        .toString().toByteArray()

    private fun credential(passkey: Passkey, response: JSONObject): String = JSONObject()
        .put("id", encode(passkey.id))
        .put("rawId", encode(passkey.id))
        .put("type", "public-key")
        .put("authenticatorAttachment", "platform")
        .put("response", response)
        .put("clientExtensionResults", JSONObject())
        .toString()

    companion object {
        private const val ES256 = -7
        private const val USER_PRESENT = 0x01
        private const val USER_VERIFIED = 0x04
        private const val ATTESTED_CREDENTIAL = 0x40
        private const val PROVIDER_KEY = "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
        private val passkeys = mutableListOf<Passkey>()

        /** The refusal that the next request gets instead of an answer; null answers it. */
        @Volatile
        @JvmStatic
        var nextRefusal: Refusal? = null

        /**
         * Puts this authenticator on the device of the test, without passkeys: the platform's credential service
         * is made absent (Credential Manager then looks for a provider named by the app), a service of the app
         * names this provider, and the app gets a signing certificate if it has none. Call it in each test before
         * the activity starts (Robolectric resets the service availability after each test).
         */
        @JvmStatic
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val packageManager = shadowOf(context.packageManager)
            packageManager.addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = DevicePasskeyAuthenticator::class.java.name
                metaData = Bundle().apply { putString(PROVIDER_KEY, DevicePasskeyAuthenticator::class.java.name) }
            })
            packageManager.getInternalMutablePackageInfo(context.packageName).apply {
                if (signatures.isNullOrEmpty()) signatures = arrayOf(Signature(random(256)))
            }
            synchronized(passkeys) { passkeys.clear() }
            nextRefusal = null
        }

        /** The origin that the app's passkeys carry: `android:apk-key-hash:<base64url SHA-256 of its certificate>`. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun origin(context: Context): String {
            val certificate = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures!!.first()
            return "android:apk-key-hash:" + encode(sha256(certificate.toByteArray()))
        }

        private fun takeRefusal() = nextRefusal.also { nextRefusal = null }

        private fun cbor(write: CBORGenerator.() -> Unit): ByteArray = ByteArrayOutputStream().also { out ->
            CBORFactory().createGenerator(out).use { it.write() }
        }.toByteArray()

        /** A P-256 coordinate as the 32 bytes, big-endian, that COSE wants. */
        private fun coordinate(value: BigInteger): ByteArray =
            value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }
        private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
        private fun encode(data: ByteArray): String =
            Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        private fun decode(text: String): ByteArray = Base64.decode(text, Base64.URL_SAFE)
    }
}
