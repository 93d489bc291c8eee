package se.braveto.identityserver.sdk.attribute;

import se.braveto.identityserver.sdk.Nullable;

/**
 * The value of an attribute that is set to null. There is a single instance.
 */
public final class NullAttributeValue implements AttributeValue
{
    /**
     * Every null value is this one instance, so there is no need to override equals.
     */
    private static final NullAttributeValue INSTANCE = new NullAttributeValue();

    public static NullAttributeValue getInstance()
    {
        return INSTANCE;
    }

    private NullAttributeValue()
    {
    }

    @Override
    public boolean isEmpty()
    {
        // Empty, so a "pr" filter treats a null value like a missing attribute.
        return true;
    }

    @Override
    public @Nullable Object getValue()
    {
        return null;
    }

    @Override
    public @Nullable Object getValueWithMetadata()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "null";
    }
}
