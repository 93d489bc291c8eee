/*
 * Stand-in for the identity server (a sign-in service), used by the tests of 002_driver, 003_sdk and
 * 004_widget: the authorize endpoint and the HAAPI steps of a login.
 */
package se.braveto.identityserver.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static se.braveto.identityserver.stubs.Exchange.object;

/**
 * The authorize endpoint and the steps behind it, answered as {@code application/vnd.auth+json}. The first
 * answer carries {@code Set-Session-Id}; later requests carry {@code Session-Id} and the same DPoP-bound HAAPI
 * token. Hrefs are relative, as the SDK glues them to its base URI.
 *
 * <p>The flow: {@value IdentityServerStandIn#AUTHORIZE_PATH} answers an authenticator selector with
 * <ul>
 * <li>{@code html-form}: a username/password form (problems {@code incorrect-credentials} and
 * {@code invalid-input}) with a {@code forgot-password} link whose form answers a continue-same step, which
 * the form's {@code continueActions} go on with;</li>
 * <li>{@code bankid}: a polling step with a {@code bankid} client operation and a QR image link
 * ({@code rel=activation}); {@code email}: the same polling with no client operation;</li>
 * <li>{@code passkeys}: a {@code webauthn-registration} client operation while the test user has no passkey,
 * then {@code webauthn-authentication} (with a link to register another); what comes back is checked by
 * {@link WebAuthn};</li>
 * <li>{@code external}: an {@code external-browser-flow} client operation; the browser page
 * ({@value #BROWSER_PATH}) redirects to the app's redirect URI with a {@code nonce}, which the app posts back;</li>
 * <li>{@code app}: the same with a client operation that the SDK knows only as generic ({@code launch-app}),
 * whose href carries the redirect URI itself.</li>
 * </ul>
 * Each ends in a redirection step (a hidden-field form of kind redirect) to {@value #CONTINUE_PATH}, which
 * answers an {@code oauth-authorization-response} with a code bound to the client and its redirect URI.
 */
final class HaapiFlow {

    static final String AUTHN_PATH = "/authn";
    static final String SELECT_PATH = "/authn/authenticate";
    static final String FORM_PATH = SELECT_PATH + "/html-form";
    static final String FORGOT_PATH = FORM_PATH + "/forgot-password";
    static final String PASSKEYS_PATH = SELECT_PATH + "/passkeys";
    static final String PASSKEYS_REGISTRATION_PATH = PASSKEYS_PATH + "/registration";
    static final String EXTERNAL_PATH = SELECT_PATH + "/external";
    static final String APP_PATH = SELECT_PATH + "/app";
    static final String BROWSER_PATH = "/authn/external/browser";
    static final String CONTINUE_PATH = IdentityServerStandIn.AUTHORIZE_PATH + "/continue";
    private static final List<String> POLLING = List.of("bankid", "email");
    private static final String FORM_ENCODED = "application/x-www-form-urlencoded";
    private static final String PROBLEMS = "https://braveto.se/problems/";

    /** What the server remembers of one login. */
    private static final class Session {
        final String id = TokenEndpoint.random(24);
        final String clientId;
        final String jkt;
        final String redirectUri;
        final String state;
        final String scope;
        String subject;
        String continueState;
        int polls;
        String autoStartToken;
        String challenge;
        String externalToken;
        String externalNonce;

        Session(String clientId, String jkt, String redirectUri, String state, String scope) {
            this.clientId = clientId;
            this.jkt = jkt;
            this.redirectUri = redirectUri;
            this.state = state;
            this.scope = scope;
        }
    }

    /** A passkey of the test user: its id, attachment and public key. */
    private record Passkey(String id, String attachment, PublicKey key) { }

    private final IdentityServerStandIn server;
    private final TokenEndpoint tokens;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Passkey> passkeys = new ArrayList<>();
    private final String userId = TokenEndpoint.random(16);

    HaapiFlow(IdentityServerStandIn server, TokenEndpoint tokens) {
        this.server = server;
        this.tokens = tokens;
    }

    void handle(Exchange x) throws Exception {
        if (x.path.equals(BROWSER_PATH)) {
            browser(x);
            return;
        }
        TokenEndpoint.AccessToken token = tokens.checkHaapiAccess(x);
        if (x.path.equals(IdentityServerStandIn.AUTHORIZE_PATH)) {
            authorize(x, token);
            return;
        }
        Session session = sessions.get(String.valueOf(x.header("Session-Id")));
        if (session == null || !session.jkt.equals(token.jkt()) || !session.clientId.equals(token.clientId())) {
            x.problem(400, object("type", PROBLEMS + "mismatch-between-session-and-access-token",
                    "title", "The session is unknown or not that of the access token"));
            return;
        }
        String route = x.method + " " + x.path;
        switch (route) {
            case "GET " + SELECT_PATH -> x.haapi(selector());
            case "GET " + FORM_PATH -> x.haapi(loginForm());
            case "POST " + FORM_PATH -> login(x, session);
            case "GET " + FORGOT_PATH -> x.haapi(forgotForm());
            case "POST " + FORGOT_PATH -> forgot(x);
            case "GET " + PASSKEYS_PATH -> x.haapi(passkeys.isEmpty() ? registration(session) : assertion(session));
            case "GET " + PASSKEYS_REGISTRATION_PATH -> x.haapi(registration(session));
            case "POST " + PASSKEYS_REGISTRATION_PATH -> registered(x, session);
            case "POST " + PASSKEYS_PATH -> asserted(x, session);
            case "GET " + EXTERNAL_PATH -> x.haapi(externalBrowser(x, session, false));
            case "GET " + APP_PATH -> x.haapi(externalBrowser(x, session, true));
            case "POST " + EXTERNAL_PATH, "POST " + APP_PATH -> externalContinue(x, session);
            case "GET " + CONTINUE_PATH -> authorizationResponse(x, session);
            default -> {
                String[] parts = x.path.split("/");
                if (parts.length >= 4 && x.path.startsWith(SELECT_PATH + "/") && POLLING.contains(parts[3])) {
                    polling(x, session, parts[3], parts.length > 4 ? parts[4] : "");
                } else {
                    x.problem(404, object("type", PROBLEMS + "unexpected", "title", "No step at " + route));
                }
            }
        }
    }

    private void authorize(Exchange x, TokenEndpoint.AccessToken token) throws IOException {
        String clientId = x.param("client_id");
        String redirectUri = x.param("redirect_uri");
        String error = !token.clientId().equals(clientId) ? "invalid_client"
                : redirectUri == null ? "invalid_request"
                : !"code".equals(x.param("response_type")) ? "unsupported_response_type" : null;
        if (error != null) {
            x.problem(400, object("type", PROBLEMS + "error-authorization-response", "title", "Bad authorization request",
                    "error", error, "error_description", "client_id must be the token's client, redirect_uri is "
                            + "required and response_type must be code"));
            return;
        }
        List<String> allowed = List.of(server.client(clientId).scope.split(" "));
        String requested = x.param("scope");
        List<String> scope = new ArrayList<>();
        for (String one : (requested == null ? "openid" : requested).split(" +")) {
            if (allowed.contains(one)) {
                scope.add(one);
            }
        }
        Session session = new Session(clientId, token.jkt(), redirectUri, x.param("state"), String.join(" ", scope));
        sessions.put(session.id, session);
        x.header("Set-Session-Id", session.id);
        x.haapi(selector());
    }

    // ---- shapes

    private static Map<String, Object> form(String kind, String title, String href, String method,
                                            List<?> fields, Object properties) {
        return object("template", "form", "kind", kind, "title", title, "properties", properties,
                "model", object("href", href, "method", method, "type", FORM_ENCODED, "actionTitle", title,
                        "fields", fields));
    }

    /** The form with a JSON body, as the SDK posts a WebAuthn credential (a JSON object, not a string). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Map<String, Object> form) {
        ((Map<String, Object>) form.get("model")).put("type", "application/json");
        return form;
    }

    private static Map<String, Object> field(String name, String type, String label) {
        return object("name", name, "type", type, "label", label);
    }

    private static Map<String, Object> message(String text, String kind) {
        return object("text", text, "classList", List.of(kind));
    }

    private static Map<String, Object> clientOperation(String title, String name, Object arguments,
                                                       List<?> continueActions) {
        return object("template", "client-operation", "kind", "login", "title", title,
                "model", object("name", name, "arguments", arguments, "continueActions", continueActions,
                        "errorActions", List.of(form("cancel", "Choose another method", SELECT_PATH, "GET",
                                List.of(), null))));
    }

    private static Map<String, Object> step(String type, String viewName, List<?> actions, List<?> links,
                                            List<?> messages, Object properties) {
        return object("type", type, "metadata", object("viewName", viewName), "properties", properties,
                "actions", actions, "links", links, "messages", messages);
    }

    private static Map<String, Object> selector() {
        List<Object> options = new ArrayList<>();
        for (String[] option : new String[][] {{"html-form", "Username and password"}, {"bankid", "BankID"},
                {"email", "E-mail link"}, {"passkeys", "Passkeys"}, {"external", "Sign in with a browser"},
                {"app", "Sign in with another app"}}) {
            options.add(form("select-authenticator", option[1], SELECT_PATH + "/" + option[0], "GET", List.of(),
                    object("authenticatorType", option[0])));
        }
        return step("authentication-step", "views/select-authenticator/index",
                List.of(object("template", "selector", "kind", "authenticator-selector",
                        "title", "Select an authentication method", "model", object("options", options))),
                List.of(), List.of(), null);
    }

    /** After the user is known: a redirection step to the authorization response. */
    private static Map<String, Object> redirection(Session session) {
        session.continueState = TokenEndpoint.random(16);
        return step("redirection-step", "views/redirect",
                List.of(form("redirect", null, CONTINUE_PATH, "GET",
                        List.of(object("name", "state", "type", "hidden", "value", session.continueState)), null)),
                null, null, null);
    }

    private void authorizationResponse(Exchange x, Session session) throws IOException {
        String state = x.param("state");
        if (session.subject == null || session.continueState == null || !session.continueState.equals(state)) {
            x.problem(400, object("type", PROBLEMS + "unexpected", "title", "The login has not ended"));
            return;
        }
        session.continueState = null;
        sessions.remove(session.id);
        String code = tokens.issueCode(session.clientId, session.redirectUri, session.scope, session.subject);
        x.haapi(step("oauth-authorization-response", "views/authorization-response", null, null, null,
                object("code", code, "state", session.state, "scope", session.scope)));
    }

    // ---- username and password

    private static Map<String, Object> loginForm() {
        return step("authentication-step", "authenticator/html-form/authenticate/get",
                List.of(form("login", "Login", FORM_PATH, "POST",
                        List.of(field("userName", "username", "Username"), field("password", "password", "Password")),
                        null)),
                List.of(object("href", FORGOT_PATH, "rel", "forgot-password", "title", "Forgot your password?")),
                List.of(message("Sign in with your username and password", "info")), null);
    }

    private void login(Exchange x, Session session) throws IOException {
        if (missing(x, "userName", "password")) {
            return;
        }
        // In this stub only the single user in server.settings can sign in, and the password is
        // compared as plain text, whereas a real identity server checks the credentials against
        // its user store.
        if (!server.settings.userName.equals(x.param("userName"))
                || !server.settings.password.equals(x.param("password"))) {
            x.problem(400, object("type", PROBLEMS + "incorrect-credentials",
                    "title", "The username or password is incorrect",
                    "messages", List.of(message("The username or password is incorrect", "error"))));
            return;
        }
        session.subject = server.settings.userName;
        x.haapi(redirection(session));
    }

    /** Answers an invalid-input problem naming the empty fields, if any. */
    private static boolean missing(Exchange x, String... names) throws IOException {
        List<Object> invalid = new ArrayList<>();
        for (String name : names) {
            String value = x.param(name);
            if (value == null || value.isBlank()) {
                invalid.add(object("name", name, "reason", "missing", "detail", "Enter a value"));
            }
        }
        if (invalid.isEmpty()) {
            return false;
        }
        x.problem(400, object("type", PROBLEMS + "invalid-input", "title", "There are missing fields",
                "invalidFields", invalid));
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> forgotForm() {
        Map<String, Object> send = form("continue", "Send", FORGOT_PATH, "POST",
                List.of(field("userName", "username", "Username")), null);
        // What the continue-same answer to this form goes on with.
        ((Map<String, Object>) send.get("model")).put("continueActions",
                List.of(form("continue", "Continue to login", FORM_PATH, "GET", List.of(), null)));
        return step("authentication-step", "authenticator/html-form/forgot-password/get", List.of(send),
                List.of(object("href", FORM_PATH, "rel", "login", "title", "Back to login")),
                List.of(message("Enter your username to get a new password", "info")), null);
    }

    private void forgot(Exchange x) throws IOException {
        if (!missing(x, "userName")) {
            // No e-mail is sent here, and the answer is the same for any non-blank user name,
            // although its message says that instructions have been sent.
            x.haapi(step("continue-same-step", "authenticator/html-form/forgot-password/post", null, null,
                    List.of(message("If the account exists, an e-mail with instructions has been sent", "info")),
                    null));
        }
    }

    // ---- polling (bankid with its client operation and QR link, email without)

    private void polling(Exchange x, Session session, String type, String operation) throws IOException {
        String base = SELECT_PATH + "/" + type;
        switch (x.method + " " + operation) {
            case "GET " -> {
                session.polls = 0;
                session.autoStartToken = java.util.UUID.randomUUID().toString();
            }
            case "POST poll" -> {
                if (session.autoStartToken == null) {
                    x.problem(400, object("type", PROBLEMS + "unexpected", "title", "No polling has started"));
                    return;
                }
                // Here the login ends once the session has been polled more than
                // settings.pendingPolls times, with no one acting in the BankID app or opening any
                // e-mail link, unlike a real polling authenticator, which ends only when the user
                // completes the login there.
                if (++session.polls > server.settings.pendingPolls) {
                    session.subject = server.settings.userName;
                    session.autoStartToken = null;
                    Map<String, Object> done = redirection(session);
                    x.haapi(step("polling-step", "authenticator/" + type + "/wait/done", (List<?>) done.get("actions"),
                            null, null, object("status", "done")));
                    return;
                }
            }
            case "POST cancel" -> {
                session.autoStartToken = null;
                x.haapi(step("polling-step", "authenticator/" + type + "/wait/failed",
                        List.of(form("redirect", "Try again", SELECT_PATH, "GET", List.of(), null)), null,
                        List.of(message("The login was cancelled", "error")), object("status", "failed")));
                return;
            }
            default -> {
                x.problem(404, object("type", PROBLEMS + "unexpected", "title", "No step at " + x.path));
                return;
            }
        }
        Map<String, Object> poll = form("poll", null, base + "/poll", "POST", List.of(), null);
        List<Object> actions = new ArrayList<>();
        List<Object> links = new ArrayList<>();
        String text;
        if (type.equals("bankid")) {
            String token = session.autoStartToken;
            actions.add(clientOperation("Open BankID", "bankid", object(
                    "href", "bankid:///?autostarttoken=" + token + "&redirect=null",
                    "autoStartToken", token, "redirect", session.redirectUri), List.of(poll)));
            links.add(object("href", "data:image/png;base64," + qrImage(token + "/" + session.polls),
                    "rel", "activation", "type", "image/png", "title", "Scan the QR code with BankID"));
            text = "Start your BankID app";
        } else {
            text = "Open the link sent to your e-mail";
        }
        actions.add(poll);
        actions.add(form("cancel", "Cancel", base + "/cancel", "POST", List.of(), null));
        x.haapi(step("polling-step", "authenticator/" + type + "/wait/index", actions, links,
                List.of(message(text, "info")),
                object("status", "pending", "recipientOfCommunication", server.settings.userName)));
    }

    /** A small PNG of black and white cells made from the seed, standing in for a QR code. */
    private static String qrImage(String seed) throws IOException {
        int cells = 21;
        int scale = 4;
        byte[] bits = TokenEndpoint.sha256(seed.getBytes(StandardCharsets.UTF_8));
        BufferedImage image = new BufferedImage(cells * scale, cells * scale, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < cells; y++) {
            for (int x = 0; x < cells; x++) {
                int bit = (y * cells + x) % (bits.length * 8);
                boolean finder = (x < 7 || x >= cells - 7) && y < 7 || x < 7 && y >= cells - 7;
                boolean dark = finder ? Math.max(Math.abs((x % 14) - 3), Math.abs((y % 14) - 3)) != 2
                        : (bits[bit / 8] >> (bit % 8) & 1) == 1;
                int rgb = dark ? 0x000000 : 0xFFFFFF;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        image.setRGB(x * scale + dx, y * scale + dy, rgb);
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    // ---- WebAuthn

    private Map<String, Object> registration(Session session) {
        session.challenge = TokenEndpoint.random(32);
        List<Object> exclude = new ArrayList<>();
        for (Passkey passkey : passkeys) {
            exclude.add(object("type", "public-key", "id", passkey.id));
        }
        Map<String, Object> arguments = object(
                "credentialCreationOptions", object("publicKey", creationOptions(session, exclude, null)),
                "platformCredentialCreationOptions", object("publicKey",
                        creationOptions(session, exclude, "platform")),
                "crossPlatformCredentialCreationOptions", object("publicKey",
                        creationOptions(session, exclude, "cross-platform")));
        List<Object> fields = List.of(object("name", "credential", "type", "context"),
                object("name", "platformCredential", "type", "context"),
                object("name", "crossPlatformCredential", "type", "context"));
        return step("registration-step", "authenticator/passkeys/register/index",
                List.of(clientOperation("Register a passkey", "webauthn-registration", arguments,
                        List.of(json(form("continue", null, PASSKEYS_REGISTRATION_PATH, "POST", fields, null))))),
                List.of(), List.of(message("Register a passkey for " + server.settings.userName, "info")), null);
    }

    private Map<String, Object> creationOptions(Session session, List<Object> exclude, String attachment) {
        return object("rp", object("id", server.settings.relyingPartyId, "name", "Braveto"),
                "user", object("id", userId, "name", server.settings.userName,
                        "displayName", server.settings.userName),
                "challenge", session.challenge,
                "pubKeyCredParams", List.of(object("type", "public-key", "alg", -7),
                        object("type", "public-key", "alg", -257)),
                "excludeCredentials", exclude,
                "authenticatorSelection", object("authenticatorAttachment", attachment,
                        "residentKey", "preferred", "userVerification", "preferred"),
                "attestation", "none",
                "timeout", 120000);
    }

    private Map<String, Object> assertion(Session session) {
        session.challenge = TokenEndpoint.random(32);
        List<Object> allowed = new ArrayList<>();
        List<Object> platform = new ArrayList<>();
        List<Object> crossPlatform = new ArrayList<>();
        for (Passkey passkey : passkeys) {
            Map<String, Object> credential = object("type", "public-key", "id", passkey.id);
            allowed.add(credential);
            (passkey.attachment.equals("cross-platform") ? crossPlatform : platform).add(credential);
        }
        Map<String, Object> arguments = object(
                "credentialRequestOptions", object("publicKey", object("challenge", session.challenge,
                        "rpId", server.settings.relyingPartyId, "allowCredentials", allowed,
                        "userVerification", "preferred", "timeout", 120000)),
                "platformCredentials", platform, "crossPlatformCredentials", crossPlatform);
        return step("authentication-step", "authenticator/passkeys/authenticate/index",
                List.of(clientOperation("Sign in with a passkey", "webauthn-authentication", arguments,
                        List.of(json(form("continue", null, PASSKEYS_PATH, "POST",
                                List.of(object("name", "credential", "type", "context")), null))))),
                List.of(object("href", PASSKEYS_REGISTRATION_PATH, "rel", "register",
                        "title", "Register a new passkey")),
                List.of(), null);
    }

    private void registered(Exchange x, Session session) throws IOException {
        String attachment = "platform";
        String value = x.param("credential");
        if (value == null || value.isBlank()) {
            value = x.param("platformCredential");
        }
        if (value == null || value.isBlank()) {
            value = x.param("crossPlatformCredential");
            attachment = "cross-platform";
        }
        JsonObject credential = credential(x, session, value, "webauthn.create", "attestationObject");
        if (credential == null) {
            return;
        }
        PublicKey key;
        try {
            key = WebAuthn.registeredKey(server.settings.relyingPartyId, credential);
        } catch (GeneralSecurityException | RuntimeException e) {
            invalidCredential(x, e.getMessage());
            return;
        }
        if (credential.has("authenticatorAttachment")) {
            attachment = credential.get("authenticatorAttachment").getAsString()
                    .toLowerCase().replace('_', '-');
        }
        synchronized (passkeys) {
            passkeys.add(new Passkey(credential.get("id").getAsString(), attachment, key));
        }
        session.subject = server.settings.userName;
        x.haapi(redirection(session));
    }

    private void asserted(Exchange x, Session session) throws IOException {
        JsonObject credential = credential(x, session, x.param("credential"), "webauthn.get", "signature");
        if (credential == null) {
            return;
        }
        String id = credential.get("id").getAsString();
        Passkey passkey = passkeys.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
        if (passkey == null) {
            x.problem(400, object("type", PROBLEMS + "authentication-failed", "title", "Unknown passkey"));
            return;
        }
        try {
            WebAuthn.verifyAssertion(server.settings.relyingPartyId, credential, passkey.key);
        } catch (GeneralSecurityException | RuntimeException e) {
            x.problem(400, object("type", PROBLEMS + "authentication-failed", "title", e.getMessage()));
            return;
        }
        session.subject = server.settings.userName;
        x.haapi(redirection(session));
    }

    /**
     * The posted PublicKeyCredential if it is shaped as one (type, id = rawId, response with clientDataJSON of
     * this ceremony, challenge and an accepted origin, and the named part); else answers a problem and gives null.
     */
    private JsonObject credential(Exchange x, Session session, String value, String ceremony, String part)
            throws IOException {
        try {
            JsonObject credential = JsonParser.parseString(value).getAsJsonObject();
            JsonObject response = credential.getAsJsonObject("response");
            JsonObject clientData = JsonParser.parseString(new String(Base64.getUrlDecoder()
                    .decode(response.get("clientDataJSON").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] challenge = Base64.getUrlDecoder().decode(clientData.get("challenge").getAsString());
            boolean shaped = "public-key".equals(credential.get("type").getAsString())
                    && !credential.get("id").getAsString().isEmpty()
                    && credential.get("id").getAsString().equals(credential.get("rawId").getAsString())
                    && ceremony.equals(clientData.get("type").getAsString())
                    && session.challenge != null
                    && java.util.Arrays.equals(challenge, Base64.getUrlDecoder().decode(session.challenge))
                    && WebAuthn.originAccepted(server.settings, clientData.get("origin").getAsString())
                    && !response.get(part).getAsString().isEmpty();
            if (shaped) {
                session.challenge = null;
                return credential;
            }
        } catch (RuntimeException e) {
            // not shaped as a credential: answered below
        }
        invalidCredential(x, "Not a PublicKeyCredential of this " + ceremony);
        return null;
    }

    private static void invalidCredential(Exchange x, String detail) {
        x.problem(400, object("type", PROBLEMS + "invalid-input", "title", "The passkey answer is not valid",
                "invalidFields", List.of(object("name", "credential", "reason", "invalid", "detail", detail))));
    }

    // ---- external browser

    /**
     * An external-browser-flow operation, whose href the SDK extends with the redirect URI; or, when generic, one
     * that the SDK doesn't know, whose href holds the redirect URI already.
     */
    private static Map<String, Object> externalBrowser(Exchange x, Session session, boolean generic) {
        session.externalToken = TokenEndpoint.random(24);
        String href = x.origin() + BROWSER_PATH + "?token=" + session.externalToken;
        return step("authentication-step", "authenticator/" + (generic ? "app" : "external") + "/index",
                List.of(clientOperation(generic ? "Sign in with another app" : "Sign in with a browser",
                        generic ? "launch-app" : "external-browser-flow",
                        object("href", generic ? href + "&redirect_uri="
                                + URLEncoder.encode(session.redirectUri, StandardCharsets.UTF_8) : href),
                        List.of(form("continue", null, generic ? APP_PATH : EXTERNAL_PATH, "POST",
                                List.of(object("name", "nonce", "type", "context")), null)))),
                List.of(), List.of(), null);
    }

    /** The browser's page: the user counts as signed in there, and goes back to the app with a nonce. */
    private void browser(Exchange x) throws IOException {
        String token = x.param("token");
        String redirectUri = x.param("redirect_uri");
        Session session = token == null ? null : sessions.values().stream()
                .filter(s -> token.equals(s.externalToken)).findFirst().orElse(null);
        if (session == null || !session.redirectUri.equals(redirectUri)) {
            x.send(400, "text/plain", "Unknown login, or redirect_uri is not that of the authorization request");
            return;
        }
        session.externalToken = null;
        session.externalNonce = TokenEndpoint.random(24);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "nonce=" + session.externalNonce;
        x.header("Location", location).send(303, "text/plain", "Back to the app: " + location);
    }

    private void externalContinue(Exchange x, Session session) throws IOException {
        String nonce = x.param("nonce");
        if (session.externalNonce == null || !session.externalNonce.equals(nonce)) {
            x.problem(400, object("type", PROBLEMS + "authentication-failed",
                    "title", "The browser did not sign the user in"));
            return;
        }
        session.externalNonce = null;
        session.subject = server.settings.userName;
        x.haapi(redirection(session));
    }
}
