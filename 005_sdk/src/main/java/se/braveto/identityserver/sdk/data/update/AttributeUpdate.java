/*
 * Bundles the additions, replacements and deletions of one attribute update and applies them to
 * any AttributeContainer. applyOn runs three steps in a fixed order: additions are merged first,
 * then the replacements are applied through with, and then the deletion names are removed. Each
 * step works on the result of the one before it. Because of this order, a name that is both added
 * and deleted ends up removed. The single-argument constructors fill the other two parts with
 * their empty instances.
 */
package se.braveto.identityserver.sdk.data.update;

import java.util.Collections;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.AttributeValue;
import se.braveto.identityserver.sdk.attribute.ListAttributeValue;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class AttributeUpdate
{

    private final AttributeAdditions _attributeAdditions;
    private final AttributeReplacements _attributeReplacements;
    private final AttributeDeletions _attributeDeletions;

    public AttributeUpdate(AttributeAdditions attributeAdditions)
    {
        // Only additions. The replacement and deletion steps in applyOn then get empty inputs.
        this(attributeAdditions, AttributeReplacements.empty(), AttributeDeletions.empty());
    }

    public AttributeUpdate(AttributeReplacements attributeReplacements)
    {
        this(AttributeAdditions.empty(), attributeReplacements, AttributeDeletions.empty());
    }

    public AttributeUpdate(AttributeDeletions attributeDeletions)
    {
        this(AttributeAdditions.empty(), AttributeReplacements.empty(), attributeDeletions);
    }

    public AttributeUpdate(AttributeAdditions attributeAdditions,
                           AttributeReplacements attributeReplacements,
                           AttributeDeletions attributeDeletions)
    {
        _attributeAdditions = attributeAdditions;
        _attributeReplacements = attributeReplacements;
        _attributeDeletions = attributeDeletions;
    }

    public AttributeAdditions getAttributeAdditions()
    {
        return _attributeAdditions;
    }

    public AttributeReplacements getAttributeReplacements()
    {
        return _attributeReplacements;
    }

    public AttributeDeletions getAttributeDeletions()
    {
        return _attributeDeletions;
    }

    /**
     * Step order matters. Replacements see the attributes that were just added, and deletions act
     * last on everything. For example, adding "nickname" and deleting "nickname" in one update
     * leaves no "nickname".
     */
    public <A extends AttributeContainer<A>> A applyOn(A attributes)
    {
        return applyAdditions(getAttributeAdditions(), attributes)
                .with(getAttributeReplacements())
                .removeAttributes(getAttributeDeletions().getAttributeNamesToDelete());
    }

    /**
     * Folds each added attribute into the container one at a time, reassigning the result after
     * every step. Later additions with the same name therefore see what earlier ones produced.
     */
    private static  <A extends AttributeContainer<A>> A applyAdditions(Iterable<Attribute> attributeAdditions,
                                                                       A originalAttributes)
    {
        A updatedAttributes = originalAttributes;

        // Iterate over all new attributes and add them
        for (Attribute attribute : attributeAdditions)
        {

            // The lookup is by the plain name string of the added attribute.
            @Nullable
            Attribute existing = updatedAttributes.get(attribute.getName().getValue());

            // value already exists as multivalued
            if (existing != null && existing.isMultiValued())
            {
                // For an existing multi-valued attribute, the new value is merged into the old one
                // rather than put in its place.
                AttributeValue value = existing.getAttributeValue();

                if (value instanceof ListAttributeValue)
                {
                    // append new value to the existing value list
                    ListAttributeValue attributeValues = ((ListAttributeValue) value).appendValue(attribute.getAttributeValue());

                    // update the existing attribute, keeping the existing attribute's name
                    updatedAttributes = updatedAttributes.with(Attribute.of(existing.getName(), attributeValues));
                }
                else if (value instanceof MapAttributeValue)
                {
                    // add the attribute to the map
                    MapAttributeValue map = ((MapAttributeValue) value).with(attribute);

                    // update the existing attribute
                    updatedAttributes = updatedAttributes.with(Attribute.of(attribute.getName(), map));
                }
            }
            // make sure it's a multi-valued attribute
            else if (AccountAttributes.MULTI_VALUED_ATTRIBUTES.contains(attribute.getName().getValue()))
            {
                // ensure list attribute value
                if (!attribute.isMultiValued())
                {
                    // create a list and make sure this attributes is multi-valued
                    updatedAttributes = updatedAttributes.with(Attribute.of(attribute.getName(), Collections.singletonList(attribute.getValue())));
                }
                else
                {
                    // put the list attribute in place
                    updatedAttributes = updatedAttributes.with(attribute);
                }
            }
            else
            {
                // put the attribute in place
                updatedAttributes = updatedAttributes.with(attribute);
            }
        }
        return updatedAttributes;
    }

    @Override
    public String toString()
    {
        return "AttributeUpdate{" +
                "_attributeAdditions=" + _attributeAdditions +
                ", _attributeReplacements=" + _attributeReplacements +
                ", _attributeDeletions=" + _attributeDeletions +
                '}';
    }
}
