package se.braveto.identityserver.sdk.data.query;

import java.util.Map;

/**
 * A query over resources, such as a SCIM search, handed by the server to data sources and events.
 */
public interface ResourceQuery
{
    /**
     * The query's parameters as a map, for data sources and events.
     */
    Map<String, Object> asMap();

    /**
     * Which attributes of a resource a query returns.
     */
    interface AttributesEnumeration
    {
        /**
         * Whether every attribute is kept, so the resource need not be filtered.
         */
        boolean isNeutral();

        /**
         * Whether the attribute at the given path is returned by the query.
         */
        boolean keepAttribute(String path);
    }

    /**
     * The attribute a query sorts on, and the order.
     */
    abstract class Sorting
    {
        private final String _sortBy;
        private final SortOrder _sortOrder;

        /**
         * Which attribute sorts and in which direction; neither is checked for null.
         */
        protected Sorting(String sortBy, SortOrder sortOrder)
        {
            _sortBy = sortBy;
            _sortOrder = sortOrder;
        }

        public String getSortBy()
        {
            return _sortBy;
        }

        public SortOrder getSortOrder()
        {
            return _sortOrder;
        }

        public enum SortOrder
        {
            ASCENDING,
            DESCENDING
        }
    }
}
