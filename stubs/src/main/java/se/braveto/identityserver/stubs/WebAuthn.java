/*
 * Stand-in for the identity server (a sign-in service), used by the tests of 002_driver, 003_sdk and
 * 004_widget: the checks of a passkey that comes back from the device.
 */
package se.braveto.identityserver.stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.google.gson.JsonObject;
import org.jose4j.keys.EllipticCurves;

/**
 * Checks of a PublicKeyCredential (WebAuthn): the origin of its clientDataJSON, the attestation object of a
 * registration (fmt {@code none} or {@code packed} self attestation, a COSE EC2 P-256 key) and the signature of an
 * authentication, over authenticatorData and the SHA-256 of clientDataJSON. Failures throw with a detail.
 */
final class WebAuthn {

    /** The origin of an Android app: this prefix and the base64url SHA-256 of its signing certificate. */
    static final String ANDROID_ORIGIN = "android:apk-key-hash:";
    private static final CBORMapper CBOR = new CBORMapper();
    private static final int USER_PRESENT = 0x01;
    private static final int ATTESTED_CREDENTIAL = 0x40;
    /** rpIdHash (32), flags (1), signCount (4), aaguid (16), credential id length (2). */
    private static final int CREDENTIAL_ID_OFFSET = 55;

    private WebAuthn() {
    }

    /** The https origin of the relying party id, or an app origin of a key hash that the settings accept. */
    static boolean originAccepted(IdentityServerStandIn.Settings settings, String origin) {
        if (origin.equals("https://" + settings.relyingPartyId)) {
            return true;
        }
        if (!origin.startsWith(ANDROID_ORIGIN)) {
            return false;
        }
        String hash = origin.substring(ANDROID_ORIGIN.length());
        Set<String> accepted = settings.appKeyHashes;
        return accepted == null ? Base64.getUrlDecoder().decode(hash).length == 32 : accepted.contains(hash);
    }

    /** The public key of a registered credential, from its attestation object, checked as said above. */
    static PublicKey registeredKey(String relyingPartyId, JsonObject credential) throws GeneralSecurityException {
        JsonNode attestation = cbor(part(credential, "attestationObject"), 0, -1);
        byte[] authData = binary(attestation, "authData");
        int flags = flags(relyingPartyId, authData);
        int idEnd = authData.length < CREDENTIAL_ID_OFFSET ? -1
                : CREDENTIAL_ID_OFFSET + ((authData[53] & 0xFF) << 8 | authData[54] & 0xFF);
        if ((flags & ATTESTED_CREDENTIAL) == 0 || idEnd < 0 || idEnd >= authData.length) {
            throw new GeneralSecurityException("The authenticator data holds no attested credential");
        }
        if (!Arrays.equals(Arrays.copyOfRange(authData, CREDENTIAL_ID_OFFSET, idEnd),
                Base64.getUrlDecoder().decode(credential.get("id").getAsString()))) {
            throw new GeneralSecurityException("The credential id is not that of the authenticator data");
        }
        JsonNode cose = cbor(authData, idEnd, authData.length - idEnd);
        if (cose.path("1").asInt() != 2 || cose.path("3").asInt() != -7 || cose.path("-1").asInt() != 1) {
            throw new GeneralSecurityException("The credential key is not an ES256 key on P-256");
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, binary(cose, "-2")), new BigInteger(1, binary(cose, "-3"))), EllipticCurves.P256));
        JsonNode statement = attestation.path("attStmt");
        boolean attested = switch (attestation.path("fmt").asText()) {
            case "none" -> statement.isEmpty();
            case "packed" -> !statement.has("x5c") && statement.path("alg").asInt() == -7
                    && signs(key, authData, part(credential, "clientDataJSON"), binary(statement, "sig"));
            default -> false;
        };
        if (!attested) {
            throw new GeneralSecurityException("The attestation is neither none nor a packed self attestation");
        }
        return key;
    }

    /** Checks an authentication with the key that was registered for its credential. */
    static void verifyAssertion(String relyingPartyId, JsonObject credential, PublicKey key)
            throws GeneralSecurityException {
        byte[] authData = part(credential, "authenticatorData");
        flags(relyingPartyId, authData);
        if (!signs(key, authData, part(credential, "clientDataJSON"), part(credential, "signature"))) {
            throw new GeneralSecurityException("The signature is not that of the passkey");
        }
    }

    /** The flags of authenticator data for this relying party in which the user was present. */
    private static int flags(String relyingPartyId, byte[] authData) throws GeneralSecurityException {
        byte[] rpIdHash = TokenEndpoint.sha256(relyingPartyId.getBytes(StandardCharsets.UTF_8));
        if (authData.length < 37 || !MessageDigest.isEqual(Arrays.copyOf(authData, 32), rpIdHash)) {
            throw new GeneralSecurityException("The authenticator data is not that of " + relyingPartyId);
        }
        if ((authData[32] & USER_PRESENT) == 0) {
            throw new GeneralSecurityException("The user was not present");
        }
        return authData[32];
    }

    private static boolean signs(PublicKey key, byte[] authData, byte[] clientDataJSON, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(authData);
        verifier.update(TokenEndpoint.sha256(clientDataJSON));
        return verifier.verify(signature);
    }

    /** A base64url part of the credential's response. */
    private static byte[] part(JsonObject credential, String name) {
        return Base64.getUrlDecoder().decode(credential.getAsJsonObject("response").get(name).getAsString());
    }

    private static JsonNode cbor(byte[] data, int offset, int length) throws GeneralSecurityException {
        try {
            return length < 0 ? CBOR.readTree(data) : CBOR.readTree(data, offset, length);
        } catch (IOException e) {
            throw new GeneralSecurityException("Not CBOR: " + e.getMessage(), e);
        }
    }

    private static byte[] binary(JsonNode node, String name) throws GeneralSecurityException {
        try {
            byte[] value = node.path(name).binaryValue();
            if (value != null) {
                return value;
            }
        } catch (IOException e) {
            // not a byte string: thrown below
        }
        throw new GeneralSecurityException("No byte string " + name);
    }
}
