/*
 * Represents one entry of a user's linked accounts as a complex attribute value and keeps a parsed
 * LinkedAccountAttributes view of the same attributes, built once in the constructor. Every getter
 * reads from that view, and each factory ends in the constructor, so an entry that lacks domain or
 * value fails at creation with the view's AttributeValueException.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import java.util.ArrayList;
import java.util.Collection;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.scim.v2.ComplexAttributeValue;

/**
 * LinkedAccount: An AttributeValue representing an entry of the LinkedAccounts attribute in the UserAccount schema.
 */
public class LinkedAccount extends ComplexAttributeValue<LinkedAccount>
{
    public static final String VALUE = "value";
    public static final String DOMAIN = "domain";
    public static final String DESCRIPTION = "description";
    public static final String CREATED = "created";

    private final LinkedAccountAttributes _linkedAccountAttributes;

    /**
     * Parsing the view here makes construction fail right away when domain or value is absent,
     * rather than on the first read.
     */
    protected LinkedAccount(MapAttributeValue attributeValue)
    {
        super(attributeValue);

        _linkedAccountAttributes = LinkedAccountAttributes.of(attributeValue);
    }

    public static LinkedAccount of(MapAttributeValue mapAttributeValue)
    {
        return new LinkedAccount(mapAttributeValue);
    }

    public static LinkedAccount of(Iterable<Attribute> attributes)
    {
        return new LinkedAccount(MapAttributeValue.of(attributes));
    }

    /**
     * Passes null for description, and the three-argument form then passes null for created, so
     * the result holds only domain and value.
     */
    public static LinkedAccount of(String domain, String value)
    {
        return of(domain, value, null);
    }

    public static LinkedAccount of(String domain, String value, @Nullable String description)
    {
        return of(domain, value, description, null);
    }

    /**
     * Builds at most four attributes: domain and value always, then description and created only
     * when non-null. For example, of("d", "v", null, "c") yields domain, value and created.
     */
    public static LinkedAccount of(String domain, String value, @Nullable String description, @Nullable String created)
    {
        Collection<Attribute> attributes = new ArrayList<>(5);

        // domain and value are mandatory, additional attributes are added depending on what values are present
        attributes.add(Attribute.of(DOMAIN, domain));
        attributes.add(Attribute.of(VALUE, value));

        if (description != null)
        {
            attributes.add(Attribute.of("description", description));
        }

        if (created != null)
        {
            attributes.add(Attribute.of("created", created));
        }

        return new LinkedAccount(LinkedAccount.of(attributes));
    }

    /**
     * Each copy goes through the constructor, so it gets its own parsed view and runs the same
     * mandatory checks again.
     */
    @Override
    protected LinkedAccount copyOf(MapAttributeValue mapAttributeValue)
    {
        return new LinkedAccount(mapAttributeValue);
    }

    public LinkedAccountAttributes getAttributes()
    {
        return _linkedAccountAttributes;
    }

    /**
     * Returns the value attribute, which construction guarantees is non-null.
     */
    public String getStringValue()
    {
        return _linkedAccountAttributes.getValue();
    }

    public String getDomain()
    {
        return _linkedAccountAttributes.getDomain();
    }

    @Nullable
    public String getDescription()
    {
        return _linkedAccountAttributes.getDescription();
    }

    @Nullable
    public String getCreated()
    {
        return _linkedAccountAttributes.getCreated();
    }
}
