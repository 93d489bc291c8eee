package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * Represents the required attributes for passing a request object (authorization request) via reference.
 * <p>
 * The request object will be fetched from a specified URL.
 */
public final class ByRefRequestObjectAttributes extends MapAttributeValue
{
    public static final String HTTP_CLIENT_ID = "http_client_id";
    public static final String ALLOWED_REQUEST_URLS = "allowed_request_urls";
    public static final String ALLOW_UNSIGNED_FOR = "allow_unsigned_for";
    public static final boolean DEFAULT_ALLOW_UNSIGNED_FOR = false;
    private static final String TYPE_NAME = "ByRefRequestObject";
    /**
     * The closed set of keys this type accepts; adding a new attribute means adding its constant
     * here too, or the constructor will reject it.
     */
    private static final Set<String> KEYS = Set.of(HTTP_CLIENT_ID, ALLOWED_REQUEST_URLS, ALLOW_UNSIGNED_FOR);

    @Nullable
    private final String _httpClientId;
    @Nullable
    private final List<String> _allowedRequestUrls;
    @Nullable
    private final Boolean _allowUnsignedFor;

    /**
     * Constructs the {@code ByRefRequestObjectAttributes} with the provided attributes.
     *
     * @param attributes The attributes to be used when instantiating {@code ByRefRequestObjectAttributes}.
     */
    private ByRefRequestObjectAttributes(Iterable<Attribute> attributes) {
        super(attributes);

        // Unknown keys are rejected before any field is read, so a misspelled or foreign key fails
        // construction instead of being silently ignored.
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _httpClientId = AttributeValueHelper.getStringValue(get(HTTP_CLIENT_ID));
        // Read through the unique-strings helper, so the stored value is whatever that helper
        // yields for a repeated URL; the field stays null when the key is absent.
        _allowedRequestUrls = AttributeValueHelper.getListOfUniqueStringsValue(get(ALLOWED_REQUEST_URLS));
        // Kept as a boxed Boolean so "not set" (null) stays distinct from an explicit false.
        _allowUnsignedFor = AttributeValueHelper.getBooleanValue(get(ALLOW_UNSIGNED_FOR));
    }

    /**
     * Creates a new {@code ByRefRequestObjectAttributes} instance with the provided allowed request URLs, optional
     * identifier of the {@code HttpClient} to be used for fetching the request object and flag to indicate
     * that unsigned request object is allowed.<p>
     *
     * Note that the list of allowed request URLs is required.
     *
     * @param allowedRequestUrls The request URLs that the authorization server will accept when receiving an
     *                           authorization request by reference.
     * @param httpClientId {@code HttpClient} identifier referring to a
     *                     {@link se.braveto.identityserver.sdk.http.HttpClient} with a specific configuration that will
     *                     be used when requesting the request object.
     * @param allowUnsignedFor Flag to indicate that unsigned request object is allowed.
     */
    public static ByRefRequestObjectAttributes of(
            Collection<String> allowedRequestUrls,
            @Nullable String httpClientId,
            @Nullable Boolean allowUnsignedFor) {
        // Capacity 3 matches the maximum number of keys this type can hold.
        ArrayList<Attribute> attributes = new ArrayList<>(3);
        // Always added, even when the collection is empty, since the allowed URLs are the one
        // required attribute.
        attributes.add(Attribute.of(ALLOWED_REQUEST_URLS, allowedRequestUrls));

        // Optional values are left out entirely rather than stored as null, so the getters return
        // null for them.
        if (httpClientId != null) {
            attributes.add(Attribute.of(HTTP_CLIENT_ID, httpClientId));
        }
        if (allowUnsignedFor != null) {
            attributes.add(Attribute.of(ALLOW_UNSIGNED_FOR, allowUnsignedFor));
        }

        return new ByRefRequestObjectAttributes(attributes);
    }

    /**
     * Creates a new {@code ByRefRequestObjectAttributes} instance from the given {@code Iterable<Attribute>}. If the
     * attributes parameter is {@code null}, this method will return {@code null}.
     *
     * @param attributes The attributes to be used when instantiating {@code ByRefRequestObjectAttributes}.
     * @return A new {@code ByRefRequestObjectAttributes} instance if the attributes parameter is  not {@code null},
     * otherwise {@code null}.
     */
    @Nullable
    public static ByRefRequestObjectAttributes of(@Nullable Iterable<Attribute> attributes) {
        // Delegates to the shared factory, which hands back null for a null input instead of
        // throwing.
        return of(attributes, ByRefRequestObjectAttributes.class, ByRefRequestObjectAttributes::new);
    }

    /**
     * Retrieves a list of allowed request URLs.
     *
     * @return A list of allowed request URLs if initialized, otherwise {@code null}.
     */
    @Nullable
    public Collection<String> getAllowedRequestUrls() {
        return _allowedRequestUrls;
    }

    /**
     * Retrieves the optional identifier for the {@link se.braveto.identityserver.sdk.http.HttpClient} instance used
     * for fetching a request object.
     *
     * @return The identifier for the {@code HttpClient} instance used for fetching a request object, otherwise {@code null}.
     */
    @Nullable
    public String getHttpClientId() {
        return _httpClientId;
    }

    /**
     * Indicates if unsigned request object is allowed.
     *
     * @return {@code true} if unsigned request object is allowed otherwise {@code false}. If not initialized,
     *         returns {@code null}.
     */
    @Nullable
    public Boolean allowUnsignedFor() {
        return _allowUnsignedFor;
    }

    /**
     * Returns this when allow_unsigned_for is set, so callers can detect with == that nothing changed; otherwise a
     * copy with it set to {@link #DEFAULT_ALLOW_UNSIGNED_FOR}.
     */
    public ByRefRequestObjectAttributes withDefaults() {
        if (_allowUnsignedFor != null) {
            return this;
        }

        return new ByRefRequestObjectAttributes(with(Attribute.of(ALLOW_UNSIGNED_FOR, DEFAULT_ALLOW_UNSIGNED_FOR)));
    }
}
