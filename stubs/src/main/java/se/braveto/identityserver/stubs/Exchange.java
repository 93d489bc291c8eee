/*
 * Stand-in for the identity server (a sign-in service), used by the tests of 002_driver, 003_sdk and
 * 004_widget: one request and its answer.
 */
package se.braveto.identityserver.stubs;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/** One request and its answer; header names go out exactly as given, since the clients read them case-sensitively. */
final class Exchange {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Request request;
    final String method;
    final String path;
    private final Response response;
    private final Callback callback;
    private final List<HttpField> headers = new ArrayList<>();
    private Map<String, String> query;
    private Map<String, String> form;
    private String body;

    Exchange(Request request, Response response, Callback callback) {
        this.request = request;
        this.response = response;
        this.callback = callback;
        this.method = request.getMethod();
        this.path = Request.getPathInContext(request);
    }

    String header(String name) {
        return request.getHeaders().get(name);
    }

    String body() throws IOException {
        if (body == null) {
            body = Content.Source.asString(request, StandardCharsets.UTF_8);
        }
        return body;
    }

    Map<String, String> query() {
        if (query == null) {
            query = decode(request.getHttpURI().getQuery());
        }
        return query;
    }

    /** The form-encoded or JSON body of a POST (a GET has none); a JSON member that is no string is kept as JSON. */
    Map<String, String> form() throws IOException {
        if (form == null) {
            String type = header("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded") ? decode(body())
                    : type != null && type.startsWith("application/json") ? members(body()) : Map.of();
        }
        return form;
    }

    private static Map<String, String> members(String json) {
        Map<String, String> values = new LinkedHashMap<>();
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(member -> values.put(member.getKey(),
                member.getValue().isJsonPrimitive() ? member.getValue().getAsString() : member.getValue().toString()));
        return values;
    }

    /** A parameter of the body, else of the query. */
    String param(String name) throws IOException {
        String value = form().get(name);
        return value != null ? value : query().get(name);
    }

    /** {@code scheme://host:port} as the client addressed this server. */
    String origin() {
        URI uri = URI.create(request.getHttpURI().asString());
        int port = uri.getPort() != -1 ? uri.getPort() : Request.getServerPort(request);
        return uri.getScheme() + "://" + uri.getHost() + ":" + port;
    }

    X509Certificate[] clientCertificates() {
        Object data = request.getAttribute(EndPoint.SslSessionData.ATTRIBUTE);
        return data instanceof EndPoint.SslSessionData ssl ? ssl.peerCertificates() : null;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                values.putIfAbsent(name, value);
            }
        }
        return values;
    }

    /** Adds a response header, named exactly so. */
    Exchange header(String name, String value) {
        headers.add(new HttpField((HttpHeader) null, name, value));
        return this;
    }

    void json(int status, Object body) {
        send(status, "application/json", GSON.toJson(body));
    }

    void haapi(Object representation) {
        send(200, "application/vnd.auth+json", GSON.toJson(representation));
    }

    void problem(int status, Object problem) {
        send(status, "application/problem+json", GSON.toJson(problem));
    }

    void send(int status, String contentType, String text) {
        response.setStatus(status);
        for (HttpField field : headers) {
            response.getHeaders().add(field);
        }
        if (contentType != null) {
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
        }
        response.write(true, ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), callback);
    }

    /** A JSON object from name/value pairs, in order; pairs with a null value are left out. */
    static Map<String, Object> object(Object... namesAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return object;
    }

    /** An OAuth error answer that unwinds the handling of a request. */
    static final class Refusal extends Exception {
        final int status;
        final String error;
        final String wwwAuthenticate;
        final String dpopNonce;

        Refusal(int status, String error, String description) {
            this(status, error, description, null, null);
        }

        Refusal(int status, String error, String description, String wwwAuthenticate, String dpopNonce) {
            super(description, null, false, false);
            this.status = status;
            this.error = error;
            this.wwwAuthenticate = wwwAuthenticate;
            this.dpopNonce = dpopNonce;
        }

        void sendTo(Exchange exchange) {
            if (wwwAuthenticate != null) {
                exchange.header("www-authenticate", wwwAuthenticate);
            }
            if (dpopNonce != null) {
                exchange.header("dpop-nonce", dpopNonce);
            }
            exchange.json(status, object("error", error, "error_description", getMessage(),
                    "error_uri", "https://braveto.se/errors/" + error));
        }
    }
}
