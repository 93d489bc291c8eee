package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueException;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.TypedMapAttributeValue;

/**
 * Represents the attributes needed to verify client attestation
 */
public final class ClientAttestationAttributes extends MapAttributeValue
        implements TypedMapAttributeValue<ClientAttestationAttributes> {

    public static final String TYPE = "type";
    public static final String POLICY_ID = "policy_id";
    public static final String PACKAGE_NAMES = "package_names";
    public static final String SIGNATURE_FINGERPRINTS = "signature_fingerprints";
    public static final String APP_ID = "app_id";
    public static final String DISABLE_VALIDATION = "disable_validation";
    private static final Set<String> WEB_KEYS = Set.of(TYPE, POLICY_ID, DISABLE_VALIDATION);
    private static final Set<String> IOS_KEYS = Set.of(TYPE, POLICY_ID, APP_ID, DISABLE_VALIDATION);
    private static final Set<String> ANDROID_KEYS = Set.of(TYPE, POLICY_ID, PACKAGE_NAMES, SIGNATURE_FINGERPRINTS,
            DISABLE_VALIDATION);
    private static final Set<String> DISABLED_KEYS = Set.of(TYPE);
    /**
     * Shared instance returned by ofDisabled; it is built during class initialisation, which
     * relies on AttestationType and its attribute being usable at that point.
     */
    private static final ClientAttestationAttributes DISABLED =
            new ClientAttestationAttributes(List.of(AttestationType.DISABLE.attribute));
    private final ClientAttestation _clientAttestation;

    /**
     * Indicates all possible attestation types.
     */
    public enum AttestationType
    {
        /**
         * Web attestation
         */
        WEB,
        /**
         * Native android attestation
         */
        ANDROID,
        /**
         * Native IOS attestation
         */
        IOS,
        /**
         * No attestation verification
         */
        DISABLE;

        /**
         * The discriminator attribute for each type, holding the constant's own name, e.g. WEB
         * gives type = "WEB"; createClientAttestation switches on exactly these names.
         */
        final Attribute attribute = Attribute.of(TYPE, name());
    }

    /**
     * The type names in the database schema
     */
    public static final class Types {
        /**
         * The type name used in the database for web attestation
         */
        public static final String WEB = "WebAttestation";
        /**
         * The type name used in the database for Android attestation
         */
        public static final String ANDROID = "AndroidAttestation";
        /**
         * The type name used in the database for iOS attestation
         */
        public static final String IOS = "IosAttestation";
        /**
         * The type name used in the database for disabled attestation
         */
        public static final String DISABLED = "NoAttestation";
    }

    /**
     * Represents a client attestation implementation
     */
    public sealed interface ClientAttestation permits WebAttestation, IosAttestation, AndroidAttestation,
            DisabledAttestation{

        /**
         * @return The {@link AttestationType}
         */
        AttestationType getAttestationType();

        /**
         * A match method to minimize type specific typecasting. Call the correct {@link Function} / {@link Supplier}
         * depending of the type of {@link ClientAttestation}. The result of the called {@link Function} / {@link Supplier}
         * will be the result of this method.
         *
         * @param onWeb          Method to be called if this attestation is of type {@link WebAttestation}
         * @param onIos          Method to be called if this attestation is of type {@link IosAttestation}
         * @param onAndroid      Method to be called if this attestation is of type {@link AndroidAttestation}
         * @param onNoAuth       Method to be called if this attestation is of type {@link DisabledAttestation}
         * @param <T>            The type of the result of one of the match methods.
         * @return The result of the called match method.
         */
        <T> T match(Function<WebAttestation, T> onWeb,
                    Function<IosAttestation, T> onIos,
                    Function<AndroidAttestation, T> onAndroid,
                    Supplier<T> onNoAuth);
    }

    /**
     * The type is read first because it decides which keys are valid and which record is built.
     */
    private ClientAttestationAttributes(Iterable<Attribute> attributes) {
        super(attributes);
        var type = AttributeValueHelper.getStringValue(get(TYPE));
        // A missing type fails at once, since without it neither the record nor the allowed key
        // set can be chosen.
        if (type == null) {
            throw new AttributeValueException(TYPE, "type is missing");
        }
        // Order matters: the record is built before the key check, so an unknown type is reported
        // as an invalid type rather than as unexpected keys.
        _clientAttestation = createClientAttestation(type);
        // Keys are checked against the resolved type, e.g. an iOS value carrying package_names is
        // rejected even though that key is valid for Android.
        validateKeys( _clientAttestation.getAttestationType());
    }

    /**
     * The case labels must stay equal to the AttestationType names; any other string, including
     * different letter case, is rejected with an error naming the type.
     */
    private ClientAttestation createClientAttestation(String type) {
        return switch (type) {
            // A missing policy_id is not rejected here; it yields a record with a null policyId.
            case "WEB" ->
                    new WebAttestation(AttributeValueHelper.getStringValue(get(POLICY_ID)));
            case "IOS" ->
                    new IosAttestation(AttributeValueHelper.getStringValue(get(POLICY_ID)),
                                       AttributeValueHelper.getStringValue(get(APP_ID)));
            case "ANDROID" ->
                    new AndroidAttestation(AttributeValueHelper.getStringValue(get(POLICY_ID)),
                                           AttributeValueHelper.getListOfUniqueStringsValue(
                                                   get(PACKAGE_NAMES)),
                                           AttributeValueHelper.getListOfUniqueStringsValue(
                                                   get(SIGNATURE_FINGERPRINTS)));
            // Returns the singleton, so no other keys are read for a disabled attestation.
            case "DISABLE" -> DisabledAttestation.INSTANCE;
            default -> throw new AttributeValueException(TYPE,
                                                         "invalid value for ClientAttestation 'type': " + type);
        };
    }
    private void validateKeys(AttestationType attestationType) {
        // Every AttestationType constant has a case; adding a type needs a case here as well as a
        // key set and a schema name in Types.
        switch (attestationType) {
            case WEB -> AttributeValueHelper.ensureOnlyKeys(Types.WEB, WEB_KEYS, keys());
            case ANDROID -> AttributeValueHelper.ensureOnlyKeys(Types.ANDROID, ANDROID_KEYS, keys());
            case IOS -> AttributeValueHelper.ensureOnlyKeys(Types.IOS, IOS_KEYS, keys());
            case DISABLE -> AttributeValueHelper.ensureOnlyKeys(Types.DISABLED, DISABLED_KEYS, keys());
        }
    }

    /**
     * Creates a new instance of {@code ClientAttestationAttributes} with the provided attributes as key-value pairs.
     * This allows for a dynamic creation of a new set of attributes.
     *
     * @param attributes The attributes, represented as an {@code Iterable<Attribute>}, to be used for creating a new instance.
     * @return A new {@code ClientAttestationAttributes} instance with the provided attributes.
     */
    public static ClientAttestationAttributes of(Iterable<Attribute> attributes) {
        return of(attributes, ClientAttestationAttributes.class, ClientAttestationAttributes::new);
    }

    /**
     * Creates a new instance of {@code ClientAttestationAttributes} by updating the existing attributes with the given
     * set of attributes.
     * <p>
     * Any overlapping attributes from the provided set will override the existing ones with the same name/key.
     * Attributes that are not present in the provided set will remain unchanged.
     * </p>
     *
     * @param attributes The attributes to be used to update the existing ones in the {@code ClientAttestationAttributes}
     *                   instance.
     * @return A new {@code ClientAttestationAttributes} instance with the updated set of attributes.
     */
    @Override
    public ClientAttestationAttributes withAll(Iterable<Attribute> attributes) {
        // Capacity 4 matches the largest key set, which is the Android one.
        final var result = new ArrayList<Attribute>(4);

        // Merges the current and updated attributes into result; the result is then checked again
        // by the constructor.
        TypedMapAttributeValue.merge(TypedMapAttributeValue.Merger.into(result)
                .withCurrent(this)
                .withUpdates(attributes)
                .withUnionTypeDiscriminator(container -> container.contains(TYPE)
                        ? container.get(TYPE)
                        : _clientAttestation.getAttestationType().attribute));

        return new ClientAttestationAttributes(result);
    }

    /**
     * Creates {@link ClientAttestationAttributes} with {@link AttestationType#WEB}
     */
    public static ClientAttestationAttributes ofWeb(@Nullable String policyId) {
        // Capacity 2 covers the type plus the optional policy id.
        final var attributes = new ArrayList<Attribute>(2);
        attributes.add(AttestationType.WEB.attribute);
        // A null policy id is left out rather than stored as null.
        if (policyId != null) {
            attributes.add(Attribute.of(POLICY_ID, policyId));
        }

        return new ClientAttestationAttributes(attributes);
    }

    /**
     * Creates {@link ClientAttestationAttributes} with {@link AttestationType#IOS}
     */
    public static ClientAttestationAttributes ofIos(String appId, @Nullable String policyId) {
        final var attributes = new ArrayList<Attribute>(3);
        attributes.add(AttestationType.IOS.attribute);
        // The app id is always added; only the policy id is optional.
        attributes.add(Attribute.of(APP_ID, appId));
        if (policyId != null) {
            attributes.add(Attribute.of(POLICY_ID, policyId));
        }

        return new ClientAttestationAttributes(attributes);
    }

    /**
     * Creates {@link ClientAttestationAttributes} with {@link AttestationType#ANDROID}
     */
    public static ClientAttestationAttributes ofAndroid(Collection<String> packageNames,
                                                        Collection<String> signatureFingerprints,
                                                        @Nullable String policyId) {
        final var attributes = new ArrayList<Attribute>(4);
        attributes.add(AttestationType.ANDROID.attribute);
        if (policyId != null) {
            attributes.add(Attribute.of(POLICY_ID, policyId));
        }

        // Both Android collections are always added, while the policy id is optional.
        attributes.add(Attribute.of(PACKAGE_NAMES, packageNames));
        attributes.add(Attribute.of(SIGNATURE_FINGERPRINTS, signatureFingerprints));

        return new ClientAttestationAttributes(attributes);
    }

    /**
     * Creates {@link ClientAttestationAttributes} with {@link AttestationType#DISABLE}
     */
    public static ClientAttestationAttributes ofDisabled() {
        // Always the same shared instance, so identity comparison holds between disabled values.
        return DISABLED;
    }

    /**
     * @return The {@link ClientAttestation} configuration.
     */
    public ClientAttestation getClientAttestation() {
        return _clientAttestation;
    }

    /**
     * @return The {@link AttestationType} for this {@link ClientAttestationAttributes}
     */
    public AttestationType getAttestationType() {
        // Delegates to the record, so the type always agrees with the variant built in the
        // constructor.
        return _clientAttestation.getAttestationType();
    }

    /**
     * Represents web attestation
     *
     * @param policyId The ID of the attestation policy to use
     */
    public record WebAttestation(String policyId) implements ClientAttestation {

        /**
         * Returns {@link AttestationType#WEB}
         */
        @Override
        public AttestationType getAttestationType() {
            return AttestationType.WEB;
        }

        /**
         * Each variant calls exactly one branch, which gives exhaustive dispatch without casts.
         */
        @Override
        public <T> T match(Function<WebAttestation, T> onWeb,
                           Function<IosAttestation, T> onIos,
                           Function<AndroidAttestation, T> onAndroid,
                           Supplier<T> onNoAuth) {
            return onWeb.apply(this);
        }
    }

    /**
     * Represents ios attestation
     *
     * @param policyId The ID of the attestation policy to use
     * @param appId    The ID of the app
     */
    public record IosAttestation(String policyId, String appId) implements ClientAttestation {

        /**
         * Returns {@link AttestationType#IOS}
         */
        @Override
        public AttestationType getAttestationType() {
            return AttestationType.IOS;
        }

        @Override
        public <T> T match(Function<WebAttestation, T> onWeb,
                           Function<IosAttestation, T> onIos,
                           Function<AndroidAttestation, T> onAndroid,
                           Supplier<T> onNoAuth) {
            return onIos.apply(this);
        }
    }

    /**
     * Represents android attestation
     *
     * @param policyId              The ID of the attestation policy to use
     * @param packageNames          The allowed package names for this client
     * @param signatureFingerprints The allowed signature fingerprints for this client
     */
    public record AndroidAttestation(String policyId, List<String> packageNames, List<String> signatureFingerprints)
            implements ClientAttestation {

        /**
         * Returns {@link AttestationType#ANDROID}
         */
        @Override
        public AttestationType getAttestationType() {
            return AttestationType.ANDROID;
        }

        @Override
        public <T> T match(Function<WebAttestation, T> onWeb,
                           Function<IosAttestation, T> onIos,
                           Function<AndroidAttestation, T> onAndroid,
                           Supplier<T> onNoAuth) {
            return onAndroid.apply(this);
        }
    }

    /**
     * Represents disabled client attestation.
     */
    public enum DisabledAttestation implements ClientAttestation {
        /**
         * Single instance, since a disabled attestation carries no data.
         */
        INSTANCE;

        /**
         * @return Returns {@link AttestationType#DISABLE}
         */
        @Override
        public AttestationType getAttestationType() {
            return AttestationType.DISABLE;
        }

        @Override
        public <T> T match(Function<WebAttestation, T> onWeb,
                           Function<IosAttestation, T> onIos,
                           Function<AndroidAttestation, T> onAndroid,
                           Supplier<T> onNoAuth) {
            return onNoAuth.get();
        }
    }
}
