/*
 * Sorting for database client queries, stored as a string key plus a SortOrder in
 * ResourceQuery.Sorting. Keys come from SortAttribute, and fromString parses them back.
 * DEFAULT_SORTING is one shared instance that sorts by client name in ascending order.
 */
package se.braveto.identityserver.sdk.datasource.query;

import java.util.Arrays;

import se.braveto.identityserver.sdk.data.query.ResourceQuery;

public final class DatabaseClientAttributesSorting extends ResourceQuery.Sorting
{
    /**
     * SortAttribute.DEFAULT is CLIENT_NAME, so the key passed on is "name", not "default".
     */
    public static final DatabaseClientAttributesSorting DEFAULT_SORTING = new DatabaseClientAttributesSorting(SortAttribute.DEFAULT,
            SortOrder.ASCENDING);

    public DatabaseClientAttributesSorting(SortAttribute sortBy, SortOrder sortOrder)
    {
        super(sortBy.toString(), sortOrder);
    }

    public enum SortAttribute
    {
        CREATED_TIMESTAMP("created"),
        LAST_MODIFIED_TIMESTAMP("lastModified"),
        CLIENT_NAME("name"),
        DEFAULT_SORT("default");

        public static final SortAttribute DEFAULT = CLIENT_NAME;

        private final String _sortBy;

        SortAttribute(String sortAttribute)
        {
            _sortBy = sortAttribute;
        }

        /**
         * Matches on the key. For example, "name" gives CLIENT_NAME, and any string without a
         * matching key throws IllegalArgumentException.
         */
        public static SortAttribute fromString(String text)
        {
            return Arrays.stream(SortAttribute.values())
                    .filter(it -> it._sortBy.equals(text))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Not a valid sort attribute: %s", text)));
        }

        @Override
        public String toString()
        {
            return _sortBy;
        }
    }
}
