/*
 * Wraps a DeviceAttributes as a complex attribute value, so a device can be carried as a value
 * inside other attributes. Each factory builds or takes a DeviceAttributes, and the constructor
 * hands that same object both to the base class and to _deviceAttributes, which every getter reads
 * from. copyOf takes the same path from a MapAttributeValue. nullOrOfType is exposed statically so
 * DeviceAttributes' constructor can pull typed fields out of its attribute map.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import java.time.Instant;
import java.util.List;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.scim.v2.ComplexAttributeValue;
import se.braveto.identityserver.sdk.attribute.scim.v2.Meta;

public class Device extends ComplexAttributeValue<Device>
{
    /**
     * The same instance given to the base class, kept here with its concrete type so getters need
     * no casts.
     */
    private final DeviceAttributes _deviceAttributes;

    public static Device of(DeviceAttributes deviceAttributes)
    {
        return new Device(deviceAttributes);
    }

    public static Device of(MapAttributeValue mapAttributeValue)
    {
        return new Device(DeviceAttributes.of(mapAttributeValue));
    }

    public static Device of(Iterable<Attribute> attributes)
    {
        return new Device(DeviceAttributes.of(attributes));
    }

    protected Device(DeviceAttributes deviceAttributes)
    {
        super(deviceAttributes);

        _deviceAttributes = deviceAttributes;
    }

    /**
     * Rebuilds through of(MapAttributeValue), so the copy is a Device whose DeviceAttributes are
     * freshly parsed from the map.
     */
    @Override
    protected Device copyOf(MapAttributeValue mapAttributeValue)
    {
        return of(mapAttributeValue);
    }


    public DeviceAttributes asDeviceAttributes()
    {
        return _deviceAttributes;
    }

    public String getId()
    {
        return _deviceAttributes.getId();
    }

    @Nullable
    public String getExternalId()
    {
        return _deviceAttributes.getExternalId();
    }

    @Nullable
    public Meta getMeta()
    {
        return _deviceAttributes.getMeta();
    }

    /**
     * Not nullable: DeviceAttributes.getDeviceId throws NoSuchElementException when the device has
     * no deviceId attribute.
     */
    public String getDeviceId()
    {
        return _deviceAttributes.getDeviceId();
    }

    public List<String> getSchemas()
    {
        return _deviceAttributes.getSchemas();
    }

    @Nullable
    public String getAccountId()
    {
        return _deviceAttributes.getAccountId();
    }

    @Nullable
    public String getAlias()
    {
        return _deviceAttributes.getAlias();
    }

    @Nullable
    public String getFormFactor()
    {
        return _deviceAttributes.getFormFactor();
    }

    @Nullable
    public String getNumber()
    {
        return _deviceAttributes.getExternalId();
    }

    @Nullable
    public String getDeviceType()
    {
        return _deviceAttributes.getDeviceType();
    }

    @Nullable
    public Instant getExpiresAt()
    {
        return _deviceAttributes.getExpiresAt();
    }

    @Nullable
    public String getOwner()
    {
        return _deviceAttributes.getOwner();
    }

    public DeviceAttributes getAttributes()
    {
        return _deviceAttributes;
    }

    /**
     * Forwards to MapAttributeValue.nullOrOfType; DeviceAttributes' constructor calls it for each
     * string field it removes from its attribute map.
     */
    protected static <T> T nullOrOfType(Class<T> type, @Nullable Object object)
    {
        return MapAttributeValue.nullOrOfType(type, object);
    }
}
