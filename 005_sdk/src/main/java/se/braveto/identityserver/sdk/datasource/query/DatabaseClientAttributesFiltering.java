/*
 * Holds the optional filters for querying database clients: a client name, a set of tags and free
 * search terms. Any filter that is not given stays null. Each public constructor sets exactly one
 * filter, while the Builder can set any combination, including search terms, which only it can
 * supply.
 */
package se.braveto.identityserver.sdk.datasource.query;

import java.util.Collection;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;

public final class DatabaseClientAttributesFiltering
{
    @Nullable
    private final String _clientNameFilter;

    @Nullable
    private final Set<String> _tagsFilter;

    @Nullable
    private final String _searchTermsFilter;

    private DatabaseClientAttributesFiltering(@Nullable String clientNameFilter,
                                              @Nullable Collection<String> tags,
                                              @Nullable String searchTerms)
    {
        _clientNameFilter = clientNameFilter;
        // Set.copyOf drops duplicate tags and returns an unmodifiable set. It throws
        // NullPointerException if any tag is null. Later changes to the caller's collection do not
        // reach this filter.
        _tagsFilter = tags != null ? Set.copyOf(tags) : null;
        _searchTermsFilter = searchTerms;
    }

    public DatabaseClientAttributesFiltering(String clientNameFilter)
    {
        this(clientNameFilter, null, null);
    }

    /**
     * Sets only the tag filter. The name and search terms stay null.
     */
    public DatabaseClientAttributesFiltering(Collection<String> tags)
    {
        this(null, tags, null);
    }

    @Nullable
    public String getClientNameFilter()
    {
        return _clientNameFilter;
    }

    @Nullable
    public String getSearchTermsFilter()
    {
        return _searchTermsFilter;
    }

    @Nullable
    public Set<String> getTagsFilter()
    {
        return _tagsFilter;
    }

    /**
     * Each setter overwrites the earlier value, and unset fields reach the constructor as null.
     */
    public static class Builder
    {
        @Nullable
        private String _clientName = null;

        @Nullable
        private Collection<String> _tags = null;

        @Nullable
        private String _searchTerms = null;

        public Builder withClientName(String clientName)
        {
            _clientName = clientName;
            return this;
        }

        public Builder withTags(Collection<String> tags)
        {
            // Only the reference is kept here. The tags are copied when build runs, so changes
            // made before that call are included.
            _tags = tags;
            return this;
        }

        public Builder withSearchTerms(String searchTerms)
        {
            _searchTerms = searchTerms;
            return this;
        }

        public DatabaseClientAttributesFiltering build()
        {
            return new DatabaseClientAttributesFiltering(_clientName, _tags, _searchTerms);
        }
    }
}
