package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValue;
import se.braveto.identityserver.sdk.attribute.AttributeValueException;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.Meta;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;

/**
 * A representation of attributes for different device types.
 * <p>
 * This class handles, among others, these values:
 * <ul>
 *     <li>{@code deviceId} is an internal reference to the device, for example a card ID, device serial number or
 *     similar.</li>
 *     <li>{@code externalId} is a way to refer to the device externally, for example a hardware token's serial
 *     number.
 *     <li>{@code alias} is a user-provided nick name, for example "My personal phone", "My TPM device" etc.</li>
 * </ul>
 * Attributes that are not part of the Devices schema are kept as extra attributes.
 * <p>
 * This class is immutable.
 */
public final class DeviceAttributes extends ResourceAttributes<DeviceAttributes>
{
    private static final Logger _logger = Logger.getLogger(DeviceAttributes.class.getName());

    public static final String RESOURCE_TYPE = "Device";

    public static final String DEVICES_SCHEMA = "urn:se:braveto:scim:2.0:Devices";

    public static final String DEVICE_ID = "deviceId";
    public static final String ACCOUNT_ID = "accountId";
    public static final String ALIAS = "alias";
    public static final String FORM_FACTOR = "formFactor";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String EXPIRES_AT = "expiresAt";
    public static final String OWNER = "owner";
    public static final String ATTRIBUTES = "attributes";

    @Nullable
    private final String _deviceId;
    @Nullable
    private final String _accountId;
    @Nullable
    private final String _alias;
    @Nullable
    private final String _formFactor;
    @Nullable
    private final String _deviceType;
    @Nullable
    private final Instant _expiresAt;
    @Nullable
    private final String _owner;

    public static DeviceAttributes of(Iterable<Attribute> attributes)
    {
        return new DeviceAttributes(Attributes.of(attributes));
    }

    /**
     * Only non-null arguments become attributes, so a device built with all nulls has no deviceId
     * and getDeviceId will throw.
     */
    public static DeviceAttributes createDevice(@Nullable String id,
                                                @Nullable String deviceId,
                                                @Nullable String accountId,
                                                @Nullable String externalId,
                                                @Nullable String alias,
                                                @Nullable String formFactor,
                                                @Nullable String deviceType,
                                                @Nullable String owner,
                                                @Nullable Instant expiresAt,
                                                @Nullable Meta meta
    )
    {
        // Ten slots match the ten possible arguments, so the list never grows.
        List<Attribute> attributeList = new ArrayList<>(10);

        addIfNonNull(attributeList, "id", id);
        addIfNonNull(attributeList, DEVICE_ID, deviceId);
        addIfNonNull(attributeList, ACCOUNT_ID, accountId);
        addIfNonNull(attributeList, "externalId", externalId);
        addIfNonNull(attributeList, ALIAS, alias);
        addIfNonNull(attributeList, FORM_FACTOR, formFactor);
        addIfNonNull(attributeList, DEVICE_TYPE, deviceType);
        addIfNonNull(attributeList, OWNER, owner);

        if (expiresAt != null)
        {
            // Stored as a string so the constructor reads it back through Instant.parse.
            attributeList.add(Attribute.of(EXPIRES_AT, AttributeValue.formatAsStringAttributeValue(expiresAt)));
        }

        // The resource type is forced to Device regardless of what the given meta carries.
        if (meta != null)
        {
            //noinspection unchecked
            attributeList.add(Attribute.of("meta", meta.withResourceType(RESOURCE_TYPE)));
        }

        return new DeviceAttributes(Attributes.of(attributeList));
    }

    private static void addIfNonNull(List<Attribute> attributes, String attributeName, @Nullable String value)
    {
        if (value != null)
        {
            attributes.add(Attribute.of(attributeName, value));
        }
    }

    private DeviceAttributes(Attributes attributes)
    {
        super(attributes, DEVICES_SCHEMA);

        // A mutable copy, so removing known keys does not alter the shared attributes; whatever
        // remains counts as extra.
        Map<String, Object> map = new HashMap<>(attributes.toMap());

        // Common SCIM resource keys are dropped first so they are not reported as extra
        // attributes.
        map.remove("id");
        map.remove("meta");
        map.remove("schemas");
        map.remove("externalId");
        map.remove("lastModified");
        map.remove("created");

        // Each known key is removed as it is read, so only unknown keys are left in the map
        // afterwards.
        _deviceId = Device.nullOrOfType(String.class, map.remove(DEVICE_ID));
        _accountId = Device.nullOrOfType(String.class, map.remove(ACCOUNT_ID));
        _alias = Device.nullOrOfType(String.class, map.remove(ALIAS));
        _formFactor = Device.nullOrOfType(String.class, map.remove(FORM_FACTOR));
        _deviceType = Device.nullOrOfType(String.class, map.remove(DEVICE_TYPE));
        _owner = Device.nullOrOfType(String.class, map.remove(OWNER));

        // Accepted as epoch seconds when a Long, or as an ISO-8601 instant string, for example
        // 1700000000 or "2023-11-14T22:13:20Z"; any other type fails construction.
        @Nullable Object expiresAt = map.remove(EXPIRES_AT);

        if (expiresAt == null)
        {
            _expiresAt = null;
        }
        else if (expiresAt instanceof Long)
        {
            _expiresAt = Instant.ofEpochSecond((Long) expiresAt);
        }
        else if (expiresAt instanceof String)
        {
            // An unparsable string throws DateTimeParseException from the constructor.
            _expiresAt = Instant.parse((String) expiresAt);
        }
        else
        {
            throw new AttributeValueException(EXPIRES_AT,
                    "Wrong type: " + expiresAt.getClass().getName());
        }

        // Extra attributes are kept in the underlying set; here they are only logged.
        if (!map.isEmpty())
        {
            // Checked first so the map is not formatted into a string when FINER logging is off.
            if (_logger.isLoggable(Level.FINER))
            {
                _logger.finer(String.format("Attributes that " +
                        "are not a part of the Devices schema will be added as extra: %s", map));
            }
        }
    }

    /**
     * Lets inherited with methods return a DeviceAttributes, re-running the constructor's parsing
     * on the new set.
     */
    @Override
    protected DeviceAttributes from(Attributes attributes)
    {
        return new DeviceAttributes(attributes);
    }

    /**
     * Get the ID of the device.
     *
     * @return the device ID
     */
    public String getDeviceId()
    {
        // The field is nullable, but this getter never returns null; callers must expect
        // NoSuchElementException when deviceId is absent.
        if (_deviceId == null)
        {
            throw new NoSuchElementException("Missing attribute: " + DEVICE_ID);
        }

        return _deviceId;
    }

    /**
     * Get the account ID where this device is provisioned, if this device is provisioned to any account.
     *
     * @return the account ID or {@code null}
     */
    @Nullable
    public String getAccountId()
    {
        return _accountId;
    }

    /**
     * Get an alias, optionally defined by the user, for this device.
     *
     * @return an alias for the device
     */
    @Nullable
    public String getAlias()
    {
        return _alias;
    }

    /**
     * Get the form factor for this device.
     * <p>
     * These are open-ended, and it's up to the user to interpret the attribute, so an administrative client
     * should be able to handle any value that may occur.
     *
     * @return the form factor
     */
    @Nullable
    public String getFormFactor()
    {
        return _formFactor;
    }

    /**
     * Get the type of device.
     * <p>
     * This is generally a way to distinguish the different devices supported by a service, for example different
     * environments (such as "windows", "osx", "ios", "android"), or different RP IDs for WebAuthn or similar.
     * <p>
     * These are open-ended, and it's up to the user to interpret the attribute, so an administrative client
     * should be able to handle any value that may occur.
     *
     * @return the registered device type
     */
    @Nullable
    public String getDeviceType()
    {
        return _deviceType;
    }

    /**
     * Get the {@link Instant} when the device expires.
     *
     * @return the expiration date/time of the device
     */
    @Nullable
    public Instant getExpiresAt()
    {
        return _expiresAt;
    }

    /**
     * Get who or what owns the device if any Device can be owned by a user, in which case user ID is set here,
     * or by a service, for example if WebAuthn is used to log in with a deployed service that itself uses cryptographic
     * keys to log in on behalf of itself.
     *
     * @return the owner of the device, if any
     */
    @Nullable
    public String getOwner()
    {
        return _owner;
    }

    /**
     * Get a new {@link DeviceAttributes} instance with an alias set.
     * <p>
     * This does not modify this instance.
     *
     * @return a new instance with the alias set
     */
    public DeviceAttributes withAlias(String alias)
    {
        return with(Attribute.of(ALIAS, alias));
    }

    /**
     * Get a new {@link DeviceAttributes} instance with a form factor field.
     * <p>
     * This does not modify this instance.
     *
     * @return a new instance with the form factor
     */
    public DeviceAttributes withFormFactor(String formFactor)
    {
        return with(Attribute.of(FORM_FACTOR, formFactor));
    }

    /**
     * Get a new {@link DeviceAttributes} instance with a device type set.
     * <p>
     * This does not modify this instance.
     *
     * @return a new instance with the device type
     */
    public DeviceAttributes withDeviceType(String deviceType)
    {
        return with(Attribute.of(DEVICE_TYPE, deviceType));
    }

    /**
     * Get a new {@link DeviceAttributes} instance with an expiration at a particular {@link Instant}.
     * <p>
     * This does not modify this instance.
     *
     * @return a new instance with the expiration set
     */
    public DeviceAttributes withExpiresAt(Instant expiresAt)
    {
        // Stored in string form, the same as createDevice, so it round-trips through
        // Instant.parse.
        return with(Attribute.of(EXPIRES_AT, AttributeValue.formatAsStringAttributeValue(expiresAt)));
    }

    /**
     * Get a new {@link DeviceAttributes} instance with a device ID set.
     * <p>
     * This does not modify this instance.
     *
     * @return a new instance with the device ID set
     */
    public DeviceAttributes withDeviceId(String deviceId)
    {
        return with(Attribute.of(DEVICE_ID, deviceId));
    }

    /**
     * Get a new {@link DeviceAttributes} instance with an owner set.
     * <p>
     * This does not modify this instance.
     *
     * @return a new instance with the owner set
     */
    public DeviceAttributes withOwner(String owner)
    {
        return with(Attribute.of(OWNER, owner));
    }

    /**
     * Get a new {@link DeviceAttributes} instance with an account ID set.
     * <p>
     * This does not modify this instance.
     *
     * @return a new instance with the account ID set
     */
    public DeviceAttributes withAccountId(String accountId)
    {
        return with(Attribute.of(ACCOUNT_ID, accountId));
    }

    /**
     * An overridden `withId` returning an instance of the expected type.
     *
     * @return a DeviceAttributes instance identical to this one but with an updated ID
     */
    @Override
    public DeviceAttributes withId(String id)
    {
        return with(Attribute.of("id", id));
    }
}
