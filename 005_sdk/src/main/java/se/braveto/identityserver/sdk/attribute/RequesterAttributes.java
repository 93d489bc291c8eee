package se.braveto.identityserver.sdk.attribute;

/**
 * Attributes describing who requested an authentication action, stored under "requester" of
 * {@link AuthenticationActionAttributes}.
 */
public final class RequesterAttributes extends MapAttributeValue
{
    /**
     * Always builds a new instance, even from a RequesterAttributes.
     */
    public static RequesterAttributes of(Iterable<Attribute> attributes)
    {
        return new RequesterAttributes(attributes);
    }

    private RequesterAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
    }
}
