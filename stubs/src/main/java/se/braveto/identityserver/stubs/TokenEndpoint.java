/*
 * Stand-in for the identity server (a sign-in service), used by the tests of 002_driver, 003_sdk and
 * 004_widget: token endpoint, attestation challenge and CAT, revocation, dynamic client registration,
 * and the DPoP checks of every endpoint.
 */
package se.braveto.identityserver.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.EllipticCurveJsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.keys.EllipticCurves;
import org.jose4j.keys.HmacKey;

/** The token endpoint and its neighbours; it keeps the challenges, CATs, codes and tokens it hands out. */
final class TokenEndpoint {

    static final String ATTESTATION_ASSERTION = "urn:se:braveto:attestation:client";
    static final String JWT_ASSERTION = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    /** Android key attestation extension; the device key store puts the SHA-256 of the challenge in it. */
    static final String KEY_ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long LIFETIME_MILLIS = 300_000;

    record Challenge(String clientId, long expires) { }

    record Cat(String clientId, PublicKey key, long expires) { }

    record AccessToken(String clientId, String scope, String jkt, String subject, long expires) { }

    record RefreshToken(String clientId, String scope, String subject) { }

    record Code(String clientId, String redirectUri, String scope, String subject, long expires) { }

    record Proof(String jkt, PublicKey key) { }

    /** A client and the CAT it showed, if any. */
    record Authenticated(IdentityServerStandIn.Client client, Cat cat) { }

    private final IdentityServerStandIn server;
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Cat> cats = new ConcurrentHashMap<>();
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, RefreshToken> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Set<String> usedJtis = ConcurrentHashMap.newKeySet();
    private final EllipticCurveJsonWebKey idTokenKey;
    private boolean tokenNonceChallenged;
    private boolean resourceNonceChallenged;

    TokenEndpoint(IdentityServerStandIn server) {
        this.server = server;
        try {
            idTokenKey = EcJwkGenerator.generateJwk(EllipticCurves.P256);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        idTokenKey.setKeyId(random(8));
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- attestation: GET and POST /cat

    void cat(Exchange x) throws Exception {
        if (x.method.equals("GET")) {
            IdentityServerStandIn.Client client = server.client(x.param("client_id"));
            if (client == null || !client.attestation) {
                throw new Exchange.Refusal(400, "invalid_client", "The client may not use attestation");
            }
            String challenge = random(32);
            challenges.put(challenge, new Challenge(client.id, System.currentTimeMillis() + LIFETIME_MILLIS));
            x.json(200, Exchange.object("challenge", challenge));
            return;
        }
        requirePost(x);
        String challengeValue = x.param("challenge");
        Challenge challenge = challengeValue == null ? null : challenges.remove(challengeValue);
        if (challenge == null || challenge.expires < System.currentTimeMillis()) {
            throw new Exchange.Refusal(400, "invalid_request", "Unknown or expired challenge");
        }
        X509Certificate leaf = attestedLeaf(x.param("challenge_response"),
                sha256(challengeValue.getBytes(StandardCharsets.UTF_8)));
        if (leaf == null) {
            throw new Exchange.Refusal(400, "invalid_input", "Invalid Android Environment");
        }
        String cat = random(32);
        cats.put(cat, new Cat(challenge.clientId, leaf.getPublicKey(), System.currentTimeMillis() + LIFETIME_MILLIS));
        if (server.settings.dpopNonceChallenge) {
            x.header("dpop-nonce", newNonce());
        }
        x.json(200, Exchange.object("cat", cat));
    }

    /** The leaf of a PEM chain that is signed in order, ends in an accepted root and attests the hash; else null. */
    private X509Certificate attestedLeaf(String pem, byte[] hash) {
        if (pem == null || pem.isBlank()) {
            return null;
        }
        try {
            List<X509Certificate> chain = new ArrayList<>();
            for (var certificate : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
                chain.add((X509Certificate) certificate);
            }
            if (chain.isEmpty()) {
                return null;
            }
            for (int i = 0; i < chain.size(); i++) {
                X509Certificate certificate = chain.get(i);
                certificate.checkValidity();
                certificate.verify(chain.get(Math.min(i + 1, chain.size() - 1)).getPublicKey());
            }
            Set<X509Certificate> roots = server.settings.attestationRoots;
            if (roots != null && !roots.contains(chain.get(chain.size() - 1))) {
                return null;
            }
            X509Certificate leaf = chain.get(0);
            byte[] extension = leaf.getExtensionValue(KEY_ATTESTATION_OID);
            return extension != null && carries(extension, hash) ? leaf : null;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** Whether the DER extension value (an OCTET STRING) holds the hash, raw or as an OCTET STRING inside. */
    private static boolean carries(byte[] extension, byte[] hash) {
        byte[] wrapped = new byte[hash.length + 2];
        wrapped[0] = 0x04;
        wrapped[1] = (byte) hash.length;
        System.arraycopy(hash, 0, wrapped, 2, hash.length);
        return indexOf(extension, wrapped) >= 0 || (extension.length == hash.length + 2
                && Arrays.equals(Arrays.copyOfRange(extension, 2, extension.length), hash));
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- token endpoint

    void token(Exchange x) throws Exception {
        requirePost(x);
        String grantType = x.param("grant_type");
        if (grantType == null) {
            throw new Exchange.Refusal(400, "invalid_request", "grant_type is missing");
        }
        switch (grantType) {
            case "client_credentials" -> clientCredentials(x, authenticate(x, false));
            case "authorization_code" -> authorizationCode(x, authenticate(x, true).client);
            case "refresh_token" -> refresh(x, authenticate(x, true).client);
            default -> throw new Exchange.Refusal(400, "unsupported_grant_type", grantType);
        }
    }

    private void clientCredentials(Exchange x, Authenticated authenticated) throws Exception {
        IdentityServerStandIn.Client client = authenticated.client;
        if (client.refusal != null) {
            throw new Exchange.Refusal(400, client.refusal, "The client is refused");
        }
        String scope = x.param("scope");
        scope = scope == null ? "" : scope.trim();
        List<String> allowed = List.of(client.scope.split(" "));
        for (String one : scope.split(" +")) {
            if (!one.isEmpty() && !allowed.contains(one)) {
                throw new Exchange.Refusal(400, "invalid_scope", "The client may not get the scope " + one);
            }
        }
        String jkt = null;
        if (x.header("DPoP") != null) {
            Proof proof = checkProof(x, null, false);
            if (authenticated.cat != null
                    && !Arrays.equals(authenticated.cat.key.getEncoded(), proof.key.getEncoded())) {
                throw new Exchange.Refusal(400, "invalid_dpop_proof", "The DPoP key is not the attested key");
            }
            jkt = proof.jkt;
        } else if (List.of(scope.split(" ")).contains(IdentityServerStandIn.HAAPI_SCOPE)) {
            throw new Exchange.Refusal(400, "invalid_dpop_proof", "A HAAPI token needs a DPoP proof");
        }
        String token = random(32);
        accessTokens.put(token, new AccessToken(client.id, scope, jkt, null, expiry()));
        x.json(200, Exchange.object("access_token", token, "token_type", jkt != null ? "DPoP" : "Bearer",
                "expires_in", server.settings.accessTokenLifetime, "scope", scope));
    }

    private void authorizationCode(Exchange x, IdentityServerStandIn.Client client) throws Exception {
        String value = x.param("code");
        Code code = value == null ? null : codes.remove(value);
        if (code == null || code.expires < System.currentTimeMillis() || !code.clientId.equals(client.id)) {
            throw new Exchange.Refusal(400, "invalid_grant", "Unknown, expired or used code");
        }
        if (!code.redirectUri.equals(x.param("redirect_uri"))) {
            throw new Exchange.Refusal(400, "invalid_grant", "redirect_uri differs from the authorization request");
        }
        issueUserTokens(x, client, code.scope, code.subject);
    }

    private void refresh(Exchange x, IdentityServerStandIn.Client client) throws Exception {
        String value = x.param("refresh_token");
        RefreshToken refreshToken = value == null ? null : refreshTokens.get(value);
        if (refreshToken == null || !refreshToken.clientId.equals(client.id)) {
            throw new Exchange.Refusal(400, "invalid_grant", "Unknown refresh token");
        }
        refreshTokens.remove(value);
        issueUserTokens(x, client, refreshToken.scope, refreshToken.subject);
    }

    private void issueUserTokens(Exchange x, IdentityServerStandIn.Client client, String scope, String subject)
            throws Exception {
        String requested = x.param("scope");
        if (requested != null) {
            // A narrower scope may be asked for (RFC 6749 §6), never one that was not granted.
            for (String one : requested.trim().split(" +")) {
                if (!List.of(scope.split(" ")).contains(one)) {
                    throw new Exchange.Refusal(400, "invalid_scope", "The scope " + one + " was not granted");
                }
            }
            scope = requested.trim();
        }
        String accessToken = random(32);
        String refreshToken = random(32);
        accessTokens.put(accessToken, new AccessToken(client.id, scope, null, subject, expiry()));
        refreshTokens.put(refreshToken, new RefreshToken(client.id, scope, subject));
        String idToken = null;
        if (List.of(scope.split(" ")).contains("openid")) {
            JwtClaims claims = new JwtClaims();
            claims.setIssuer(x.origin());
            claims.setSubject(subject);
            claims.setAudience(client.id);
            claims.setIssuedAtToNow();
            claims.setExpirationTimeMinutesInTheFuture(server.settings.accessTokenLifetime / 60f);
            JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(claims.toJson());
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
            jws.setKeyIdHeaderValue(idTokenKey.getKeyId());
            jws.setKey(idTokenKey.getPrivateKey());
            idToken = jws.getCompactSerialization();
        }
        x.json(200, Exchange.object("access_token", accessToken, "token_type", "bearer",
                "expires_in", server.settings.accessTokenLifetime, "refresh_token", refreshToken,
                "id_token", idToken, "scope", scope));
    }

    private long expiry() {
        return System.currentTimeMillis() + server.settings.accessTokenLifetime * 1000L;
    }

    /** A code for the client, bound to the redirect URI of its authorization request. */
    String issueCode(String clientId, String redirectUri, String scope, String subject) {
        String code = random(32);
        codes.put(code, new Code(clientId, redirectUri, scope, subject, System.currentTimeMillis() + 60_000));
        return code;
    }

    // ---- client authentication

    /**
     * Authenticates the client by every credential the request holds (all must hold, one is needed). A client
     * that only attests may use the code and refresh grants with its client_id alone.
     */
    private Authenticated authenticate(Exchange x, boolean userGrant) throws Exception {
        String clientId = x.param("client_id");
        boolean authenticated = false;
        Cat cat = null;
        String authorization = x.header("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] idAndSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            clientId = sameClient(clientId, idAndSecret[0]);
            IdentityServerStandIn.Client client = server.client(clientId);
            if (client == null || client.secret == null || idAndSecret.length < 2
                    || !client.secret.equals(idAndSecret[1])) {
                throw invalidClient("Wrong client id or secret");
            }
            authenticated = true;
        }
        String secret = x.param("client_secret");
        if (secret != null) {
            IdentityServerStandIn.Client client = server.client(clientId);
            if (client == null || !secret.equals(client.secret)) {
                throw invalidClient("Wrong client id or secret");
            }
            authenticated = true;
        }
        String assertionType = x.param("client_assertion_type");
        String assertion = x.param("client_assertion");
        if (assertionType != null) {
            if (assertion == null) {
                throw invalidClient("client_assertion is missing");
            }
            switch (assertionType) {
                case JWT_ASSERTION -> clientId = sameClient(clientId, checkClientAssertion(x, assertion));
                case ATTESTATION_ASSERTION -> {
                    cat = checkCat(assertion);
                    clientId = sameClient(clientId, cat.clientId);
                }
                default -> throw invalidClient("Unknown client_assertion_type " + assertionType);
            }
            authenticated = true;
        }
        String attestation = x.param("client_attestation");
        if (attestation != null) {
            cat = checkCat(attestation);
            clientId = sameClient(clientId, cat.clientId);
        }
        IdentityServerStandIn.Client client = server.client(clientId);
        if (client == null) {
            throw invalidClient("Unknown client " + clientId);
        }
        X509Certificate[] certificates = x.clientCertificates();
        if (certificates != null && certificates.length > 0) {
            if (!client.mtls) {
                throw invalidClient("The client may not use a TLS client certificate");
            }
            authenticated = true;
        }
        boolean attestsOnly = client.attestation && client.secret == null && client.jwtSharedSecret == null
                && client.jwtPublicKey == null && !client.mtls;
        if (!authenticated && !(userGrant && attestsOnly)) {
            throw invalidClient("The client is not authenticated");
        }
        return new Authenticated(client, cat);
    }

    private static String sameClient(String clientId, String other) throws Exchange.Refusal {
        if (clientId != null && !clientId.equals(other)) {
            throw invalidClient("The credentials are not those of client " + clientId);
        }
        return other;
    }

    private static Exchange.Refusal invalidClient(String description) {
        return new Exchange.Refusal(401, "invalid_client", description);
    }

    private Cat checkCat(String value) throws Exchange.Refusal {
        Cat cat = cats.get(value);
        if (cat == null || cat.expires < System.currentTimeMillis()
                || !server.client(cat.clientId).attestation) {
            throw invalidClient("Unknown or expired CAT");
        }
        return cat;
    }

    /** Checks a signed JWT client assertion and answers the client id it is for. */
    private String checkClientAssertion(Exchange x, String assertion) throws Exchange.Refusal {
        try {
            JsonWebSignature jws = new JsonWebSignature();
            jws.setAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE);
            jws.setCompactSerialization(assertion);
            JwtClaims claims = JwtClaims.parse(jws.getUnverifiedPayload());
            IdentityServerStandIn.Client client = server.client(claims.getIssuer());
            if (client == null || !claims.getIssuer().equals(claims.getSubject())) {
                throw invalidClient("The assertion's iss and sub must be the client id");
            }
            Key key = jws.getAlgorithmHeaderValue().startsWith("HS")
                    ? (client.jwtSharedSecret == null ? null
                        : new HmacKey(client.jwtSharedSecret.getBytes(StandardCharsets.UTF_8)))
                    : client.jwtPublicKey;
            if (key == null) {
                throw invalidClient("The client may not use a " + jws.getAlgorithmHeaderValue() + " assertion");
            }
            jws.setKey(key);
            if (!jws.verifySignature()) {
                throw invalidClient("Bad signature of the client assertion");
            }
            String here = x.origin() + x.path;
            if (!claims.getAudience().contains(here)) {
                throw invalidClient("The assertion's audience is not " + here);
            }
            if (claims.getExpirationTime() == null || claims.getExpirationTime().isBefore(NumericDate.now())) {
                throw invalidClient("The assertion has expired");
            }
            if (claims.getJwtId() == null || !usedJtis.add(claims.getJwtId())) {
                throw invalidClient("The assertion's jti is missing or used");
            }
            return client.id;
        } catch (Exchange.Refusal refusal) {
            throw refusal;
        } catch (Exception e) {
            throw invalidClient("Bad client assertion: " + e.getMessage());
        }
    }

    // ---- DPoP

    private String newNonce() {
        String nonce = random(16);
        nonces.add(nonce);
        return nonce;
    }

    /**
     * Checks the DPoP proof of this request: its shape (typ, jwk, htm, htu, jti, iat, and ath for a resource
     * request), its signature and its nonce.
     */
    Proof checkProof(Exchange x, String accessToken, boolean resource) throws Exchange.Refusal {
        String value = x.header("DPoP");
        if (value == null) {
            throw proofRefusal(resource, "A DPoP proof is required");
        }
        JwtClaims claims;
        PublicJsonWebKey jwk;
        try {
            JsonWebSignature jws = new JsonWebSignature();
            jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
                    "ES256", "ES384", "ES512", "RS256", "RS384", "RS512", "PS256", "PS384", "PS512"));
            jws.setCompactSerialization(value);
            if (!"dpop+jwt".equals(jws.getHeader("typ"))) {
                throw proofRefusal(resource, "The proof's typ is not dpop+jwt");
            }
            jwk = jws.getJwkHeader();
            if (jwk == null || jwk.getPrivateKey() != null) {
                throw proofRefusal(resource, "The proof needs a public jwk header");
            }
            jws.setKey(jwk.getPublicKey());
            if (!jws.verifySignature()) {
                throw proofRefusal(resource, "Bad signature of the DPoP proof");
            }
            claims = JwtClaims.parse(jws.getPayload());
            if (!x.method.equals(claims.getStringClaimValue("htm"))) {
                throw proofRefusal(resource, "htm is not " + x.method);
            }
            String htu = claims.getStringClaimValue("htu");
            if (htu == null || !sameTarget(URI.create(htu), URI.create(x.origin() + x.path))) {
                throw proofRefusal(resource, "htu is not " + x.origin() + x.path);
            }
            NumericDate issuedAt = claims.getIssuedAt();
            if (issuedAt == null || Math.abs(issuedAt.getValue() - NumericDate.now().getValue()) > 300) {
                throw proofRefusal(resource, "iat is missing or too far from now");
            }
            if (claims.getJwtId() == null || !usedJtis.add(claims.getJwtId())) {
                throw proofRefusal(resource, "jti is missing or used");
            }
            if (accessToken != null && !Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(sha256(accessToken.getBytes(StandardCharsets.US_ASCII)))
                    .equals(claims.getStringClaimValue("ath"))) {
                throw proofRefusal(resource, "ath is not the hash of the access token");
            }
        } catch (Exchange.Refusal refusal) {
            throw refusal;
        } catch (Exception e) {
            throw proofRefusal(resource, "Bad DPoP proof: " + e.getMessage());
        }
        String nonce = (String) claims.getClaimValue("nonce");
        // A proof without a nonce is challenged only the first time for each kind of endpoint, and
        // that first time counts across all clients. After that, such proofs pass. An issued nonce
        // stays valid for as long as this object lives. Under RFC 9449, a server that requires
        // DPoP nonces refuses every proof that lacks a current nonce, not just the first one.
        boolean challenge = nonce != null ? !nonces.contains(nonce)
                : resource ? server.settings.resourceNonceChallenge && !resourceNonceChallenged
                : server.settings.dpopNonceChallenge && !tokenNonceChallenged;
        if (challenge) {
            if (resource) {
                resourceNonceChallenged = true;
                throw new Exchange.Refusal(401, "use_dpop_nonce", "Resource server requires nonce in DPoP proof",
                        "DPoP error=\"use_dpop_nonce\", error_description=\"Resource server requires nonce in DPoP proof\"",
                        newNonce());
            }
            tokenNonceChallenged = true;
            throw new Exchange.Refusal(400, "use_dpop_nonce", "Authorization server requires nonce in DPoP proof",
                    null, newNonce());
        }
        try {
            return new Proof(jwk.calculateBase64urlEncodedThumbprint("SHA-256"), jwk.getPublicKey());
        } catch (Exception e) {
            throw proofRefusal(resource, "Bad jwk: " + e.getMessage());
        }
    }

    private static boolean sameTarget(URI a, URI b) {
        return a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost().equalsIgnoreCase(b.getHost())
                && port(a) == port(b) && a.getPath().equals(b.getPath());
    }

    private static int port(URI uri) {
        return uri.getPort() != -1 ? uri.getPort() : uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
    }

    private static Exchange.Refusal proofRefusal(boolean resource, String description) {
        return resource
                ? new Exchange.Refusal(401, "invalid_dpop_proof", description, "DPoP error=\"invalid_dpop_proof\"", null)
                : new Exchange.Refusal(400, "invalid_dpop_proof", description);
    }

    /** Checks {@code Authorization: DPoP <token>} and its proof on a HAAPI resource request. */
    AccessToken checkHaapiAccess(Exchange x) throws Exchange.Refusal {
        String authorization = x.header("Authorization");
        String value = authorization != null && authorization.regionMatches(true, 0, "DPoP ", 0, 5)
                ? authorization.substring(5).trim() : null;
        AccessToken token = value == null ? null : accessTokens.get(value);
        if (token == null || token.expires < System.currentTimeMillis() || token.jkt == null
                || !List.of(token.scope.split(" ")).contains(IdentityServerStandIn.HAAPI_SCOPE)) {
            throw new Exchange.Refusal(401, "invalid_token", "A live DPoP-bound HAAPI access token is required",
                    "DPoP error=\"invalid_token\"", null);
        }
        Proof proof = checkProof(x, value, true);
        if (!proof.jkt.equals(token.jkt)) {
            throw new Exchange.Refusal(401, "invalid_token", "The proof's key is not the token's key",
                    "DPoP error=\"invalid_token\"", null);
        }
        return token;
    }

    // ---- revocation and registration

    void revoke(Exchange x) throws Exception {
        requirePost(x);
        IdentityServerStandIn.Client client = authenticate(x, true).client;
        String token = x.param("token");
        if (token == null) {
            throw new Exchange.Refusal(400, "invalid_request", "token is missing");
        }
        AccessToken accessToken = accessTokens.get(token);
        if (accessToken != null && accessToken.clientId.equals(client.id)) {
            accessTokens.remove(token);
        }
        RefreshToken refreshToken = refreshTokens.get(token);
        if (refreshToken != null && refreshToken.clientId.equals(client.id)) {
            refreshTokens.remove(token);
        }
        x.send(200, null, "");
    }

    void register(Exchange x) throws Exception {
        requirePost(x);
        String authorization = x.header("Authorization");
        AccessToken token = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? accessTokens.get(authorization.substring(7).trim()) : null;
        if (token == null || token.expires < System.currentTimeMillis()
                || !List.of(token.scope.split(" ")).contains(IdentityServerStandIn.DCR_SCOPE)) {
            throw new Exchange.Refusal(401, "invalid_token", "A live access token with scope dcr is required",
                    "Bearer error=\"invalid_token\"", null);
        }
        String softwareId;
        try {
            JsonObject body = JsonParser.parseString(x.body()).getAsJsonObject();
            softwareId = body.has("software_id") ? body.get("software_id").getAsString() : null;
        } catch (RuntimeException e) {
            throw new Exchange.Refusal(400, "invalid_client_metadata", "The body is not a JSON object");
        }
        IdentityServerStandIn.Client template = server.client(softwareId);
        if (template == null || !template.template) {
            throw new Exchange.Refusal(400, "invalid_software_statement", "No template client " + softwareId);
        }
        IdentityServerStandIn.Client client = new IdentityServerStandIn.Client("dcr-" + random(12));
        client.secret = random(24);
        client.scope = template.scope;
        server.clients.put(client.id, client);
        x.json(201, Exchange.object("client_id", client.id, "client_secret", client.secret, "scope", client.scope,
                "software_id", softwareId, "client_id_issued_at", System.currentTimeMillis() / 1000,
                "token_endpoint_auth_method", "client_secret_basic"));
    }

    private static void requirePost(Exchange x) throws Exchange.Refusal {
        if (!x.method.equals("POST")) {
            throw new Exchange.Refusal(405, "invalid_request", "Use POST");
        }
    }
}
