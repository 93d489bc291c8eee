/*
 * Lets map-shaped attribute values rebuild themselves from attribute lists, and merges update
 * attributes into current ones. Callers set up a merge fluently: Merger.into(result) gives a
 * MergerInto and withCurrent yields the Merger. Optional setters then add updates, a per-name type
 * converter and a union type discriminator, and merge appends the outcome to the caller's list.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import se.braveto.identityserver.sdk.Nullable;

public interface TypedMapAttributeValue<T extends MapAttributeValue>
{
    /**
     * The other default setters all funnel into this method.
     */
    T withAll(Iterable<Attribute> attributes);

    /**
     * Only map values are accepted; any other value raises IllegalArgumentException naming the
     * implementing class.
     */
    default T withValue(AttributeValue attributeValue) {
        if (attributeValue instanceof MapAttributeValue mapAttributeValue) {
            return withAll(mapAttributeValue);
        } else {
            throw new IllegalArgumentException(getClass().getSimpleName() + " cannot accept non-map value: " + attributeValue);
        }
    }

    default MapAttributeValue with(Iterable<Attribute> attributes) {
        return withAll(attributes);
    }

    default MapAttributeValue with(Attribute attribute) {
        return withAll(List.of(attribute));
    }

    /**
     * Unchecked cast of this to T; merge uses it only to obtain a MapAttributeValue.
     */
    default T asMapAttributeValue() {
        return (T) this;
    }

    /*
     * Merges the updates into the current attributes, adding the outcome to the result list.
     * Nested map values are merged recursively; if the union type discriminator differs,
     * the updates replace the current attributes entirely.
     */
    static void merge(Merger mergerSpec)
    {
        var result = mergerSpec.result;

        // Wrapping the updates gives them the lookup by name that contains uses below.
        var updatesContainer = Attributes.of(mergerSpec.updates);

        var unionTypeDiscriminator = mergerSpec.unionTypeDiscriminator;
        // Without a discriminator the maps are always merged; with one, Objects.equals treats two
        // nulls as a match.
        if (unionTypeDiscriminator != null) {
            var t1 = unionTypeDiscriminator.apply(mergerSpec.current);
            var t2 = unionTypeDiscriminator.apply(updatesContainer);
            if (!Objects.equals(t1, t2)) {
                // On a mismatch, none of the current attributes are kept.
                updatesContainer.forEach(result::add);
                return;
            }
        }

        // Current attributes not named in the updates come first, in current order, and the
        // updates follow in update order.
        for (var innerAttribute : mergerSpec.current) {
            if (!updatesContainer.contains(innerAttribute.getName().getValue())) {
                result.add(innerAttribute);
            }
        }

        for (var updateAttribute : updatesContainer) {
            final var updateAttributeName = updateAttribute.getName();
            final var currentAttribute = mergerSpec.current.get(updateAttributeName.getValue());
            // The new value is combined with the old only when both are maps; otherwise the update
            // replaces it outright, even when the old value is null or not a map. For example,
            // current {m:{x}} with update {m:{y}} yields m built by with from {x} and {y}.
            if (currentAttribute != null && currentAttribute.getAttributeValue() instanceof MapAttributeValue currentMapAttributeValue &&
                    updateAttribute.getAttributeValue() instanceof MapAttributeValue newMapAttributeValue) {
                // The converter picks a typed wrapper for this name; with the default
                // noConversion, the current map value itself performs the combination.
                final var mapAttributeValue = mergerSpec.typeConverter.apply(updateAttributeName)
                        .<MapAttributeValue>map(TypedMapAttributeValue::asMapAttributeValue)
                        .orElse(currentMapAttributeValue);

                result.add(updateAttribute.withValue(mapAttributeValue.with(newMapAttributeValue)));
            } else {
                result.add(updateAttribute);
            }
        }
    }

    /**
     * Holds only the output list; merge appends to the caller's list and never clears it.
     */
    final class MergerInto {
        private final List<Attribute> result;

        public MergerInto(List<Attribute> result) {
            this.result = result;
        }

        public Merger withCurrent(AttributeContainer<?> current) {
            return new Merger(result, current);
        }
    }

    /**
     * Mutable settings: each with… setter changes this instance and returns it. With the defaults,
     * merge appends every current attribute unchanged.
     */
    final class Merger {

        private final List<Attribute> result;
        private final AttributeContainer<?> current;
        private Iterable<Attribute> updates = Attributes.empty();
        private Function<AttributeName, Optional<TypedMapAttributeValue<?>>> typeConverter = Merger::noConversion;

        @Nullable
        private Function<AttributeContainer<?>, Object> unionTypeDiscriminator;

        private Merger(List<Attribute> result, AttributeContainer<?> current) {
            this.result = result;
            this.current = current;
        }

        public static MergerInto into(List<Attribute> result) {
            return new MergerInto(result);
        }

        private static Optional<TypedMapAttributeValue<?>> noConversion(AttributeName name) {
            return Optional.empty();
        }

        public Merger withTypeConverter(Function<AttributeName, Optional<TypedMapAttributeValue<?>>> typeConverter) {
            this.typeConverter = typeConverter;
            return this;
        }

        public Merger withUpdates(Iterable<Attribute> updates) {
            this.updates = updates;
            return this;
        }

        public Merger withUnionTypeDiscriminator(Function<AttributeContainer<?>, Object> unionTypeDiscriminator) {
            this.unionTypeDiscriminator = unionTypeDiscriminator;
            return this;
        }
    }
}
