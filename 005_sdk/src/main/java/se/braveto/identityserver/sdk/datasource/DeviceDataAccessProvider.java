/*
 * Contract for device storage on top of the identifiable-resource provider, typed to
 * DeviceAttributes. Lookups by attribute path, id and account come in pairs. One form returns full
 * DeviceAttributes. The other takes an AttributesEnumeration and returns generic
 * ResourceAttributes. Devices can be created, updated, and deleted either by id alone or by
 * account and id.
 */
package se.braveto.identityserver.sdk.datasource;

import java.util.List;
import java.util.Optional;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.extensions.DeviceAttributes;
import se.braveto.identityserver.sdk.data.query.ResourceQuery;

public interface DeviceDataAccessProvider extends IdentifiableResourceDataAccessProvider<DeviceAttributes>
{

    /**
     * Maps a null input to null. Any other input is wrapped with DeviceAttributes.of.
     */
    @Override
    @Nullable
    default DeviceAttributes fromAttributes(@Nullable Iterable<Attribute> attributes)
    {
        return Optional.ofNullable(attributes)
                .map(DeviceAttributes::of)
                .orElse(null);
    }

    @Nullable
    DeviceAttributes getBy(String attributePath, String searchValue);

    @Nullable
    ResourceAttributes<?> getBy(String attributePath, String searchValue, ResourceQuery.AttributesEnumeration attributesEnumeration);

    @Nullable
    @Override
    DeviceAttributes getById(String id);

    @Nullable
    ResourceAttributes<?> getById(String id, ResourceQuery.AttributesEnumeration attributesEnumeration);

    List<DeviceAttributes> getByAccountId(String accountId);

    List<? extends ResourceAttributes<?>> getByAccountId(String accountId, ResourceQuery.AttributesEnumeration attributesEnumeration);

    void create(DeviceAttributes deviceAttributes);

    void update(DeviceAttributes deviceAttributes);

    void delete(String id);

    /**
     * This overload also takes the account id, next to the id-only delete above.
     */
    void delete(String accountId, String id);
}
