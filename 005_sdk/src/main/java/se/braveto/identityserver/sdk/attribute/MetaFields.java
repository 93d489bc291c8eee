package se.braveto.identityserver.sdk.attribute;

/**
 * The metadata fields of an attribute, written as "name@field" keys in the map form of a {@link MapAttributeValue}.
 */
enum MetaFields
{
    /**
     * The constants are lower case because their names are written into the keys as is.
     */
    authority,

    name_format,

    value_format,

    other_authorities
}
