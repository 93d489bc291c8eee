/*
 * Holds the attributes of one linked account under a fixed schema URN and copies domain, value,
 * description and created into final fields at construction. Domain and value are required: the
 * constructor throws AttributeValueException naming the missing one, and each factory and from go
 * through it. Because the fields are final, an instance's getters always reflect the attributes it
 * was built from.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import java.util.ArrayList;
import java.util.List;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueException;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;

/**
 * LinkedAccountAttributes: A collection of Attribute where each represents a specific object within the `LinkedAccounts` attribute and, thus,
 * should only be used when working with the `LinkedAccounts` attribute's value in the UserAccount schema.
 */
public final class LinkedAccountAttributes extends ResourceAttributes<LinkedAccountAttributes>
{
    public static final String RESOURCE_TYPE = "LinkedAccount";

    private final String _domain;
    private final String _value;
    private final String _description;
    private final String _created;

    /**
     * Domain is checked before value, so input missing both reports domain. Description and
     * created are optional and stay null when absent.
     */
    private LinkedAccountAttributes(Attributes attributes)
    {
        super(attributes, "urn:se:braveto:scim:2.0:LinkedAccounts");

        _domain = getStringValue(get("domain"));
        if (_domain == null)
        {
            throw new AttributeValueException("domain", "domain is a mandatory attribute for LinkedAccountAttributes");
        }

        _value = getStringValue(get("value"));
        if (_value == null)
        {
            throw new AttributeValueException("value", "value is a mandatory attribute for LinkedAccountAttributes");
        }

        _description = getStringValue(get("description"));
        _created = getStringValue(get("created"));
    }

    public static LinkedAccountAttributes of(Iterable<Attribute> attributes)
    {
        return new LinkedAccountAttributes(Attributes.of(attributes));
    }

    /**
     * Passes nulls for both optional fields, which gives exactly two attributes.
     */
    public static LinkedAccountAttributes of(String domain, String value)
    {
        return of(domain, value, null, null);
    }

    /**
     * Each optional attribute is added only when non-null, so the list holds two to four entries.
     * For example, a description of "work" with a null created gives three.
     */
    public static LinkedAccountAttributes of(String domain, String value, @Nullable String description, @Nullable String created)
    {
        List<Attribute> attributeList = new ArrayList<>(4);

        // description and created should be the last two elements.
        attributeList.add(Attribute.of("domain", domain));
        attributeList.add(Attribute.of("value", value));

        if (description != null)
        {
            attributeList.add(Attribute.of("description", description));
        }

        if (created != null)
        {
            attributeList.add(Attribute.of("created", created));
        }

        return new LinkedAccountAttributes(Attributes.of(attributeList));
    }

    /**
     * Builds an instance for a given attribute set through the private constructor, so every
     * result runs the domain and value checks again.
     */
    @Override
    protected LinkedAccountAttributes from(Attributes attributes)
    {
        return new LinkedAccountAttributes(attributes);
    }

    public String getValue()
    {
        return _value;
    }

    public String getDomain()
    {
        return _domain;
    }

    @Nullable
    public String getDescription()
    {
        return _description;
    }

    @Nullable
    public String getCreated()
    {
        return _created;
    }

    /**
     * Each with-method uses the same key the constructor reads, so an instance built from the
     * updated attributes reports the new value.
     */
    public LinkedAccountAttributes withDomain(String domain)
    {
        return with(Attribute.of("domain", domain));
    }

    public LinkedAccountAttributes withValue(String value)
    {
        return with(Attribute.of("value", value));
    }

    public LinkedAccountAttributes withDescription(String description)
    {
        return with(Attribute.of("description", description));
    }

    public LinkedAccountAttributes withCreated(String created)
    {
        return with(Attribute.of("created", created));
    }
}
