/*
 * Gives the driver tests a running server built from their own settings, a Builder for the secret
 * client, unverified parsing of compact JWS strings, and in-memory stores for keys and
 * certificates. For the HTTPS and mTLS cases, a key store from tlsKeyStore is paired with a trust
 * store holding the other side's certificate. The trust store always uses the alias trusted, which
 * tests look up after parcelling.
 */
package se.braveto.identityserver.haapi.android.driver

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import kotlinx.parcelize.Parcelize
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import se.braveto.identityserver.stubs.IdentityServerStandIn
import se.braveto.identityserver.stubs.IdentityServerStandIn.CLIENT_SECRET
import se.braveto.identityserver.stubs.IdentityServerStandIn.SECRET_CLIENT

/** The identity server stand-in on a free port, with the test's settings. */
fun standIn(configure: IdentityServerStandIn.Settings.() -> Unit = {}): IdentityServerStandIn =
    IdentityServerStandIn(IdentityServerStandIn.Settings().apply(configure)).start()

/** A manager of the secret client that authenticates with its secret and an ephemeral (or stored) key. */
fun secretClientManager(server: IdentityServerStandIn, alias: String): HaapiTokenManager.Builder =
    HaapiTokenManager.Builder(server.tokenEndpoint(), SECRET_CLIENT)
        .setKeyStoreAlias(alias)
        .setUseAttestation(false)
        .setClientAuthenticationMethodConfiguration(ClientAuthenticationMethodConfiguration.Secret(CLIENT_SECRET))

/**
 * Only the compact serialization is set. The signature is checked only if a caller sets a key and
 * calls verifySignature.
 */
fun jws(compact: String): JsonWebSignature = JsonWebSignature().apply { compactSerialization = compact }

/**
 * Reads the claims without checking the signature.
 */
fun claimsOf(compact: String): JwtClaims = JwtClaims.parse(jws(compact).unverifiedPayload)

/**
 * The proof carries its public key in the jwk header, so this returns the key the manager signed
 * with.
 */
fun proofKey(tokens: DpopAccessAndProofTokens): PublicKey = jws(tokens.proofTokenString).jwkHeader.key as PublicKey

/** The app's storage of a key pair that is not in the device's key store. */
@Parcelize
class MapStorage(private val values: HashMap<String, String> = HashMap()) : Storage {
    /**
     * Storage takes the value first and the key second.
     */
    override fun set(value: String, key: String) {
        values[key] = value
    }

    override fun get(key: String): String? = values[key]

    override fun delete(key: String) {
        values.remove(key)
    }

    /**
     * toMap returns a copy, so callers cannot change the stored map through it.
     */
    override fun getAll(): Map<String, String> = values.toMap()
}

/** A PKCS12 store with one self-signed EC key for 127.0.0.1, and its certificate. */
fun tlsKeyStore(name: String, password: CharArray): Pair<KeyStore, X509Certificate> {
    val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    val subject = X500Name("CN=$name")
    // The current time in milliseconds doubles as the serial number. Validity runs from one minute
    // before now to one hour after.
    val now = System.currentTimeMillis()
    val certificate = JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3_600_000),
            subject, keyPair.public)
            .addExtension(Extension.subjectAlternativeName, false,
                GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private))
    )
    val keyStore = KeyStore.getInstance("PKCS12").apply {
        // A new PKCS12 store must be loaded with null before entries can be set, or KeyStore
        // throws.
        load(null, null)
        setKeyEntry(name, keyPair.private, password, arrayOf(certificate))
    }
    return keyStore to certificate
}

fun trustStore(certificate: X509Certificate): KeyStore = KeyStore.getInstance("PKCS12").apply {
    load(null, null)
    setCertificateEntry("trusted", certificate)
}
