package se.braveto.identityserver.sdk.attribute;

import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Collects a stream of attributes into an {@link Attributes} instance; the sibling of {@link AttributeValueCollector}.
 */
public final class AttributeCollector
{
    private AttributeCollector()
    {
    }

    /**
     * The whole stream goes into a list first, then one Attributes.of call builds the result.
     */
    public static Collector<Attribute, ?, Attributes> toAttributes()
    {
        return Collectors.collectingAndThen(Collectors.toList(), Attributes::of);
    }
}
