package se.braveto.identityserver.sdk.datasource;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;

/**
 * A data access provider of resources that have an id.
 */
public interface IdentifiableResourceDataAccessProvider<T extends ResourceAttributes<T>> extends DataAccessProvider
{
    /**
     * Both the argument and the result may be null, so callers check the result.
     */
    @Nullable
    T fromAttributes(@Nullable Iterable<Attribute> attributes);

    /**
     * The result may be null; callers must check it.
     */
    @Nullable
    T getById(String id);
}
