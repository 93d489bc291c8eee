/*
 * A stream Collector that gathers every streamed element into one list and wraps that list as a
 * single Attribute with a fixed name and authority. The name and authority are set when the
 * collector is created.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

public class AttributeValueCollector implements Collector<Object, List<Object>, Attribute>
{
    private final AttributeName _attributeName;
    private final String _authority;

    public static AttributeValueCollector toAttribute(String attributeName)
    {
        // AttributeName.of(String) uses the "unspecified" format and takes the namespace from any
        // "ns:" prefix. The authority defaults to the empty string.
        return new AttributeValueCollector(AttributeName.of(attributeName), "");
    }

    public static AttributeValueCollector toAttribute(String attributeName, String authority)
    {
        return new AttributeValueCollector(AttributeName.of(attributeName), authority);
    }

    public static AttributeValueCollector toAttribute(AttributeName attributeName)
    {
        return new AttributeValueCollector(attributeName, "");
    }

    public static AttributeValueCollector toAttribute(AttributeName attributeName, String authority)
    {
        return new AttributeValueCollector(attributeName, authority);
    }

    private AttributeValueCollector(AttributeName attributeName, String authority)
    {
        _attributeName = attributeName;
        _authority = authority;
    }

    @Override
    public Supplier<List<Object>> supplier()
    {
        return ArrayList::new;
    }

    @Override
    public BiConsumer<List<Object>, Object> accumulator()
    {
        return List::add;
    }

    @Override
    public BinaryOperator<List<Object>> combiner()
    {
        // Joins partial lists when a parallel stream merges its chunks.
        return AttributeCollectionUtils::concat;
    }

    @Override
    public Function<List<Object>, Attribute> finisher()
    {
        // The whole list becomes the value of one attribute. The element conversion is left to
        // Attribute.of.
        return values -> Attribute.of(_attributeName, values, _authority);
    }

    @Override
    public Set<Characteristics> characteristics()
    {
        // IDENTITY_FINISH is not declared, so the finisher always runs. UNORDERED allows parallel
        // streams to combine in any order, so the value order is not guaranteed.
        return Collections.singleton(Characteristics.UNORDERED);
    }
}
