package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * A dynamically registered client, as built by {@link DynamicallyRegisteredClientAttributesBuilder}: the root
 * attributes, and the client's other attributes nested under "attributes".
 */
public final class DynamicallyRegisteredClientAttributes extends Attributes
{
    public static final String ATTRIBUTES = "attributes";

    /**
     * One shared instance, built once and handed out by every empty() call.
     */
    private static final DynamicallyRegisteredClientAttributes EMPTY =
            new DynamicallyRegisteredClientAttributes(Attributes.empty());

    public enum Status
    {
        ACTIVE, DISABLED, REVOKED
    }

    public static DynamicallyRegisteredClientAttributes empty()
    {
        return EMPTY;
    }

    /**
     * Nothing is validated here; the private constructor only passes the attributes on to
     * Attributes.
     */
    public static DynamicallyRegisteredClientAttributes of(Attributes attributes)
    {
        return new DynamicallyRegisteredClientAttributes(attributes);
    }

    private DynamicallyRegisteredClientAttributes(Attributes attributes)
    {
        super(attributes);
    }

    /**
     * @return the nested attributes, empty if there are none
     * @throws se.braveto.identityserver.sdk.attribute.AttributeValueException if "attributes" is not a map
     */
    public MapAttributeValue getAttributes()
    {
        // A null from the helper becomes an empty map, so this getter never returns null.
        @Nullable MapAttributeValue attributes = AttributeValueHelper.getMapAttributeValue(get(ATTRIBUTES));
        return attributes == null ? MapAttributeValue.empty() : attributes;
    }
}
