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
import se.braveto.identityserver.sdk.attribute.PrimitiveAttributeValue.StringAttributeValue;
import se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer;

import static se.braveto.identityserver.sdk.attribute.AttributeCollectionUtils.iterableOf;
import static se.braveto.identityserver.sdk.attribute.AttributeJoiners.joinAttributeKeys;
import static se.braveto.identityserver.sdk.attribute.AttributeJoiners.joinAttributeMetadata;
import static se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer.attributeTransformer;

/**
 * A value that represents a Map, or complex value.  Attributes can contain {@link AttributeValue} items, which means that values can be
 * lists, single values, or yet more maps.<br/>
 * <br/>
 * MapAttributeValue instances are immutable; methods such as {@link #with(Attribute)} and {@link #append(Attribute)}
 * return new instances.
 *
 * If you need an empty value, then you should use {@link MapAttributeValue#empty()}
 * to ensure that the same instance is returned.
 */
public class MapAttributeValue implements AttributeValue, AttributeContainer<MapAttributeValue>, SerializableAsMap
{
    /**
     * Name of the metadata entry that keeps track of the authorities for each attribute.
     */
    private static final String AUTHORITIES_KEY = "@authorities";

    private static final MapAttributeValue EMPTY = new MapAttributeValue(List.of());
    private static final Logger _logger = Logger.getLogger(MapAttributeValue.class.getName());

    /**
     * The internal map of attributes by name.
     */
    private final Map<String, Attribute> _attributesByName;

    /**
     * A map containing all authorities of all attributes.
     * <p>
     * The map is structured such that {@code Map< attributeName, Map< authority, Attribute>> }
     */
    private final Map<String, Map<String, Attribute>> _attributesByNameAndAuthority;

    /**
     * Wraps the given {@code attributes} into a builder object.
     */
    private static MapAttributeValueBuilder wrapInMap(Iterable<Attribute> attributes)
    {
        MapAttributeValueBuilder builder = new MapAttributeValueBuilder();
        for (Attribute attribute : attributes)
        {
            if (attribute == null)
            {
                continue;
            }
            builder.merge(attribute);
        }
        return builder;
    }
    
    /**
     * Duplicates this MapAttributeValue into a new builder instance. 
     */
    private MapAttributeValueBuilder newBuilder()
    {
        return new MapAttributeValueBuilder(_attributesByName, _attributesByNameAndAuthority);
    }
    
    @Nullable
    private Attribute getByNameAndAuthority(String name, String authority) 
    {
        return map(_attributesByNameAndAuthority.get(name), map -> map.get(authority));
    }

    @Nullable
    protected static <T> T nullOrOfType(Class<T> type, @Nullable Object object)
    {
        return AttributesNullUtils.nullOrOfType(type, object);
    }

    protected static <T, R> R map(@Nullable T value, Function<T, R> transform, Supplier<R> defaultValueSupplier)
    {
        return AttributesNullUtils.map(value, transform, defaultValueSupplier);
    }

    @Nullable
    protected static <T, R> R map(@Nullable T value, NullableFunction<T, R> transform)
    {
        return AttributesNullUtils.map(value, transform);
    }

    /**
     * Obtain the single instance of an empty map for this type.  Use {@link #of(Iterable)} if you want a MapAttributeValue instance or null.
     *
     * @return an instance of {@link MapAttributeValue} which is empty.
     */
    public static MapAttributeValue empty()
    {
        return EMPTY;
    }

    /**
     * Creates a new MapAttributeValue from the provided stream of attributes.  Similar to {@link #of(Iterable)}, but
     * the result will not include an {@link NullAttributeValue} value if there are no attributes in the provided list.
     *
     * @param attributes the attributes that should be added to the new object, or null
     * @param type the type of instance to construct
     * @param factory the factory that will create the new instance
     * @param <T> the type of the instance
     * @return a new instance of the specified generic type, populated with the supplied attributes, or null if the attributes was null
     */
    @Nullable
    protected static <T extends MapAttributeValue> T of(@Nullable Iterable<Attribute> attributes, Class<T> type, Function<Iterable<Attribute>, T> factory)
    {
        if (attributes == null)
        {
            return null;
        }
        else if (type.isInstance(attributes))
        {
            return type.cast(attributes);
        }
        else
        {
            return factory.apply(attributes);
        }
    }

    /**
     * Creates a new MapAttributeValue from the provided stream of attributes.  Similar to {@link #of(Iterable)}, but
     * the result will not include an {@link NullAttributeValue} value if there are no attributes in the provided list.
     *
     * @param attributes the attributes that should be added to the new object, or null
     * @return a new instance, populated with the supplied attributes
     */
    public static MapAttributeValue of(Iterable<Attribute> attributes)
    {
        return new MapAttributeValue(attributes);
    }

    /**
     * Provided a common Map implementation (backed by Strings for keys and values being one of: null, String, List, Map,
     * Double, Integer, or Boolean), this will convert such a map to a MapAttributeValue implementation.
     *
     * @param map the map to process to provide key/value pairs containing String keys and values of permitted {@link AttributeValue} types
     * @param nameFormat The value to use as the default format for the names of all attributes in the map. If one or more name formats
     *                   are provided using the {@link MetaFields#name_format} meta key, that name format will override this one during
     *                   parsing.
     * @return a new instance, populated with the equivalent values from the supplied input map
     */
    public static MapAttributeValue of(Map<?, ?> map, String nameFormat)
    {
        Map<String, Attribute> newMap = new LinkedHashMap<>();
        Map<String, List<Attribute>> secondaryMap = new LinkedHashMap<>();
        Map<String, List<Map.Entry<MetaFields, ?>>> metadataByAttribute = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet())
        {
            Object rawKey = entry.getKey();
            if (rawKey instanceof String)
            {
                String key = (String) rawKey;
                // Keys with an '@' that is neither first nor last are read as "name@metadata"
                // entries instead of attributes, unless the format is "literal". So
                // "email@authority" is metadata for "email", while "@x" and "x@" stay plain
                // attribute names.
                if (!nameFormat.equals("literal") && attributeHasNameSeparatorMetadata(key))
                {
                    Map.Entry<String, MetaFields> pair = AttributeSplitters.splitAttributeMetadata(key);
                    List<Map.Entry<MetaFields, ?>> metaEntries = metadataByAttribute.getOrDefault(pair.getKey(),
                                                                                                  new ArrayList<>(2));
                    
                    
                    // other_authorities entries hold whole alternative attributes rather than
                    // metadata for one attribute. They are parsed here and kept apart from the
                    // per-attribute metadata list.
                    if (pair.getValue() == MetaFields.other_authorities)
                    {
                        secondaryMap.put(key, parseOtherAuthorities(entry.getValue()));
                    }
                    else
                    {
                        metaEntries.add(new AbstractMap.SimpleImmutableEntry<>(pair.getValue(), entry.getValue()));
                        metadataByAttribute.put(pair.getKey(), metaEntries);
                    }
                } else 
                {
                    AttributeValue value = AttributeValue.of(entry.getValue());
                    Attribute attribute = Attribute.of(AttributeName.of(key, nameFormat), value);
                    newMap.put(key, attribute);
                }
            }
            else
            {
                throw new IllegalArgumentException("Key type is not supported. Expected String, found " + rawKey);
            }
        }
        // Metadata is applied only after every entry has been read, because a metadata key may
        // come before its attribute in the map's iteration order. Metadata whose attribute never
        // appears throws.
        addMetadataTo(newMap, metadataByAttribute);
        MapAttributeValueBuilder builder = new MapAttributeValueBuilder();
        
        // The other-authority attributes are put before the main ones. If a main attribute shares
        // a name with one of them, it is put last and so wins the by-name slot, assuming the
        // builder's put keeps the latest value.
        secondaryMap.values().stream().flatMap(Collection::stream).forEach(builder::put);
        newMap.values().forEach(builder::put);

        return new MapAttributeValue(builder);
    }

    /**
     * Provided a common Map implementation (backed by Strings for keys and values being one of: null, String, List, Map,
     * Double, Integer, or Boolean), this will convert such a map to a MapAttributeValue implementation.
     *
     * @param map the map to process to provide key/value pairs containing String keys and values of permitted {@link AttributeValue} types
     * @return a new instance, populated with the equivalent values from the supplied input map
     */
    public static MapAttributeValue of(Map<?, ?> map)
    {
        return of(map, "unspecified");
    }

    /**
     * Checks whether the attribute name contains any metadata. It will only check if at name a name separator exists
     * and that it doesn't comes first or last.
     *
     * @param name The name of the attribute to check
     * @return boolean
     */
    private static boolean attributeHasNameSeparatorMetadata(String name)
    {
        int indexOfAt = name.indexOf("@");
        // The '@' must sit strictly inside the name. For "a@b" the index is 1, and 0 < 1 < 2, so
        // it counts. For "@b" the index is 0, so it does not count.
        return indexOfAt > 0 && indexOfAt < name.length() - 1;
    }

    /**
     * Takes a list containing various attributes from authorities in metafields and extracts them into a list
     * containing them as {@link Attribute}s
     *
     * @return a list containing the {@link Attribute}s and their metadata
     */
    private static List<Attribute> parseOtherAuthorities(Object metadata)
    {
        List<Attribute> result = new ArrayList<>();

        List<?> list = ensureMetadata(metadata, List.class);
        for (Object entry : list)
        {
            Map<?,?> map = ensureMetadata(entry, Map.class);

            MapAttributeValue mapAttributeValue = MapAttributeValue.of(map);
            
            // Each list item must be a map with exactly one attribute, otherwise the item's
            // meaning would be ambiguous. An empty map or a map with several entries is rejected.
            if (mapAttributeValue.size() != 1)
            {
                throw new IllegalArgumentException(String.format("Map contains invalid entry for %s", MetaFields.other_authorities));
            }
            
            // This orElseThrow should not be reachable after the size check above. It only
            // satisfies the Optional API.
            result.add(mapAttributeValue.stream().findFirst().orElseThrow(() -> new IllegalArgumentException(String.format("Map contains invalid entry for %s", MetaFields.other_authorities))));
        }
        return result;
    }

    private static void addMetadataTo(Map<String, Attribute> attributeMap,
                                      Map<String, List<Map.Entry<MetaFields, ?>>> metadataByAttribute)
    {
        for (Map.Entry<String, List<Map.Entry<MetaFields, ?>>> entry : metadataByAttribute.entrySet())
        {
            String name = entry.getKey();
            @Nullable Attribute attribute = attributeMap.get(name);
            if (attribute == null)
            {
                _logger.finer(() -> String.format("Map contains metadata for non-existing attribute. " +
                                                  "Attribute map = %s, metadata map = %s",
                                                  attributeMap,
                                                  metadataByAttribute));
                // The metadata map goes to the log only at finer level. The exception itself
                // carries just the attribute name.
                throw new AttributeValueException(name, "Cannot add metadata to an unknown attribute");
            }
            for (Map.Entry<MetaFields, ?> metaFieldsPair : entry.getValue())
            {
                MetaFields metaField = metaFieldsPair.getKey();
                Object metadata = metaFieldsPair.getValue();
                // Metadata entries are applied one by one, each to the result of the previous one.
                // The map entry is updated every time so the final attribute holds all the
                // metadata.
                attribute = withMetadata(metaField, attribute, metadata);
                attributeMap.put(name, attribute);
            }
        }
    }

    private static Attribute withMetadata(MetaFields metaField,
                                          Attribute attribute,
                                          Object metadata)
    {
        switch (metaField)
        {
            case value_format:
                AttributeValue pureValue = attribute.getAttributeValue();

                if (pureValue instanceof StringAttributeValue)
                {
                    StringAttributeValue stringValue = (StringAttributeValue) pureValue;
                    String format = ensureMetadata(metadata, String.class);
                    // The "base64binary" value format changes a string value into a binary value
                    // by decoding it. Input that is not valid Base64 makes the decoder throw
                    // IllegalArgumentException.
                    if ("base64binary".equals(format))
                    {
                        return attribute.withValue(BinaryAttributeValue.of(Base64.getDecoder().decode(stringValue.getValue())));
                    }
                    else
                    {
                        return attribute.withValue(stringValue.withFormat(format));
                    }
                }

                if (pureValue instanceof ListAttributeValue)
                {
                    ListAttributeValue listAttributeValue = (ListAttributeValue) pureValue;
                    // The formats are copied into a LinkedList so the mapping lambda can take them
                    // off the front, one per list item, in order.
                    LinkedList<?> metadataValues = new LinkedList<>(ensureMetadata(metadata, List.class));

                    int itemCount = listAttributeValue.size();
                    // There must be exactly one format per list item. Otherwise the formats would
                    // be paired with the wrong items.
                    if (itemCount != metadataValues.size())
                    {
                        throw new IllegalArgumentException(String.format("Wrong number of format values. List contains %d items, " +
                                                                         "but there are %d format values", itemCount, metadataValues.size()));
                    }

                    return attribute.withValue(listAttributeValue.map(value ->
                                                                      {
                                                                          String format = ensureMetadata(metadataValues.removeFirst(),
                                                                                                         String.class);
                                                                          if (value instanceof StringAttributeValue)
                                                                          {
                                                                              return ((StringAttributeValue) value).withFormat(format);
                                                                          }
                                                                          else if (!"unspecified".equals(format))
                                                                          {
                                                                              throw new IllegalArgumentException(String.format("List contains format (%s) for item that does not support format: %s",
                                                                                                                               format,
                                                                                                                               value));
                                                                          }
                                                                          return value;
                                                                      }));
                }

                // This point is reached only for values that are neither strings nor lists. For
                // those, only "unspecified" is accepted.
                if (!metadata.equals("unspecified"))
                {
                    throw new IllegalArgumentException(String.format("Map contains format for Attribute '%s' value that does not support format: %s",
                                                                     attribute.getName().getValue(),
                                                                     pureValue));
                }
                break;
            case name_format:
                return attribute.withName(attribute.getName().withFormat(ensureMetadata(metadata, String.class)));
            case authority:
                return attribute.withAuthority(ensureMetadata(metadata, String.class));
            default:
                throw new RuntimeException("Metadata case is not covered: " + metaField);
        }
        // This is reached only through the break in the value_format case, which means the
        // metadata was "unspecified". It is then applied as the name format.
        return attribute.withName(attribute.getName().withFormat(ensureMetadata(metadata, String.class)));
    }

    private static <M> M ensureMetadata(Object metadata, Class<M> type)
    {
        // The check uses the runtime class of the metadata, so a null metadata value throws
        // NullPointerException here, not IllegalArgumentException.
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

    MapAttributeValue(MapAttributeValueBuilder builder)
    {
        // Both maps are copied from the builder and wrapped as unmodifiable. Later changes to the
        // builder do not affect this instance, which keeps it immutable.
        _attributesByName = Collections.unmodifiableMap(builder.getCopyOfAttributesByName());
        _attributesByNameAndAuthority = Collections.unmodifiableMap(builder.getCopyOfAttributesByNameAndAuthority());
    }

    @Override
    public final Map<String, Object> getValue()
    {
        return getValue(false);
    }

    @Override
    public final Map<String, Object> getValueWithMetadata()
    {
        return getValue(true);
    }

    @Override
    public final Map<String, Object> getValueWithAuthorities()
    {
        // Keys are written as "name@authority", or as the bare name when the authority is empty.
        // Collectors.toMap throws on duplicate keys, so two attributes with the same name and
        // authority would fail here.
        final Map<String, Object> valueMap = stream()
                .collect(Collectors.toMap(MapAttributeValue::nameWithAuthority,
                                          v -> v.getAttributeValue().getValueWithAuthorities()));

        final Map<String, Object> authorityMap =
                this._attributesByNameAndAuthority.entrySet()
                                                  .stream()
                                                  .collect(Collectors.toMap(Map.Entry::getKey,
                                                                            v -> v
                                                                                    .getValue()
                                                                                    .values()
                                                                                    .stream()
                                                                                    .map(Attribute::getAuthority)
                                                                                    .collect(Collectors.toList())));
        // The key "@authorities" is added after the values. An attribute literally named
        // "@authorities" would be overwritten by it.
        valueMap.put(AUTHORITIES_KEY, authorityMap);

        return valueMap;
    }

    private static String nameWithAuthority(final Attribute attr)
    {
        final String name = attr.getName().getValue();
        final String authority = attr.getAuthority();

        // An empty authority means the attribute has no authority, so the bare name is used.
        // Otherwise the result is for example "email@idp".
        return authority.equals("") ? name : String.format("%s@%s", name, authority);
    }


    private Map<String, Object> getValue(boolean includeMetadata)
    {
        Map<String, Object> result = new LinkedHashMap<>(_attributesByName.size());
        for (Map.Entry<String, Attribute> entry : _attributesByName.entrySet())
        {
            Attribute attribute = entry.getValue();
            String name = entry.getKey();

            writeAttribute(result, attribute, includeMetadata);

            if (includeMetadata)
            {
                @Nullable Map<String, Attribute> attributesByAuthority = _attributesByNameAndAuthority.get(name);

                // The other_authorities entry is written only when a name has more than one
                // authority. A single authority is already fully described by the main entry.
                if (attributesByAuthority != null && attributesByAuthority.size() > 1)
                {
                    List<Map<String, Object>> items = new ArrayList<>();

                    for (Map.Entry<String, Attribute> authorityEntry : attributesByAuthority.entrySet())
                    {
                        Map<String, Object> innerResult = new LinkedHashMap<>();

                        // The by-name attribute is also present in the authority map. Skipping it
                        // by equality keeps it from appearing twice in the output.
                        if (authorityEntry.getValue().equals(entry.getValue()))
                        {
                            // This is the same as the main authority we've already written.
                            continue;
                        }

                        writeAttribute(innerResult, authorityEntry.getValue(), true);

                        items.add(innerResult);
                    }

                    result.put(joinAttributeMetadata(attribute.getName(), MetaFields.other_authorities),
                               items);
                }
            }
        }
        return result;
    }

    @Override
    public <Type extends Comparable<?>> List<Type> getValuesOfType(final Class<Type> type,
                                                                   final String attributeKey)
    {
        return AttributeContainer.super.getValuesOfType(type, attributeKey);
    }

    @Override
    public <Type extends Comparable<?>> List<Type> getValuesOfType(final Class<Type> type,
                                                                   final String attributeKey,
                                                                   final TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getValuesOfType(type, attributeKey, strategy);
    }

    @Override
    public <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(final Class<Type> type,
                                                                        final String attributeKey)
    {
        return AttributeContainer.super.getUniqueValuesOfType(type, attributeKey);
    }

    @Override
    public <Type extends Comparable<?>> Set<Type> getUniqueValuesOfType(final Class<Type> type,
                                                                        final String attributeKey,
                                                                        final TypeConversionStrategy strategy)
    {
        return AttributeContainer.super.getUniqueValuesOfType(type, attributeKey, strategy);
    }

    private static void writeAttribute(final Map<String, Object> result, final Attribute attribute, final boolean includeMetadata)
    {
        String name = attribute.getName().getValue();
        AttributeValue attributeValue = attribute.getAttributeValue();

        // Only include metadata if the parent requested us to include it AND the attribute value is not null.
        final boolean includeAttributeMetadata = includeMetadata && !(attributeValue instanceof NullAttributeValue) &&
                                                 (!(attributeValue instanceof PrimitiveAttributeValue) || attributeValue.getValue() != null);
        if (includeMetadata && !includeAttributeMetadata)
        {
            _logger.fine(() -> String.format("Metadata for attribute '%s' will not be included because the value was null", attribute.getName()));
        }
        result.put(name, includeAttributeMetadata ? attribute.getValueWithMetadata() : attribute.getValue());

        if (includeAttributeMetadata)
        {
            if (!attribute.getAuthority().equals(""))
            {
                result.put(joinAttributeMetadata(attribute.getName(), MetaFields.authority),
                           attribute.getAuthority());
            }

            if (!attribute.getName().getFormat().equals("unspecified"))
            {
                result.put(joinAttributeMetadata(attribute.getName(), MetaFields.name_format),
                           attribute.getName().getFormat());
            }

            if (attributeValue instanceof StringAttributeValue &&
                !((StringAttributeValue) attributeValue).getFormat().equals("unspecified"))
            {
                result.put(joinAttributeMetadata(attribute.getName(), MetaFields.value_format),
                           ((StringAttributeValue) attributeValue).getFormat());
            }

            if (attributeValue instanceof BinaryAttributeValue)
            {
                // Binary values write the format of their string representation.
                StringAttributeValue stringAttributeValue = ((BinaryAttributeValue) attributeValue).toStringAttributeValue();
                // A binary value that came from "base64binary" input writes that format back.
                // Serialising and then parsing again with of(Map) therefore produces a binary
                // value again.
                if (!stringAttributeValue.getFormat().equals("unspecified"))
                {
                    result.put(joinAttributeMetadata(attribute.getName(),
                                                     MetaFields.value_format),
                               stringAttributeValue.getFormat());
                }
            }
            else if (attributeValue instanceof ListAttributeValue)
            {
                ListAttributeValue listAttributeValue = (ListAttributeValue) attributeValue;
                writeFormatForItemsIfNecessary(result, attribute.getName(), listAttributeValue);
            }
        }
    }

    private static void writeFormatForItemsIfNecessary(Map<String, Object> result, AttributeName attributeName, ListAttributeValue listAttributeValue)
    {
        // One format is kept per item, with "unspecified" for items that are not strings. This
        // matches the list-length check done when parsing.
        List<String> formats = new ArrayList<>(listAttributeValue.size());
        boolean requiresWriting = false;

        for (AttributeValue value : listAttributeValue)
        {
            String format = value instanceof StringAttributeValue ? ((StringAttributeValue) value).getFormat() : "unspecified";
            formats.add(format);
            // The list of formats is written only if at least one item has a real format. This
            // keeps output for plain lists unchanged.
            requiresWriting |= !format.equals("unspecified");
        }

        if (requiresWriting)
        {
            result.put(joinAttributeMetadata(attributeName, MetaFields.value_format),
                       formats);
        }
    }

    /**
     * An unmodifiable map of attributes, identified by their names. Each attribute name is associated with a single
     * attribute, chosen from all the attributes with that name.
     * If you need all attributes with a given name, use {@link #getAll(String)}.
     */
    public Map<String, Attribute> getAttributesByName()
    {
        return _attributesByName;
    }

    /**
     * The number of attributes that are stored in this map.
     * This method is O(1).
     */
    public int size()
    {
        return _attributesByName.size();
    }

    @Override
    public boolean isEmpty()
    {
        // A map that has attributes still counts as empty when every attribute value is itself
        // empty.
        return _attributesByName.isEmpty() || stream().map(Attribute::getAttributeValue).allMatch(AttributeValue::isEmpty);
    }

    /**
     * The keys of the map, given by the names of the attributes.
     */
    @Override
    public Set<String> keys()
    {
        return _attributesByName.keySet();
    }

    /**
     * Returns a new map containing all the attributes from this map as well as an extra attribute.
     *
     * @param attribute the new attribute to add to the map
     * @return the new map
     * @throws IllegalArgumentException if the new attribute has the same name and authority as one of the existing attributes in the map.
     *                             If you want to overwrite an existing attribute instead, use {@link #with(Attribute)}.
     */
    @Override
    public MapAttributeValue append(Attribute attribute)
    {
        return append(Collections.singleton(attribute));
    }

    /**
     * Returns a new map containing all the attributes from this map as well as several new ones.
     *
     * @param attributes the new attributes to add to the map
     * @return the new map
     * @throws IllegalArgumentException if one of the new attributes has the same name and authority as one of the existing attributes in the map.
     *                             If you want to overwrite an existing attribute instead, use {@link #with(Iterable)}.
     */
    @Override
    public MapAttributeValue append(Iterable<Attribute> attributes)
    {
        // The builder starts as a copy of this map's contents. Changes to it never reach this
        // instance.
        MapAttributeValueBuilder newMap = this.newBuilder();
        for (Attribute attribute : attributes)
        {
            // A non-null result means an attribute with the same name and authority was already
            // there. Appending never overwrites one.
            @Nullable
            Attribute existing = newMap.put(attribute);
            if (existing != null)
            {
                throw new IllegalArgumentException("Attribute already exists: " + existing.getName().getValue());
            }
        }
        return new MapAttributeValue(newMap);
    }

    /**
     * Returns a new map containing all the attributes from this map, except for attributes with the same name and authority
     * as the new attribute.
     * <p>
     * If there is no attribute with the same name and authority in this map, then this method returns the same
     * result as calling {@link #append(Attribute)} with the same argument.
     *
     * @param attribute the new attribute to add to the map
     * @return the new map
     */
    @Override
    public MapAttributeValue with(Attribute attribute)
    {
        return with(Collections.singleton(attribute));
    }

    /**
     * Returns a new map containing all the attributes from this map, except for attributes with the same name and authority
     * as any of the new attributes. If both the existing and the new value are maps, they are merged.
     * <p>
     * If there are multiple new attributes with the same name and authority, then the behaviour is undefined and one of
     * the attributes may be dropped.
     *
     * If there is no attribute with the same name and authority in this map, then this method returns the same
     * result as calling {@link #append(Iterable)} with the same argument.
     *
     * @param attributes the new attributes to add to the map
     * @return the new map
     */
    @Override
    public MapAttributeValue with(Iterable<Attribute> attributes)
    {
        // Typed subclasses handle with() in their own way, and this method hands the work to them.
        if(this instanceof TypedMapAttributeValue<?>)
        {
            return ((TypedMapAttributeValue<?>)this).withAll(attributes);
        }

        MapAttributeValueBuilder newMap = this.newBuilder();
        for (Attribute attribute : attributes)
        {
            AttributeValue toAdd = attribute.getAttributeValue();
            String name   = attribute.getName().getValue();
            String authority      = attribute.getAuthority();
            // The lookup uses this map, not the builder. So a map value repeated within the same
            // call is merged with the original value and not with the earlier new one.
            @Nullable Attribute existingAttribute = getByNameAndAuthority(name, authority); 
            // A map value is merged only when both the existing value and the new value are maps.
            // In every other case the new attribute replaces the old one.
            if (toAdd instanceof MapAttributeValue && existingAttribute != null &&
                existingAttribute.getAttributeValue() instanceof MapAttributeValue)
            {
                MapAttributeValue existingValue = (MapAttributeValue) existingAttribute.getAttributeValue();
                newMap.put(attribute.withValue(existingValue.with((MapAttributeValue) toAdd)));
            }
            else
            {
                newMap.put(attribute);
            }
        }
        return new MapAttributeValue(newMap);
    }

    /**
     * Returns the first attribute with the specified name.<br>
     * <strong>This method shouldn't be used for multi-valued Maps,
     * use {@link #getAll(String)} instead.</strong>
     *
     * @param name the name of the attribute to return
     * @return the first attribute with the specified name, or {@code null} if this map contains no such attributes
     */
    @Nullable
    @Override
    public Attribute get(String name)
    {
        return _attributesByName.get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Attribute> getAll(String name)
    {
        return map(_attributesByNameAndAuthority.get(name),
                   map -> Collections.unmodifiableCollection(map.values()),
                   Collections::emptyList);
    }

    @Override
    public Stream<Attribute> stream()
    {
        return _attributesByNameAndAuthority.values().stream().flatMap(map -> map.values().stream());
    }

    @Override
    public Iterator<Attribute> iterator()
    {
        // Iterates over a copy of all values in the internal map.
        return _attributesByNameAndAuthority.values().stream()
                                            .flatMap(map -> map.values().stream())
                                            .collect(Collectors.toList())
                                            .iterator();
    }

    /**
     * Returns a new map containing transformed attributes contained in the original map. The original map
     * is not modified. If a transformed attribute is {@code null}, it is not included in the new map. Please note:
     * this method is not executed recursively for nested attributes. It only traverses the outer, i.e. "top level"
     * attributes of this map.
     * <p>
     * Use with caution, since this method will potentially break syntactic correctness of the underlying data.
     *
     *
     * @param transform an {@link AttributeOrAttributeValueTransformer} object that transforms both attributes and attribute values.
     * @return a new map of transformed attributes
     */
    public MapAttributeValue mapNonRecursive(AttributeOrAttributeValueTransformer transform)
    {
        List<Attribute> attributes = new ArrayList<>(size());

        for (Attribute attribute : this)
        {
            String name = attribute.getName().getValue();
            // The value transformer receives the transformed attribute's value, and its result
            // replaces that value.
            Attribute transformedAttribute = transform.getAttributeTransformer().apply(name, attribute);

            if (transformedAttribute != null)
            {
                AttributeValue transformedAttributeValue = transform.getAttributeValueTransformer()
                                                                    .apply(
                                                                    name,
                                                                    transformedAttribute.getAttributeValue());
                if (transformedAttributeValue != null)
                {
                    attributes.add(transformedAttribute.withValue(transformedAttributeValue));
                }
            }
        }

        return new MapAttributeValue(attributes);
    }

    /**
     * Recursively iterates all nested attributes and transforms them using a transform object.
     * If an {@link Attribute} is transformed into {@code null}, it is not included the new map, but
     * this does not apply to attribute values, since they can't exist without each other.
     *
     * Use with caution, since this method will potentially break syntactic correctness of the underlying data.
     *
     * @param path "dot" separated path of the attribute, including its name
     * @param transform an {@link AttributeOrAttributeValueTransformer} object that transforms both attributes and attribute values.
     * @return a new map of transformed attributes
     */
    @Override
    @Nullable
    public AttributeValue map(String path, AttributeOrAttributeValueTransformer transform)
    {
        // We can also transform non-entry steps (i.e. when we're iterating a list or other).
        @Nullable AttributeValue transformedValue = transform.getAttributeValueTransformer().apply(path, this);
        // The check is for identity. Returning a different instance, or null, stops any descent
        // into this map's entries.
        if (transformedValue != this) return transformedValue;

        // Only if the attribute itself isn't transformed should we step in and iterate its values.
        return mapEntries(path, transform);
    }

    /**
     * Version of {@link #map(String, AttributeOrAttributeValueTransformer)} but which can
     * only be called on Map types.
     *
     * Use with caution, since this method will potentially break syntactic correctness of the underlying data.
     *
     * @param path "dot" separated path of the attribute, including its name
     * @param transform An {@link AttributeOrAttributeValueTransformer} object that transforms both attributes and attribute values.
     * @return a new map of transformed attributes
     */
    public MapAttributeValue mapEntries(String path, AttributeOrAttributeValueTransformer transform)
    {
        List<Attribute> attributes = new ArrayList<>(size());

        for (Attribute attribute : this)
        {
            // Use attribute key rather than index to enable filtering for nested attribute types
            String key = joinAttributeKeys(iterableOf(path, attribute.getName().getValue()));

            // The attribute itself can already be transformed, in which case we want to move on.
            @Nullable Attribute transformedAttribute = transform.getAttributeTransformer().apply(key, attribute);
            // The check is for identity. A transformer that returns an equal but new attribute is
            // taken as having transformed it, and its children are then not visited.
            if (attribute != transformedAttribute)
            {
                if(transformedAttribute != null) 
                    attributes.add(transformedAttribute);
                continue;
            }

            // Keys for nested entries are built from the full dotted path. This is what lets
            // filters such as removeAttributes match nested names.
            @Nullable AttributeValue newValue = transformedAttribute.getAttributeValue().map(key, transform);
            if (newValue != null)
            {
            	attributes.add(transformedAttribute.withValue(newValue));                
            }
        }

        return new MapAttributeValue(attributes);
    }

    /**
     * Returns the attribute specified by {@code pathParts}, or throws a {@link NoSuchElementException} if there is no
     * such attribute.
     *
     * @param pathParts the path to the attribute within the current object
     * @return the attribute
     */
    @Override
    public Attribute getMandatory(final String... pathParts)
    {
        final Attribute attribute = get(pathParts);

        if (attribute == null)
        {
            throw new NoSuchElementException(joinAttributeKeys(iterableOf(pathParts)));
        }

        return attribute;
    }

    /**
     * Returns the attribute specified by {@code pathParts} - and as a value of {@code class}, or throws a
     * {@link NoSuchElementException} if there is no such attribute, or a {@link ConversionException} if the conversion
     * could not be made.
     *
     * @param type The class type to attempt to parse as
     * @param pathParts the path to the attribute within the object
     * @return the attribute
     */
    public <T extends Comparable<T>> T getMandatory(final Class<T> type, final String... pathParts)
    {
        Supplier<T> errorIfNull =
                () -> {throw new NoSuchElementException(joinAttributeKeys(iterableOf(pathParts)));};

        return map(get(pathParts), a -> a.getValueOfType(type), errorIfNull);
    }

    /**
     * Returns the attribute specified by {@code pathParts} - and as a value of {@code class}, or throws a
     * {@link NoSuchElementException} if there is no such attribute, or a {@link ConversionException} if the conversion
     * could not be made.
     *
     * @param type     The class type to attempt to parse as
     * @param strategy The conversion strategy to apply when converting between types
     * @param pathParts the path to the attribute within the object
     *
     * @return the attribute
     */
    public <T extends Comparable<T>> T getMandatory(final Class<T> type, final TypeConversionStrategy strategy,
                                                    final String... pathParts)
    {
        Supplier<T> errorIfNull =
                () -> {throw new NoSuchElementException(joinAttributeKeys(iterableOf(pathParts)));};

        return map(get(pathParts), a -> a.getValueOfType(type, strategy), errorIfNull);
    }

    /**
     * Returns the attribute specified by {@code pathParts}, or {@code null} if there is no such attribute.
     *
     * @param pathParts the path to the attribute within the current object
     *
     * @return the attribute, or {@code null} if no such attribute exists
     */
    @Override
    @Nullable
    public Attribute get(String... pathParts)
    {
        // An empty path returns null rather than this map.
        if (pathParts.length == 0)
        {
            return null;
        }
        @Nullable Attribute attribute = _attributesByName.get(pathParts[0]);
        if (attribute != null && pathParts.length > 1)
        {
            AttributeValue value = attribute.getAttributeValue();
            // The path can only go down through map values. If a list or scalar value is met
            // before the end of the path, the result is null.
            if (value instanceof MapAttributeValue)
            {
                String[] remainingParts = Arrays.copyOfRange(pathParts, 1, pathParts.length);
                return ((MapAttributeValue)value).get(remainingParts);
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
        // Only NullAttributeValue is removed. Primitive values that hold a null are kept.
        return mapEntries("",
                          attributeTransformer((key, attribute) ->
                                                       attribute.getAttributeValue() instanceof NullAttributeValue ? null : attribute));
    }

    /**
     * See {@link AttributeContainer#removeAttributes}
     *
     * @param exclusionNames Names (dot-separated keys) of the attributes that should not be included in the new attribute.
     * @return A copy of this attribute where those attributes present in {@code exclusionNames} have been removed
     * (and dot-separated key chains have also been handled)
     * @see #mapEntries
     */
    @Override
    public MapAttributeValue removeAttributes(final Set<String> exclusionNames)
    {
        // With an empty exclusion set, this instance is returned as is, with no copy made.
        if (!exclusionNames.isEmpty())
        {
            return mapEntries("", attributeTransformer(
                    (path, a) -> exclusionNames.contains(path) ? null : a));
        }
        else
        {
            return this;
        }
    }

    /**
     * See {@link AttributeContainer#retainAttributes}
     *
     * @param inclusionNames Names (dot-separated keys) of the attributes that should be included in the new attribute.
     * @return A copy of this attribute where only the attributes present in {@code inclusionNames} have been retained
     * (and any containing attribute)
     * @see #mapEntries
     */
    @Override
    public MapAttributeValue retainAttributes(final Set<String> inclusionNames)
    {
        return mapEntries("",
                          attributeTransformer((path, a) ->
                                                       inclusionNames.contains(path) ? a :
                                                       inclusionNames
                                                               .stream()
                                                               .anyMatch(inclusionName ->
                                                                                 path.startsWith(
                                                                                         inclusionName + ".") ||
                                                                                 path.startsWith(
                                                                                         inclusionName + "[") ||
                                                                                 inclusionName.startsWith(
                                                                                         path + ".") ||
                                                                                 inclusionName.startsWith(
                                                                                         path + "["))
                                                       ? a : null)
        );
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        else if (other instanceof MapAttributeValue)
        {
            MapAttributeValue that = (MapAttributeValue) other;
            // Equality compares only the by-name maps. Attributes that differ only in their other
            // authorities do not affect equals or hashCode.
            return this._attributesByName.equals(that._attributesByName);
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

    /**
     * Allow to delete a MapAttributeEntry by its name.
     *
     * @param attributeKey The name (as dot separated path) of the MapAttributeEntry
     *
     * @return new MapAttributeValue without the MapAttributeEntry
     */
    public MapAttributeValue delete(String attributeKey)
    {
        // The empty key is rejected because the root path "" stands for this map itself.
        if (attributeKey.isEmpty())
        {
            throw new IllegalArgumentException("The delete method cannot be used to delete the MapAttributeValue itself");
        }
        return mapEntries("", attributeTransformer((path, attribute) -> path.equals(attributeKey) ? null : attribute));
    }

    /**
     * Returns a string representation of this object; useful for displaying
     * to users as a means to debug, etc.
     */
    @Override
    public String toString()
    {
        return _attributesByName.toString();
    }

    @Override
    public Map<String, Object> asMap()
    {
        return getValueWithMetadata();
    }

}
