package se.braveto.identityserver.sdk.attribute;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.NullableFunction;
import se.braveto.identityserver.sdk.attribute.scim.v2.ComplexAttribute;
import se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer;
import se.braveto.identityserver.sdk.data.update.AttributeDeletions;

/**
 * A map of attributes that can be easily manipulated. This map is immutable, meaning the update methods of this map
 * returns new maps as the result of the update.
 */
public class MapAttributeValue implements AttributeValue, AttributeContainer<MapAttributeValue>, SerializableAsMap
{
    /**
     * Key under which getValueWithAuthorities lists, for each attribute name, the authorities it
     * is held under.
     */
    private final static String AUTHORITIES_KEY = "@authorities";
    /**
     * A single shared instance is enough because the class cannot be changed after construction.
     */
    private final static MapAttributeValue EMPTY = new MapAttributeValue(List.of());

    private final Map<String, Attribute> _attributesByName;
    private final Map<String, Map<String, Attribute>> _attributesByNameAndAuthority;

    private final static Logger _logger = Logger.getLogger(MapAttributeValue.class.getName());

    /**
     * Null entries are skipped, and the rest go through merge rather than put, so how repeated
     * names combine is decided by the builder.
     */
    private static MapAttributeValueBuilder wrapInMap(Iterable<Attribute> attributes)
    {
        var builder = new MapAttributeValueBuilder();

        for (var attribute : attributes)
        {
            if (attribute != null)
            {
                builder.merge(attribute);
            }
        }

        return builder;
    }

    /**
     * The builder starts from this instance's maps, so update methods build on the current content
     * and never touch this instance.
     */
    private MapAttributeValueBuilder newBuilder()
    {
        return new MapAttributeValueBuilder(_attributesByName, _attributesByNameAndAuthority);
    }

    /**
     * Returns null when the name is unknown or it has no attribute for that authority.
     */
    @Nullable
    private Attribute getByNameAndAuthority(String name, String authority)
    {
        return AttributesNullUtils.map(_attributesByNameAndAuthority.get(name), map -> map.get(authority));
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    protected static <T> T nullOrOfType(final Class<T> type, final @Nullable Object object)
    {
        return AttributesNullUtils.nullOrOfType(type, object);
    }

    protected static <T, R> R map(@Nullable T value, final Function<T, R> transform, final Supplier<R> defaultValueSupplier)
    {
        return AttributesNullUtils.map(value, transform, defaultValueSupplier);
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    protected static <T, R> R map(@Nullable T value, final NullableFunction<T, R> transform)
    {
        return AttributesNullUtils.map(value, transform);
    }

    /**
     * Every call returns the same instance, so callers can compare it by identity.
     */
    public static MapAttributeValue empty()
    {
        return EMPTY;
    }

    /**
     * Creates a new MapAttributeValue with the provided attributes. If the provided attributes are already an
     * instance of {@code type}, the instance will not be copied but reused. If that is not the case, then the
     * factory function will be used.
     *
     * @param attributes        The attributes to wrap.
     * @param type              The specific type to use instead of MapAttributeValue. This type must be a subclass of
     *                          MapAttributeValue.
     * @param factory           A factory function to use if the incoming {@code attributes} are not an instance of
     *                          the specific {@code type}.
     * @return The new MapAttributeValue with the provided attributes, or null if {@code attributes} is null.
     */
    @Nullable
    protected static <T extends MapAttributeValue> T of(@Nullable Iterable<Attribute> attributes, Class<T> type,
            Function<Iterable<Attribute>, T> factory)
    {
        // A null input gives null, not an empty map, so callers of this factory must handle null.
        if (attributes == null)
        {
            return null;
        }

        // if we already have an instance of the type, don't construct a new list
        if (type.isInstance(attributes))
        {
            // Reusing the instance is only possible because instances cannot change, so sharing
            // them cannot leak updates.
            return type.cast(attributes);
        }

        return factory.apply(attributes);
    }

    public static MapAttributeValue of(Iterable<Attribute> attributes)
    {
        return new MapAttributeValue(attributes);
    }

    /**
     * <p>
     * Creates a MapAttributeValue based on the provided map.
     * </p>
     *
     * <p>
     * Unless {@code nameFormat} is "literal", a key containing "@" with characters both before and after it
     * is treated as metadata: the part before "@" names the attribute and the part after it names the metadata
     * field (for example the authority, the name format or the value format) whose value is given by the map entry.
     * Metadata for other authorities is read as a list of maps, each holding a single attribute.
     * All other keys are used as attribute names.
     * </p>
     *
     * @param map The map of values.
     * @param nameFormat The default name format, in case the name format is not specified in the metadata.
     * @return A MapAttributeValue created from the provided map.
     */
    public static MapAttributeValue of(final Map<?, ?> map, final String nameFormat)
    {
        // Insertion-ordered maps keep the attribute order of the input map in the result.
        var newMap = new LinkedHashMap<String, Attribute>();
        var secondaryMap = new LinkedHashMap<String, List<Attribute>>();
        var metadataByAttribute = new LinkedHashMap<String, List<Map.Entry<MetaFields, ?>>>();

        for (var entry : map.entrySet())
        {
            var rawKey = entry.getKey();
            // Any non-String key fails the whole conversion instead of being skipped.
            if (!(rawKey instanceof String))
            {
                throw new IllegalArgumentException("Key type is not supported. Expected String, found " + rawKey);
            }

            var key = (String) rawKey;

            // With the "literal" name format every key is an attribute name, even one containing
            // "@".
            if (!nameFormat.equals("literal") && attributeHasNameSeparatorMetadata(key))
            {
                var pair = AttributeSplitters.splitAttributeMetadata(key);
                // The list is only stored back under the attribute name after the
                // other_authorities check, so other_authorities entries never count as metadata
                // and cannot trigger the unknown attribute error in addMetadataTo.
                var metaEntries = metadataByAttribute.getOrDefault(pair.getKey(), new ArrayList<>(2));

                if (pair.getValue() == MetaFields.other_authorities)
                {
                    // This is keyed by the full key, so each top-level attribute contributes one
                    // list of other-authority attributes.
                    secondaryMap.put(key, parseOtherAuthorities(entry.getValue()));
                    continue;
                }

                metaEntries.add(new AbstractMap.SimpleImmutableEntry<>(pair.getValue(), entry.getValue()));
                metadataByAttribute.put(pair.getKey(), metaEntries);
            }
            else
            {
                AttributeValue value = AttributeValue.of(entry.getValue());
                var attribute = Attribute.of(AttributeName.of(key, nameFormat), value);
                newMap.put(key, attribute);
            }
        }

        // Metadata is applied only once every plain key has been read, so a metadata key may come
        // before or after its attribute in the input map.
        addMetadataTo(newMap, metadataByAttribute);
        var builder = new MapAttributeValueBuilder();
        // Other-authority attributes are put into the builder before the top-level attributes.
        secondaryMap.values().stream().flatMap(Collection::stream).forEach(builder::put);
        newMap.values().forEach(builder::put);
        return new MapAttributeValue(builder);
    }

    /**
     * Creates a MapAttributeValue based on the provided map, using the "unspecified" name format.
     * Keys are split into attribute names and metadata as described in {@link #of(Map, String)}.
     *
     * @param map The map of values.
     * @return A MapAttributeValue created from the provided map.
     */
    public static MapAttributeValue of(final Map<?, ?> map)
    {
        return of(map, "unspecified");
    }

    private static boolean attributeHasNameSeparatorMetadata(String name)
    {
        var indexOfAt = name.indexOf("@");

        return indexOfAt > 0 && indexOfAt < name.length() - 1;
    }

    /**
     * Each list item must be a map that turns into exactly one attribute, which is the attribute
     * held under another authority. Each nested map is itself parsed with metadata keys, so it can
     * carry its own authority and formats.
     */
    private static List<Attribute> parseOtherAuthorities(Object metadata)
    {
        var result = new ArrayList<Attribute>();

        var list = ensureMetadata(metadata, List.class);
        for (var entry : list)
        {
            var map = ensureMetadata(entry, Map.class);
            var mapAttributeValue = MapAttributeValue.of(map);

            // size() counts attribute names, so a nested map with one name but more than one
            // authority passes this check and only its first attribute is kept.
            if (mapAttributeValue.size() != 1)
            {
                throw new IllegalArgumentException(String.format("Map contains invalid entry for %s",
                        MetaFields.other_authorities));
            }

            result.add(mapAttributeValue.stream().findFirst()
                    .orElseThrow(() ->
                            new IllegalArgumentException(String.format("Map contains invalid entry for %s",
                                    MetaFields.other_authorities))));
        }

        return result;
    }

    /**
     * Metadata entries are applied in the order they were read, each one building on the attribute
     * produced by the one before.
     */
    private static void addMetadataTo(Map<String, Attribute> attributeMap,
            Map<String, List<Map.Entry<MetaFields, ?>>> metadataByAttribute)
    {
        for (var entry : metadataByAttribute.entrySet())
        {
            var name = entry.getKey();

            @Nullable Attribute attribute = attributeMap.get(name);

            // Metadata for a name with no plain key fails the whole conversion. The full maps are
            // logged only at the finer level.
            if (attribute == null)
            {
                _logger.finer(() -> String.format("Map contains metadata for non-existing attribute. " +
                        "Attribute map = %s, metadata map = %s", attributeMap, metadataByAttribute));

                throw new AttributeValueException(name, "Cannot add metadata to an unknown attribute");
            }

            for (var metaFieldsPair : entry.getValue())
            {
                var metaField = metaFieldsPair.getKey();
                var metadata = metaFieldsPair.getValue();

                attribute = withMetadata(metaField, attribute, metadata);
                // The map is updated after each field, so the attribute stored last carries every
                // metadata field.
                attributeMap.put(name, attribute);
            }
        }
    }

    /**
     * Turns one metadata entry into a new attribute. The attribute passed in is never changed.
     */
    private static Attribute withMetadata(MetaFields metaField, Attribute attribute, Object metadata)
    {
        switch (metaField)
        {
            case authority:
                return attribute.withAuthority(ensureMetadata(metadata, String.class));
            case name_format:
                return attribute.withName(attribute.getName().withFormat(ensureMetadata(metadata, String.class)));
            case value_format:
                var pureValue = attribute.getAttributeValue();

                if (pureValue instanceof PrimitiveAttributeValue.StringAttributeValue)
                {
                    var stringValue = (PrimitiveAttributeValue.StringAttributeValue) pureValue;
                    var format = ensureMetadata(metadata, String.class);

                    // A string with the "base64binary" format becomes a binary value. The standard
                    // decoder throws IllegalArgumentException if the text is not valid Base64.
                    if ("base64binary".equals(format))
                    {
                        return attribute.withValue(BinaryAttributeValue.of(Base64.getDecoder()
                                .decode(stringValue.getValue())));
                    }

                    return attribute.withValue(stringValue.withFormat(format));
                }
                else if (pureValue instanceof ListAttributeValue)
                {
                    var listAttributeValue = (ListAttributeValue) pureValue;
                    // For a list value the metadata must be a list of formats, one per item and in
                    // item order. A copy is taken so that items can be consumed from the front.
                    var metadataValues = new LinkedList<>(ensureMetadata(metadata, List.class));

                    var itemCount = listAttributeValue.size();

                    // The counts are checked first, so a short or long list of formats is rejected
                    // before any item is changed.
                    if (itemCount != metadataValues.size())
                    {
                        throw new IllegalArgumentException(String.format(
                                "Wrong number of format values. List contains %d items, but there are %d format values",
                                itemCount, metadataValues.size()));
                    }

                    return attribute.withValue(listAttributeValue.map(value -> {
                        var format = ensureMetadata(metadataValues.removeFirst(), String.class);

                        if (value instanceof PrimitiveAttributeValue.StringAttributeValue)
                        {
                            return ((PrimitiveAttributeValue.StringAttributeValue) value).withFormat(format);
                        }
                        else if (!"unspecified".equals(format))
                        {
                            throw new IllegalArgumentException(String.format(
                                    "List contains format (%s) for item that does not support format: %s",
                                    format, value));
                        }
                        else
                        {
                            return value;
                        }
                    }));
                }
                else if (!metadata.equals("unspecified"))
                {
                    throw new IllegalArgumentException(String.format(
                            "Map contains format for Attribute '%s' value that does not support format: %s",
                            attribute.getName().getValue(), pureValue));
                }
                // An "unspecified" value format on a value without formats changes nothing, and
                // leaves any name_format of the attribute as it is.
                return attribute;
            default:
                throw new RuntimeException("Metadata case is not covered: " + metaField);
        }
    }

    /**
     * Null metadata gets a NullPointerException from getClass, not the IllegalArgumentException
     * below.
     */
    private static <M> M ensureMetadata(Object metadata, Class<M> type)
    {
        if (type.isAssignableFrom(metadata.getClass()))
        {
            return type.cast(metadata);
        }

        throw new IllegalArgumentException(String.format("Invalid metadata. Expected %s but got %s: (%s)",
               type, metadata.getClass(), metadata));
    }

    protected MapAttributeValue(Iterable<Attribute> attributes)
    {
        this(wrapInMap(attributes));
    }

    /**
     * The builder's maps are copied and wrapped as unmodifiable, so later use of the builder does
     * not affect this instance.
     */
    MapAttributeValue(MapAttributeValueBuilder builder)
    {
        _attributesByName = Collections.unmodifiableMap(builder.getCopyOfAttributesByName());
        _attributesByNameAndAuthority = Collections.unmodifiableMap(builder.getCopyOfAttributesByNameAndAuthority());
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Map<String, Object> getValue()
    {
        return getValue(false);
    }

    /**
     * Converts the MapAttributeValue into a Map<String, Object>, where each key is represented by its
     * name, together with entries holding the metadata of the attributes and the attributes of other authorities.
     *
     * @return A new map of attribute names mapped to their values, including their metadata
     */
    @Override
    @SuppressWarnings("unchecked")
    public final Map<String, Object> getValueWithMetadata()
    {
        return getValue(true);
    }

    /**
     * Converts the MapAttributeValue into a Map<String, Object>, where each key is represented by its
     * name and includes all authorities for the attribute. If authority is represented, the key name of the
     * attribute will also include the authority with the format {@code attributeName@authority}, for example the
     * attribute "alias" in the "master" realm will be represented as in
     * {@code {"alias@master": [], "@authorities": {"alias": ["master"]}}}.
     *
     * @return A new map of attribute names mapped to their values, with the authorities of each attribute name
     * under the "@authorities" key
     */
    @Override
    @SuppressWarnings("unchecked")
    public final Map<String, Object> getValueWithAuthorities()
    {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so each name and
        // authority pair must give a distinct key. An attribute with the empty authority keeps its
        // bare name. The resulting map keeps no particular order.
        Map<String, Object> valueMap = stream().collect(
            Collectors.toMap(MapAttributeValue::nameWithAuthority, v -> v.getAttributeValue().getValueWithAuthorities())
        );

        var authorityMap = _attributesByNameAndAuthority.entrySet().stream().collect(
            Collectors.toMap(
                Map.Entry::getKey, v -> v.getValue().values().stream().map(Attribute::getAuthority).collect(Collectors.toList())
            )
        );

        // This put replaces any attribute entry whose key is also "@authorities".
        valueMap.put(AUTHORITIES_KEY, authorityMap);

        return valueMap;
    }

    /**
     * An empty authority gives the bare name. Otherwise the authority is added after "@", for
     * example "alias" with "master" gives "alias@master".
     */
    private static String nameWithAuthority(Attribute attr)
    {
        var name = attr.getName().getValue();
        var authority = attr.getAuthority();
        return authority.equals("") ? name : String.format("%s@%s", name, authority);
    }

    /**
     * Only the attributes in _attributesByName are written at the top level. With metadata, the
     * rest of a name's authorities go under the name's other_authorities key, in the same shape
     * that of(Map) reads back.
     */
    private Map<String, Object> getValue(boolean includeMetadata)
    {
        var result = new LinkedHashMap<String, Object>(_attributesByName.size());

        for (var entry : _attributesByName.entrySet())
        {
            var attribute = entry.getValue();
            var name = entry.getKey();

            writeAttribute(result, attribute, includeMetadata);

            // Include any other authorities
            if (includeMetadata)
            {
                @Nullable
                var attributesByAuthority = _attributesByNameAndAuthority.get(name);

                // A name with one authority has only the top-level attribute, so no
                // other_authorities entry is written for it.
                if (attributesByAuthority != null && attributesByAuthority.size() > 1)
                {
                    List<Map<String, Object>> items = new ArrayList<>();

                    for (var authorityEntry : attributesByAuthority.entrySet())
                    {
                        var innerResult = new LinkedHashMap<String, Object>();

                        // This is a top-level attribute, so skip it since we've already included it already for the top level
                        if (authorityEntry.getValue().equals(entry.getValue()))
                        {
                            continue;
                        }

                        writeAttribute(innerResult, authorityEntry.getValue(), true);

                        items.add(innerResult);
                    }

                    result.put(AttributeJoiners.joinAttributeMetadata(attribute.getName(), MetaFields.other_authorities),
                            items);
                }
            }
        }

        return result;
    }

    @Override
    public <Type extends Comparable<?>> List<Type> getValuesOfType(Class<Type> type, String attributeKey)
    {
        return AttributeContainer.super.getValuesOfType(type, attributeKey);
    }

    @Override
    public <Type extends Comparable<?>> List <Type> getValuesOfType(Class<Type> type, String attributeKey,
                                                                    TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getValuesOfType(type, attributeKey, strategy);
    }

    @Override
    public <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(Class<Type> type, String attributeKey)
    {
        return AttributeContainer.super.getUniqueValuesOfType(type, attributeKey);
    }

    @Override
    public <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(Class<Type> type, String attributeKey,
                                                                        TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getUniqueValuesOfType(type, attributeKey, strategy);
    }

    /**
     * Writes the attribute's value and, when asked, its metadata keys. Metadata for defaults is
     * left out: the empty authority and "unspecified" formats produce no key.
     */
    private static void writeAttribute(Map<String, Object> result, Attribute attribute, boolean includeMetadata)
    {
        var name = attribute.getName().getValue();
        var attributeValue = attribute.getAttributeValue();
        // A null value, or a primitive whose value is null, gets no metadata even when metadata
        // was asked for.
        boolean includeAttributeMetadata =
                includeMetadata
                && !(attributeValue instanceof NullAttributeValue)
                && (!(attributeValue instanceof PrimitiveAttributeValue)
                        || attributeValue.getValue() != null);

        if (includeMetadata && !includeAttributeMetadata)
        {
            _logger.fine(() -> String.format("Metadata for attribute \'%s\' will not be included because the " +
                    "value was null", attribute.getName()));
        }

        result.put(name, includeAttributeMetadata ? attribute.getValueWithMetadata() : attribute.getValue());

        if (includeAttributeMetadata)
        {
            if (!attribute.getAuthority().equals(""))
            {
                result.put(AttributeJoiners.joinAttributeMetadata(attribute.getName(), MetaFields.authority),
                        attribute.getAuthority());
            }

            if (!attribute.getName().getFormat().equals("unspecified"))
            {
                result.put(AttributeJoiners.joinAttributeMetadata(attribute.getName(), MetaFields.name_format),
                        attribute.getName().getFormat());
            }

            if (attributeValue instanceof PrimitiveAttributeValue.StringAttributeValue
                    && !((PrimitiveAttributeValue.StringAttributeValue) attributeValue).getFormat()
                            .equals("unspecified"))
            {
                result.put(AttributeJoiners.joinAttributeMetadata(attribute.getName(), MetaFields.value_format),
                        ((PrimitiveAttributeValue.StringAttributeValue) attributeValue).getFormat());
            }

            // A binary value is written with the format of its string form, so the value_format
            // key lets of(Map) decode it back to binary.
            if (attributeValue instanceof BinaryAttributeValue)
            {
                var stringAttributeValue = ((BinaryAttributeValue) attributeValue).toStringAttributeValue();

                if (!stringAttributeValue.getFormat().equals("unspecified"))
                {
                    result.put(AttributeJoiners.joinAttributeMetadata(attribute.getName(),
                            MetaFields.value_format),
                            stringAttributeValue.getFormat());
                }
            }

            else if (attributeValue instanceof ListAttributeValue)
            {
                writeFormatForItemsIfNecessary(result, attribute.getName(),
                        (ListAttributeValue) attributeValue);
            }
        }
    }

    /**
     * Writes one format per item only when at least one item has a format other than
     * "unspecified". This matches the list of formats that withMetadata expects when reading.
     */
    private static void writeFormatForItemsIfNecessary(Map<String, Object> result,
            AttributeName attributeName, ListAttributeValue listAttributeValue)
    {
        var formats = new ArrayList<String>(listAttributeValue.size());
        var requiresWriting = false;

        for (var value : listAttributeValue)
        {
            var format = value instanceof PrimitiveAttributeValue.StringAttributeValue
                ? ((PrimitiveAttributeValue.StringAttributeValue) value).getFormat()
                : "unspecified";

            formats.add(format);

            requiresWriting |= !format.equals("unspecified");
        }

        if (requiresWriting)
        {
            result.put(AttributeJoiners.joinAttributeMetadata(attributeName, MetaFields.value_format), formats);
        }
    }

    /**
     * The map is unmodifiable and holds one attribute per name. Attributes under other authorities
     * are reached through getAll or stream.
     */
    public Map<String, Attribute> getAttributesByName()
    {
        return _attributesByName;
    }

    /**
     * Counts names, not attributes, so it can be smaller than the number of elements from
     * stream().
     */
    public int size()
    {
        return _attributesByName.size();
    }

    @Override
    public boolean isEmpty()
    {
        // The map also counts as empty when every attribute it holds has an empty value.
        return _attributesByName.isEmpty()
                || stream().map(Attribute::getAttributeValue).allMatch(AttributeValue::isEmpty);
    }

    @Override
    public Set<String> keys()
    {
        return _attributesByName.keySet();
    }

    @Override
    public MapAttributeValue append(final Attribute attribute)
    {
        return append(Collections.singleton(attribute));
    }

    @Override
    public MapAttributeValue append(Iterable<Attribute> attributes)
    {
        // Any name that already exists fails the append. The builder is a new copy, so a failure
        // leaves this instance unchanged.
        MapAttributeValueBuilder newMap = newBuilder();

        for (var attribute : attributes)
        {
            var existing = newMap.put(attribute);

            if (existing != null)
            {
                throw new IllegalArgumentException("Attribute already exists: " + existing.getName().getValue());
            }
        }

        return new MapAttributeValue(newMap);
    }

    @Override
    public MapAttributeValue with(final Attribute attribute)
    {
        return with(Collections.singleton(attribute));
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public MapAttributeValue with(final Iterable<Attribute> attributes)
    {
        // Subclasses of this type take a separate path, so the merge below applies only to plain
        // instances.
        if (this instanceof TypedMapAttributeValue)
        {
            return ((TypedMapAttributeValue) this).withAll(attributes);
        }

        var newMap = newBuilder();

        for (var attribute : attributes)
        {
            var toAdd = attribute.getAttributeValue();
            var name = attribute.getName().getValue();
            var authority = attribute.getAuthority();

            // Existing attributes are looked up in this instance, not in the builder, so two map
            // values with the same name in the input are not merged with each other.
            @Nullable Attribute existingAttribute = getByNameAndAuthority(name, authority);

            // When both are nested attributes, we combine the nested attributes
            if (toAdd instanceof MapAttributeValue && existingAttribute != null &&
                    existingAttribute.getAttributeValue() instanceof MapAttributeValue)
            {
                var existingValue = (MapAttributeValue) existingAttribute.getAttributeValue();
                // The nested maps are merged recursively with "with", so keys that only the
                // existing value has are kept.
                newMap.put(attribute.withValue(existingValue.with((MapAttributeValue) toAdd)));
            }
            else
            {
                newMap.put(attribute);
            }
        }

        return new MapAttributeValue(newMap);
    }

    @Override
    @Nullable public Attribute get(String name)
    {
        return _attributesByName.get(name);
    }

    /**
     * Returns the attributes for a name under every authority. An unknown name gives an empty
     * collection, never null.
     */
    @Override
    public Collection<Attribute> getAll(String name)
    {
        return AttributesNullUtils.map(_attributesByNameAndAuthority.get(name),
                map -> Collections.unmodifiableCollection(map.values()),
                (Supplier<Collection<Attribute>>) Collections::emptyList);
    }

    @Override
    public Stream<Attribute> stream()
    {
        // Yields every attribute under every authority, not just one per name.
        return _attributesByNameAndAuthority.values().stream().flatMap(map -> map.values().stream());
    }

    @Override
    public Iterator<Attribute> iterator()
    {
        // The iterator runs over a snapshot list, so it holds no reference to the stream.
        return _attributesByNameAndAuthority.values().stream().flatMap(map -> map.values().stream())
                .collect(Collectors.toList()).iterator();
    }

    /**
     * Maps the attributes of this MapAttributeValue non-recursively.
     *
     * @param transform     Transformers applied to each attribute and to its value
     *
     * @return A new MapAttributeValue created from the mapping.
     */
    public MapAttributeValue mapNonRecursive(AttributeOrAttributeValueTransformer transform)
    {
        var attributes = new ArrayList<Attribute>(size());

        for (var attribute : this)
        {
            var name = attribute.getName().getValue();
            @Nullable Attribute transformed = transform.getAttributeTransformer().apply(name, attribute);
            if (transformed != null)
            {
                @Nullable AttributeValue newValue = transform.getAttributeValueTransformer().apply(name,
                        transformed.getAttributeValue());
                if (newValue != null)
                {
                    attributes.add(transformed.withValue(newValue));
                }
            }
        }

        return new MapAttributeValue(attributes);
    }

    /**
     * Maps this MapAttributeValue, or otherwise its attributes and their sub-attributes, using the provided
     * transform functions.
     *
     * @param path path to this attribute
     * @param transform Functions that receives paths and attributes as input.
     * @return The transformed value.
     */
    @Override
    @Nullable
    public AttributeValue map(String path, AttributeOrAttributeValueTransformer transform)
    {
        @Nullable AttributeValue transformedValue = transform.getAttributeValueTransformer().apply(path, this);
        // The check is by identity. Returning this same instance means "not handled", and the
        // entries are then mapped one by one. Any other result, null included, is used as it is.
        if (transformedValue != this)
        {
            return transformedValue;
        }

        return mapEntries(path, transform);
    }

    /**
     * An attribute that the transformer replaces or drops is used as returned and not descended
     * into. Only an attribute returned as the same instance has its value mapped recursively under
     * the joined path.
     */
    public MapAttributeValue mapEntries(String path, AttributeOrAttributeValueTransformer transform)
    {
        var attributes = new ArrayList<Attribute>(size());

        for (var attribute : this)
        {
            var key = AttributeJoiners.joinAttributeKeys(AttributeCollectionUtils.iterableOf(path,
                    attribute.getName().getValue()));
            @Nullable var transformedAttribute = transform.getAttributeTransformer().apply(key, attribute);
            if (attribute != transformedAttribute)
            {
                if (transformedAttribute != null)
                {
                    attributes.add(transformedAttribute);
                }
                continue;
            }
            // This attribute is the unchanged input attribute, because of the identity check
            // above.
            @Nullable var newValue = transformedAttribute.getAttributeValue().map(key, transform);
            if (newValue != null)
            {
                attributes.add(transformedAttribute.withValue(newValue));
            }
        }

        return new MapAttributeValue(attributes);
    }

    @Override
    public Attribute getMandatory(String... pathParts)
    {
        @Nullable Attribute attribute = get(pathParts);
        if (attribute == null)
        {
            throw new NoSuchElementException(AttributeJoiners.joinAttributeKeys(
                    AttributeCollectionUtils.iterableOf(pathParts)));
        }

        return attribute;
    }

    public <T extends Comparable<T>> T getMandatory(final Class<T> type, final String... pathParts)
    {
        // The supplier always throws, so a missing path gives NoSuchElementException naming the
        // joined path.
        Supplier<T> errorIfNull = () ->
        {
            throw new NoSuchElementException(AttributeJoiners.joinAttributeKeys(
                    AttributeCollectionUtils.iterableOf(pathParts)));
        };

        return AttributesNullUtils.map(get(pathParts), a -> a.getValueOfType(type), errorIfNull);
    }

    public <T extends Comparable<T>> T getMandatory(final Class<T> type,
                                                    final TypeConversionStrategy strategy,
                                                    final String... pathParts)
    {
        Supplier<T> errorIfNull = () ->
        {
            throw new NoSuchElementException(AttributeJoiners.joinAttributeKeys(
                    AttributeCollectionUtils.iterableOf(pathParts)));
        };

        return AttributesNullUtils.map(get(pathParts), a -> a.getValueOfType(type, strategy), errorIfNull);
    }

    @Override
    @Nullable public Attribute get(String... pathParts)
    {
        // With no path parts there is nothing to look up, and the result is null.
        if (pathParts.length == 0)
        {
            return null;
        }

        // Only the top-level attribute of each name is searched, not other authorities.
        @Nullable Attribute attribute = _attributesByName.get(pathParts[0]);

        if (attribute != null && pathParts.length > 1)
        {
            var value = attribute.getAttributeValue();
            // A path that continues below a value that is not a map gives null rather than an
            // error.
            if (value instanceof MapAttributeValue)
            {
                var remainingParts = Arrays.copyOfRange(pathParts, 1, pathParts.length);
                return ((MapAttributeValue) value).get(remainingParts);
            }
            else
            {
                return null;
            }
        }

        return attribute;
    }

    public MapAttributeValue removeNullAttributeValues()
    {
        return mapEntries("",
                AttributeOrAttributeValueTransformer.attributeTransformer((key, attribute) ->
                        (attribute.getAttributeValue() instanceof NullAttributeValue) ? null : attribute)
        );
    }

    @SuppressWarnings({ "ConstantConditions", "RedundantCast" })
    @Override
    public MapAttributeValue removeAttributes(final Set<String> exclusionNames)
    {
        // An empty set returns this same instance without any copying.
        if (!exclusionNames.isEmpty())
        {
            return mapEntries("",
                    AttributeOrAttributeValueTransformer.attributeTransformer((path, a)
                            -> exclusionNames.contains(path) ? (Attribute) null : a));
        }
        else
        {
            return this;
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public MapAttributeValue removeAttributesByDeletion(final Set<AttributeDeletions.Deletion> deletions)
    {
        var attributeFilterType = AttributeDeletions.Deletion.AttributeFilter.class;

        // Each attribute path is compared with every deletion, so the cost grows with the number
        // of attributes times the number of deletions.
        if (!deletions.isEmpty())
        {
            return mapEntries("",
                    AttributeOrAttributeValueTransformer.attributeTransformer((path,a) ->
                    {
                        var deletionsForPath = deletions.stream()
                                .filter(it -> it.getPath().equals(path))
                                .toList();

                        // If this path does not match any deletions, return as-is
                        if (deletionsForPath.isEmpty())
                        {
                            return a;
                        }

                        // We know the path matches an attribute path in a deletion, so if the attribute is not multivalued,
                        // then we've successfully deleted the attribute
                        if (!a.isMultiValued())
                        {
                            return null;
                        }

                        // This path matches an attribute path in a deletion, and the attribute representing that path is
                        // multivalued
                        // When there is a non-filtered path corresponding to the current attribute path,
                        //  this means we will delete all values for the current path, and we can early return the null attribute
                        var unconditionalDeletion = deletionsForPath.stream()
                                .anyMatch(it -> it instanceof AttributeDeletions.Deletion.AttributePath);
                        if (unconditionalDeletion)
                        {
                            return null;
                        }

                        // At this point, then the current path matches a path from at least one filtered deletion, and
                        // possibly an unfiltered deletion. If an unfiltered deletion still exists, this means it is not
                        // representing an attribute in the current attribute's multivalue array. This means deletions
                        // still have to be done on sub attributes, but this is done in the nested structure, which is
                        // iterated through once the current attribute has been returned from this function
                        var predicates = deletionsForPath.stream()
                                .filter(attributeFilterType::isInstance)
                                .map(attributeFilterType::cast)
                                .map(it -> AttributeFilterUtils.getPredicateFor(it.filter()))
                                .toList();

                        // If this is a complex attribute, filter the values in it
                        if (a instanceof ComplexAttribute<?>)
                        {
                            var complexAttribute = (ComplexAttribute<?>) a;
                            return complexAttribute.remove(it -> {
                                return AttributeFilterUtils.test(it, predicates);
                            });
                        }

                        // Otherwise it is a normal multivalued attribute represented as a ListAttributeValue - to
                        // determine whether it should be removed, we need to go through the sub attribute values
                        var attributeValue = a.getAttributeValue();
                        if (attributeValue instanceof ListAttributeValue) {
                            var listAttributeValue = (ListAttributeValue) attributeValue;
                            var filtered = listAttributeValue.map(it -> {
                                if (it instanceof MapAttributeValue)
                                {
                                    var mapAttributeValue = (MapAttributeValue) it;
                                    return AttributeFilterUtils.test(mapAttributeValue, predicates) ? null : it;
                                }

                                return it;
                            });

                            // If we've removed all mapAttributeValue elements from this list, then remove the current attribute
                            if (filtered.isEmpty())
                            {
                                return null;
                            }

                            // Otherwise we've successfully filtered out some, but not all values, and therefore remove
                            // the unwanted attributes from the ListAttributeValue, and return a new attribute with the filtered
                            // ListAttributeValue
                            return Attribute.of(a.getName(), filtered);
                        }
                        else
                        {
                            return a;
                        }
                    }));
        }
        else
        {
            return this;
        }
    }

    /**
     * Returns a MapAttributeValue representing the original MapAttributeValue, but with only the AttributeValues with their originator paths
     * as defined by the provided inclusionNames.
     *
     * @param inclusionNames The paths of the attributes to keep; sub-attributes of these paths are kept as well
     * @return A MapAttributeValue that represents the original MapAttributeValue, but including only attributes defined
     * by inclusionNames.
     */
    @Override
    public MapAttributeValue retainAttributes(Set<String> inclusionNames)
    {
        // Besides exact paths, a path is kept when an inclusion name is followed by "." or "[", and
        // so is a containing path. So "name" matches "name.first" or "name[0]" but not "nameX",
        // and "name.first" keeps "name".
        return mapEntries("",
                AttributeOrAttributeValueTransformer.attributeTransformer((path, a) ->
                        inclusionNames.contains(path) ? a : inclusionNames.stream()
                                .anyMatch(inclusionName -> path.startsWith(inclusionName + ".") || path.startsWith(inclusionName + "[")
                                        || inclusionName.startsWith(path + ".") || inclusionName.startsWith(path + "["))
                                ? a : null)
        );
    }

    /**
     * Only the top-level attribute of each name is compared. Attributes under other authorities do
     * not affect equality or the hash code.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }
        else if (other instanceof MapAttributeValue)
        {
            var that = (MapAttributeValue) other;

            return _attributesByName.equals(that._attributesByName);
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return _attributesByName.hashCode();
    }

    public MapAttributeValue delete(String attributeKey)
    {
        // The empty key is rejected because it would refer to the whole map rather than one of its
        // attributes.
        if (attributeKey.isEmpty())
        {
            throw new IllegalArgumentException("The delete method cannot be used to delete the MapAttributeValue itself");
        }
        return mapEntries("",
                AttributeOrAttributeValueTransformer.attributeTransformer((path, attribute) ->
                        path.equals(attributeKey) ? null : attribute)
        );
    }

    @Override
    public String toString()
    {
        return _attributesByName.toString();
    }

    /**
     * The map form always includes metadata, so it can be read back with of(Map).
     */
    @Override
    public Map<String, Object> asMap()
    {
        return getValueWithMetadata();
    }
}
