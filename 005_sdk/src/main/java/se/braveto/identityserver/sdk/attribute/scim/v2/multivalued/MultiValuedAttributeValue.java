/*
 * Base for one entry of a multi-valued attribute, such as an email, group or phone number, wrapped
 * around a map of sub-attributes. Getters read the optional "$ref", "display" and "type" entries.
 * Every with-method passes the updated map to the subclass's copyOf, so results keep the concrete
 * type M.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.multivalued;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.scim.v2.ComplexAttributeValue;

public abstract class MultiValuedAttributeValue<M extends MultiValuedAttributeValue> extends ComplexAttributeValue<M>
{
    public static final String REF = "$ref";
    public static final String DISPLAY = "display";
    public static final String TYPE = "type";
    public static final String VALUE = "value";

    public static final String TYPE_WORK = "work";
    public static final String TYPE_HOME = "home";
    public static final String TYPE_OTHER = "other";

    /**
     * Cached at construction from the "value" entry read as a String. In the subclasses shown,
     * copyOf builds a new instance, so each with-call recomputes this value in that instance's
     * constructor.
     */
    @Nullable
    private final String _significantValue;

    protected MultiValuedAttributeValue(MapAttributeValue mapAttributeValue)
    {
        super(mapAttributeValue);
        @Nullable String significantValue = map(get(VALUE), attribute -> attribute.getValueOfType(String.class));

        _significantValue = significantValue;
    }

    @Nullable
    public String getRef()
    {
        return getOptionalValue(REF, String.class);
    }

    @Nullable
    public String getDisplay()
    {
        return getOptionalValue(DISPLAY, String.class);
    }

    @Nullable
    public String getType()
    {
        return getOptionalValue(TYPE, String.class);
    }

    @Nullable
    public String getSignificantValue()
    {
        return _significantValue;
    }

    public M withType(String type)
    {
        return copyOf(with(Attribute.of(TYPE, type)));
    }

    public M withDisplay(String display)
    {
        return copyOf(with(Attribute.of(DISPLAY, display)));
    }

    public M withRef(String ref)
    {
        return copyOf(with(Attribute.of(REF, ref)));
    }

    /**
     * Overrides the parent's with so even a generic attribute update returns the concrete subtype,
     * by passing the parent's result through copyOf.
     */
    @Override
    public M with(Attribute attribute)
    {
        return copyOf(super.with(attribute));
    }
}
