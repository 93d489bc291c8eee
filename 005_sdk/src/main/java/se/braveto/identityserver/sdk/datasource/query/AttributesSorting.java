/*
 * Sorting for attribute resource queries, kept as a string key plus a SortOrder in the
 * ResourceQuery.Sorting base. The public constructors take a SortAttribute and pass its string
 * form, such as "created", to the base. SortAttribute.fromString maps such a string back to its
 * constant.
 */
package se.braveto.identityserver.sdk.datasource.query;

import java.util.Arrays;

import se.braveto.identityserver.sdk.data.query.ResourceQuery;

public final class AttributesSorting extends ResourceQuery.Sorting
{

    public static final String DONT = "none";
    public static final String DEFAULT = "default";
    public static final String ON_CREATED = "created";
    public static final String ON_LAST_MODIFIED = "lastModified";

    /**
     * Uses DEFAULT_SORT, whose key is "default". It does not use the constant named DEFAULT, which
     * is CREATED_TIMESTAMP. The order is descending.
     */
    public AttributesSorting()
    {
        this(SortAttribute.DEFAULT_SORT, SortOrder.DESCENDING);
    }

    public AttributesSorting(SortOrder sortOrder)
    {
        this(SortAttribute.DEFAULT_SORT, sortOrder);
    }

    public AttributesSorting(SortAttribute sortAttribute, SortOrder sortOrder)
    {
        this(sortAttribute.toString(), sortOrder);
    }

    private AttributesSorting(String sortBy, SortOrder sortOrder)
    {
        super(sortBy, sortOrder);
    }

    public enum SortAttribute
    {
        CREATED_TIMESTAMP(ON_CREATED),
        LAST_MODIFIED_TIMESTAMP(ON_LAST_MODIFIED),
        NONE(DONT),
        DEFAULT_SORT(AttributesSorting.DEFAULT);

        /**
         * An alias for CREATED_TIMESTAMP, not a fifth constant. Note that the no-argument and
         * order-only constructors use DEFAULT_SORT instead.
         */
        public static final SortAttribute DEFAULT = CREATED_TIMESTAMP;

        private final String _sortBy;

        SortAttribute(String sortAttribute)
        {
            _sortBy = sortAttribute;
        }

        /**
         * Matches on the string key, not the enum name. fromString("lastModified") gives
         * LAST_MODIFIED_TIMESTAMP, while "LAST_MODIFIED_TIMESTAMP" throws
         * IllegalArgumentException.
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
