package se.braveto.identityserver.sdk.attribute;

/**
 * Thrown when an attribute value is invalid or not compatible with the expected type.
 */
public class AttributeValueException extends RuntimeException
{
    /**
     * Holds whatever name the thrower supplies, which is sometimes the simple name and sometimes
     * the full name.
     */
    private final String _attributeName;

    public AttributeValueException(String attributeName, String message)
    {
        super(message);
        _attributeName = attributeName;
    }

    public String getAttributeName()
    {
        return _attributeName;
    }

    @Override
    public String getMessage()
    {
        return super.getMessage();
    }
}
