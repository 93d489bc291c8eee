/*
 * Holds the set of attribute names that an update removes, with a shared empty instance for
 * updates that delete nothing. Equality, hashing and text form all come from that set, so two
 * instances are equal when their name sets are equal. The nested Deletion types describe single
 * removals by path or by path plus filter.
 */
package se.braveto.identityserver.sdk.data.update;

import java.util.Collections;
import java.util.Set;

public final class AttributeDeletions
{

    /**
     * One shared instance backs every call to empty().
     */
    private static final AttributeDeletions EMPTY = AttributeDeletions.of(Collections.emptySet());

    /**
     * Kept as the caller's reference. Later changes to that set also change this object's equality
     * and hash.
     */
    private final Set<String> _attributeNamesToDelete;

    /**
     * One deletion of a SCIM PATCH remove operation: a whole attribute by its path, or the items of a multi-valued
     * attribute at the path that match a value filter, as in {@code emails[type eq "work"]}.
     */
    public sealed interface Deletion
    {
        String getPath();

        record AttributePath(String path) implements Deletion
        {
            @Override
            public String getPath()
            {
                return path;
            }
        }

        record AttributeFilter(String path, String filter) implements Deletion
        {
            @Override
            public String getPath()
            {
                return path;
            }
        }
    }

    public static AttributeDeletions empty()
    {
        return EMPTY;
    }

    /**
     * The set is stored as passed. Nothing here copies it or checks it for null.
     */
    public static AttributeDeletions of(Set<String> deletions)
    {
        return new AttributeDeletions(deletions);
    }

    private AttributeDeletions(Set<String> attributeNamesToDelete)
    {
        _attributeNamesToDelete = attributeNamesToDelete;
    }

    public Set<String> getAttributeNamesToDelete()
    {
        return _attributeNamesToDelete;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        AttributeDeletions that = (AttributeDeletions) other;
        // Compares only the name sets, so of(Set.of("a")) equals of(Set.of("a")) even though they
        // are separate instances.
        return _attributeNamesToDelete.equals(that._attributeNamesToDelete);
    }

    @Override
    public int hashCode()
    {
        return _attributeNamesToDelete.hashCode();
    }

    @Override
    public String toString()
    {
        return "AttributeDeletions{" +
                "_attributeNamesToDelete=" + _attributeNamesToDelete +
                '}';
    }
}
