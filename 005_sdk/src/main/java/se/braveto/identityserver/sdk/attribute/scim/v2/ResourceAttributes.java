package se.braveto.identityserver.sdk.attribute.scim.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.NullableFunction;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeCollector;
import se.braveto.identityserver.sdk.attribute.AttributeOrAttributeValue;
import se.braveto.identityserver.sdk.attribute.AttributeValue;
import se.braveto.identityserver.sdk.attribute.AttributeValueException;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.NullAttributeValue;
import se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer;
import se.braveto.identityserver.sdk.data.query.ResourceQuery;

/**
 * Base class for any resource
 */
public abstract class ResourceAttributes<R extends ResourceAttributes<R>> extends Attributes
{
    public static final String EXTERNAL_ID = "externalId";
    public static final String ID = "id";
    public static final String META = "meta";
    public static final String SCHEMAS = "schemas";

    private final List<String> _schemas;
    private final @Nullable Meta _meta;

    /**
     * Create a Resource wrapping the provided attribute list, adding the given schema if it is missing.
     *
     * @param attributes The attributes
     * @return a resource
     * @see #fromAttributes(Attributes) or {@link #fromMap(Map, String)}
     */
    public static ResourceAttributes<?> wrap(Iterable<Attribute> attributes, String schema)
    {
        // The schema is added only when it is not already listed; see addSchema.
        return new GenericResourceAttributes(Attributes.of(attributes), schema);
    }

    public static ResourceAttributes<?> fromMap(Map<String, ?> map)
    {
        return new GenericResourceAttributes(Attributes.fromMap(map));
    }
    public static ResourceAttributes<?> fromMap(Map<String, ?> map, String nameFormat)
    {
        return new GenericResourceAttributes(Attributes.of(MapAttributeValue.of(map, nameFormat)));
    }

    public static ResourceAttributes<?> fromAttributes(Attributes attributes)
    {
        return new GenericResourceAttributes(attributes);
    }

    private static Attributes addSchema(Attributes attributes, String schema)
    {
        // Schemas must be unique strings; the helper throws AttributeValueException otherwise.
        @Nullable List<String> schemas = getListOfUniqueStringsValue(attributes.get(SCHEMAS));

        if (schemas == null) {
            schemas = Collections.singletonList(schema);
        } else {
            if (schemas.contains(schema)) {
                // The input is returned unchanged so that no duplicate schema is added.
                return attributes;
            } else {
                // The new schema goes after the existing ones, which keep their order. For
                // example, [a] with b gives [a, b].
                schemas = Stream.concat(schemas.stream(), Stream.of(schema)).collect(Collectors.toList());
            }
        }

        return attributes.with(Attribute.of(SCHEMAS, schemas));
    }

    protected ResourceAttributes(Attributes attributes, String schema)
    {
        // The schema is merged before the private constructor runs, so _schemas already includes
        // it.
        this(addSchema(attributes, schema));
    }

    private ResourceAttributes(Attributes attributes)
    {
        super(attributes);

        // An absent schemas attribute gives an empty list, not null.
        _schemas = Optional.ofNullable(getListOfUniqueStringsValue(attributes.get(SCHEMAS)))
                .orElse(Collections.emptyList());

        @Nullable AttributeValue metaAttributeValue =
                Optional.ofNullable(attributes.get(META))
                        .map(Attribute::getAttributeValue)
                        .orElse(null);

        // Only a map or an explicit null value is accepted for meta. Any other type is rejected
        // here at construction instead of later on read.
        if (metaAttributeValue instanceof MapAttributeValue) {
            _meta = Meta.of((MapAttributeValue) metaAttributeValue);
        } else if (metaAttributeValue instanceof NullAttributeValue) {
            _meta = null;
        } else if (metaAttributeValue != null) {
            throw new AttributeValueException(META, "Meta attribute has an invalid type");
        } else {
            // 'meta' is missing
            _meta = null;
        }
    }

    protected abstract R from(Attributes attributes);

    public String getId()
    {
        // Throws when the id is absent, unlike getExternalId, which returns null.
        return getMandatoryValue(ID, String.class);
    }

    public @Nullable String getExternalId()
    {
        return getOptionalValue(EXTERNAL_ID, String.class);
    }

    public @Nullable Meta getMeta()
    {
        return _meta;
    }

    public List<String> getSchemas()
    {
        return _schemas;
    }

    @Override
    public R with(Attribute attribute)
    {
        return from(super.with(attribute));
    }

    @Override
    public R with(Iterable<Attribute> attributes)
    {
        return from(super.with(attributes));
    }

    @Override
    public R append(Iterable<Attribute> attributes)
    {
        return from(super.append(attributes));
    }

    public R withSchemas(String... schemas)
    {
        // Unlike addSchema, this replaces the whole list, and duplicates are not checked at this
        // point; they are rejected when the resource is rebuilt.
        List<AttributeValue> values = new ArrayList<>(schemas.length);
        for (String schema : schemas) {
            values.add(AttributeValue.of(schema));
        }

        Attribute schemaAttribute = Attribute.of(SCHEMAS, values);

        return with(schemaAttribute);
    }

    public R addSchema(String schema)
    {
        List<String> schemas = getSchemas();
        if (schemas.contains(schema)) {
            // The attributes are rebuilt through from, so subclasses return their own type. The
            // generic subclass returns this when the content is unchanged.
            return from(this);
        }

        List<String> newSchemas = new ArrayList<>(schemas.size() + 1);
        newSchemas.addAll(schemas);
        newSchemas.add(schema);

        return with(Attribute.of(SCHEMAS, newSchemas));
    }

    public R withMeta(Meta meta)
    {
        return with(Attribute.of(META, meta));
    }

    public R withId(String id)
    {
        return replaceAttribute(ID, id);
    }

    public R withExternalId(String externalId)
    {
        return replaceAttribute(EXTERNAL_ID, externalId);
    }

    private R replaceAttribute(String name, String value)
    {
        return with(Attribute.of(name, value));
    }

    @Override
    public R removeAttribute(String name)
    {
        if (contains(name)) {
            // Only top-level attributes with this exact name are removed; nested ones stay.
            return from(stream().filter(it -> !it.getName().getValue().equals(name))
                    .collect(AttributeCollector.toAttributes()));
        }

        return from(this);
    }

    public ResourceAttributes<?> filter(ResourceQuery.AttributesEnumeration attributesEnumeration) {
        // A neutral enumeration returns this resource unchanged, with its concrete type.
        if (attributesEnumeration.isNeutral()) {
            return this;
        }

        final List<Attribute> result = new ArrayList<>();

        for (Attribute attribute : this) {
            // Paths are compared without list indexes, so every element of a list attribute is
            // kept or dropped together. The transformer returns null for attributes that are not
            // kept.
            result.add(attribute.map("", AttributeOrAttributeValueTransformer.attributeTransformer((key, a) ->
                    attributesEnumeration.keepAttribute(AttributeOrAttributeValue.withoutIndexOnPath(key)) ? a : null)));
        }

        // The result is always the generic type, not the subclass R, and no schema is added.
        return new GenericResourceAttributes(Attributes.of(result));
    }

    private static class GenericResourceAttributes extends ResourceAttributes<GenericResourceAttributes>
    {
        GenericResourceAttributes(Attributes attributes, String schema)
        {
            super(attributes, schema);
        }

        GenericResourceAttributes(Attributes attributes)
        {
            super(attributes);
        }

        @Override
        protected GenericResourceAttributes from(Attributes attributes)
        {
            // This avoids creating a new instance when the attributes are equal to the current
            // ones.
            if (equals(attributes)) {
                return this;
            } else {
                return new GenericResourceAttributes(attributes);
            }
        }
    }

    /**
     * Get the boolean value for the provided attribute or null if the attribute is null
     *
     * @param attribute the attribute to retrieve the boolean value for
     * @return the value as a boolean
     * @throws AttributeValueException if the attribute does not contain a boolean value
     * @deprecated As of 8.2.0, replaced by {@link AttributeValueHelper#getBooleanValue(Attribute)}
     */
    @Deprecated(since = "8.2.0")
    protected static @Nullable Boolean getBooleanValue(@Nullable Attribute attribute)
    {
        return AttributeValueHelper.getBooleanValue(attribute);
    }

    /**
     * Get the string value for the provided attribute or null if the attribute is null
     *
     * @param attribute the attribute to retrieve the string value for
     * @return the value as a string
     * @throws AttributeValueException if the attribute does not contain a string value
     * @deprecated As of 8.2.0, replaced by {@link AttributeValueHelper#getStringValue(Attribute)}
     */
    @Deprecated(since = "8.2.0")
    protected static @Nullable String getStringValue(@Nullable Attribute attribute)
    {
        return AttributeValueHelper.getStringValue(attribute);
    }

    /**
     * Get the string value for the provided attribute using the validator function passed in.
     *
     * @param attribute the attribute to retrieve the string value for
     * @param validator the validation function to run on the attribute value if it is not null
     * @return the value as a string
     * @throws AttributeValueException if the attribute does not contain a string value, or
     *                                 the provided {@link NullableFunction validator} fails
     * @deprecated As of 8.2.0, replaced by {@link AttributeValueHelper#getStringValue(Attribute, NullableFunction)}
     */
    @Deprecated(since = "8.2.0")
    protected static @Nullable String getStringValue(@Nullable Attribute attribute,
                                                     NullableFunction<String, String> validator)
    {
        return AttributeValueHelper.getStringValue(attribute, validator);
    }

    /**
     * Get the list of unique string values for the provided attribute or null if the attribute is null
     *
     * @param attribute the attribute to retrieve the value for
     * @return the list of unique string values for the attribute or null if the attribute is null
     * @throws AttributeValueException if the attribute does not contain a list of strings with no duplicates
     * @deprecated As of 8.2.0, replaced by {@link AttributeValueHelper#getListOfUniqueStringsValue(Attribute)}
     */
    @Deprecated(since = "8.2.0")
    protected static @Nullable List<String> getListOfUniqueStringsValue(@Nullable Attribute attribute)
    {
        return AttributeValueHelper.getListOfUniqueStringsValue(attribute);
    }
}
