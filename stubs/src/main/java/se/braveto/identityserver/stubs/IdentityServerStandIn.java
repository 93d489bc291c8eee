/*
 * Stand-in for the identity server (a sign-in service), used by the tests of 002_driver, 003_sdk and
 * 004_widget. It is not a rebuild of the server: it keeps just the state a login flow needs and answers
 * from its inputs.
 */
package se.braveto.identityserver.stubs;

import java.net.URI;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in for the identity server that the HAAPI driver, SDK and widget talk to: an HTTP server on
 * 127.0.0.1 (Jetty), started by a test with {@code new IdentityServerStandIn(settings).start()} or by
 * {@link #main}.
 *
 * <p>Endpoints (paths relative to {@link #baseUri()}):
 * <ul>
 * <li>{@value #TOKEN_PATH}: grants {@code client_credentials} (DPoP-bound HAAPI tokens, {@code scope=dcr}
 * tokens), {@code authorization_code} and {@code refresh_token} (either may ask for a narrower {@code scope});
 * clients authenticate by Basic secret,
 * {@code client_secret}, a signed JWT client assertion, a CAT (attestation), or a TLS client certificate on the
 * HTTPS connector;</li>
 * <li>{@value #CAT_PATH}: GET gives an attestation challenge, POST turns an attestation chain into a CAT;</li>
 * <li>{@value #AUTHORIZE_PATH} and the relative {@code /authn/...} hrefs of its steps: the HAAPI flow
 * ({@code Set-Session-Id}/{@code Session-Id}), see {@link HaapiFlow};</li>
 * <li>{@value #REVOKE_PATH}: token revocation; {@value #REGISTER_PATH}: dynamic client registration.</li>
 * </ul>
 *
 * <p>Settings are plain fields of {@link Settings}; the defaults hold the test user {@value #USER_NAME} /
 * {@value #PASSWORD} and the clients {@value #ATTESTATION_CLIENT} (attestation only), {@value #SECRET_CLIENT}
 * (secret {@value #CLIENT_SECRET}, may also attest, may get {@code scope=dcr}), {@value #JWT_CLIENT} (JWT
 * assertions signed with the shared key {@value #JWT_SHARED_SECRET}), {@value #MTLS_CLIENT} (TLS client
 * certificate) and {@value #TEMPLATE_CLIENT} (the DCR template, a {@code software_id}).
 */
public final class IdentityServerStandIn implements AutoCloseable {

    public static final String TOKEN_PATH = "/oauth/token";
    public static final String CAT_PATH = TOKEN_PATH + "/cat";
    public static final String AUTHORIZE_PATH = "/oauth/authorize";
    public static final String REVOKE_PATH = "/oauth/revoke";
    public static final String REGISTER_PATH = "/oauth/register";

    public static final String HAAPI_SCOPE = "urn:se:braveto:scopes:haapi";
    public static final String DCR_SCOPE = "dcr";

    public static final String USER_NAME = "alice";
    public static final String PASSWORD = "Password1";
    public static final String ATTESTATION_CLIENT = "haapi-attestation-client";
    public static final String SECRET_CLIENT = "haapi-secret-client";
    public static final String CLIENT_SECRET = "Secret1";
    public static final String JWT_CLIENT = "haapi-jwt-client";
    public static final String JWT_SHARED_SECRET = "a-shared-secret-for-signed-jwt-client-assertions-of-64-bytes-len";
    public static final String MTLS_CLIENT = "haapi-mtls-client";
    public static final String TEMPLATE_CLIENT = "haapi-template-client";

    /** A registered client and the ways it may authenticate; a field left null/false is a way it may not use. */
    public static final class Client {
        public final String id;
        /** Basic authentication or the {@code client_secret} parameter. */
        public String secret;
        /** Shared key of HS256/HS384/HS512 client assertions ({@code client_assertion_type} jwt-bearer). */
        public String jwtSharedSecret;
        /** Public key of RS/PS/ES client assertions. */
        public PublicKey jwtPublicKey;
        /** A TLS client certificate that the HTTPS connector's trust store accepts. */
        public boolean mtls;
        /** A CAT from {@value #CAT_PATH}, as {@code client_assertion} or {@code client_attestation}. */
        public boolean attestation;
        /** A template for dynamic client registration ({@code software_id}). */
        public boolean template;
        /** The scopes it may get, space separated. */
        public String scope = "openid " + HAAPI_SCOPE;
        /** When set, the error (e.g. {@code access_denied}) that its client-credentials requests get (400). */
        public String refusal;

        public Client(String id) {
            this.id = id;
        }
    }

    /**
     * Settings of a stand-in. The clients are taken when the stand-in is made, the connectors when it starts;
     * the other fields are read as requests come.
     */
    public static final class Settings {
        /** Port of the HTTP connector, 0 for a free one. */
        public int port;
        public String userName = USER_NAME;
        public String password = PASSWORD;
        public final Map<String, Client> clients = new LinkedHashMap<>();
        /** The first token request whose DPoP proof carries no nonce of ours gets {@code use_dpop_nonce} (400). */
        public boolean dpopNonceChallenge;
        /** The first authorize request whose DPoP proof carries no nonce of ours gets a 401 nonce challenge. */
        public boolean resourceNonceChallenge;
        /** Lifetime of access tokens, in seconds. */
        public int accessTokenLifetime = 300;
        /** How many polls of a polling authenticator answer "pending" before one answers "done". */
        public int pendingPolls = 1;
        /** Relying party id of the WebAuthn authenticator; passkeys from {@code https://<id>} are accepted. */
        public String relyingPartyId = "localhost";
        /**
         * Base64url SHA-256 hashes of the signing certificates of the apps whose passkeys (origin
         * {@code android:apk-key-hash:<hash>}) are accepted; null accepts any app.
         */
        public Set<String> appKeyHashes;
        /** Roots that an attestation chain must end in; null accepts any chain that is signed in order. */
        public Set<X509Certificate> attestationRoots;
        /** Port of the HTTPS connector (0 for a free one); it runs only when {@link #httpsKeyStore} is set. */
        public int httpsPort;
        /** Server key and certificate of the HTTPS connector. */
        public KeyStore httpsKeyStore;
        public char[] httpsKeyStorePassword;
        /** Trust store for TLS client certificates (mTLS); null asks for none. */
        public KeyStore clientTrustStore;

        public Settings() {
            client(ATTESTATION_CLIENT).attestation = true;
            Client secret = client(SECRET_CLIENT);
            secret.secret = CLIENT_SECRET;
            secret.attestation = true;
            secret.scope += " " + DCR_SCOPE;
            client(JWT_CLIENT).jwtSharedSecret = JWT_SHARED_SECRET;
            client(MTLS_CLIENT).mtls = true;
            client(TEMPLATE_CLIENT).template = true;
        }

        /** The client of this id, added with no way to authenticate when it is new. */
        public Client client(String id) {
            return clients.computeIfAbsent(id, Client::new);
        }
    }

    final Settings settings;
    /** Clients of the settings and those registered by DCR. */
    final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final TokenEndpoint tokenEndpoint;
    private final HaapiFlow haapiFlow;
    private Server server;
    private ServerConnector http;
    private ServerConnector https;

    public IdentityServerStandIn(Settings settings) {
        this.settings = settings;
        clients.putAll(settings.clients);
        tokenEndpoint = new TokenEndpoint(this);
        haapiFlow = new HaapiFlow(this, tokenEndpoint);
    }

    public IdentityServerStandIn() {
        this(new Settings());
    }

    public IdentityServerStandIn start() throws Exception {
        server = new Server();
        http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        http.setPort(settings.port);
        server.addConnector(http);
        if (settings.httpsKeyStore != null) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStore(settings.httpsKeyStore);
            ssl.setKeyStorePassword(new String(settings.httpsKeyStorePassword));
            if (settings.clientTrustStore != null) {
                ssl.setTrustStore(settings.clientTrustStore);
                ssl.setWantClientAuth(true);
            }
            HttpConfiguration configuration = new HttpConfiguration();
            configuration.addCustomizer(new SecureRequestCustomizer(false, false, -1, false));
            https = new ServerConnector(server, ssl, new HttpConnectionFactory(configuration));
            https.setHost("127.0.0.1");
            https.setPort(settings.httpsPort);
            server.addConnector(https);
        }
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                Exchange exchange = new Exchange(request, response, callback);
                try {
                    route(exchange);
                } catch (Exchange.Refusal refusal) {
                    refusal.sendTo(exchange);
                } catch (RuntimeException e) {
                    exchange.json(500, Exchange.object("error", "server_error",
                            "error_description", String.valueOf(e)));
                }
                return true;
            }
        });
        server.start();
        return this;
    }

    private void route(Exchange exchange) throws Exception {
        String path = exchange.path;
        switch (path) {
            case TOKEN_PATH -> tokenEndpoint.token(exchange);
            case CAT_PATH -> tokenEndpoint.cat(exchange);
            case REVOKE_PATH -> tokenEndpoint.revoke(exchange);
            case REGISTER_PATH -> tokenEndpoint.register(exchange);
            default -> {
                if (path.startsWith(AUTHORIZE_PATH) || path.startsWith(HaapiFlow.AUTHN_PATH)) {
                    haapiFlow.handle(exchange);
                } else {
                    exchange.json(404, Exchange.object("error", "not_found", "error_description", path));
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** {@code http://127.0.0.1:<port>}, with no trailing slash. */
    public URI baseUri() {
        return URI.create("http://127.0.0.1:" + http.getLocalPort());
    }

    /** {@code https://127.0.0.1:<port>} of the HTTPS connector, or null when it is not configured. */
    public URI httpsBaseUri() {
        return https == null ? null : URI.create("https://127.0.0.1:" + https.getLocalPort());
    }

    public URI tokenEndpoint() {
        return URI.create(baseUri() + TOKEN_PATH);
    }

    public URI catEndpoint() {
        return URI.create(baseUri() + CAT_PATH);
    }

    public URI authorizationEndpoint() {
        return URI.create(baseUri() + AUTHORIZE_PATH);
    }

    public URI revocationEndpoint() {
        return URI.create(baseUri() + REVOKE_PATH);
    }

    public URI registrationEndpoint() {
        return URI.create(baseUri() + REGISTER_PATH);
    }

    /** The client of this id, from the settings or registered by DCR; null if unknown. */
    public Client client(String id) {
        return id == null ? null : clients.get(id);
    }

    /**
     * Starts a stand-in with the default settings on the port given as the first argument or the system
     * property {@code identityserver.port} (default 8443), prints its endpoints and runs until killed.
     */
    public static void main(String[] args) throws Exception {
        Settings settings = new Settings();
        settings.port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("identityserver.port", "8443"));
        IdentityServerStandIn standIn = new IdentityServerStandIn(settings).start();
        System.out.println("Identity server stand-in on " + standIn.baseUri());
        System.out.println("  token endpoint:         " + standIn.tokenEndpoint());
        System.out.println("  attestation (CAT):      " + standIn.catEndpoint());
        System.out.println("  authorization endpoint: " + standIn.authorizationEndpoint());
        System.out.println("  revocation endpoint:    " + standIn.revocationEndpoint());
        System.out.println("  registration endpoint:  " + standIn.registrationEndpoint());
        System.out.println("  test user: " + settings.userName + " / " + settings.password
                + "; clients: " + String.join(", ", settings.clients.keySet()));
        standIn.server.join();
    }
}
