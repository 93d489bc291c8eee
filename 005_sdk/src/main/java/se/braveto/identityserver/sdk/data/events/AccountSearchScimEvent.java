/*
 * Describes a SCIM search: the matched account resources, the query and the response view data.
 * asMap converts every resource and the query to their map forms, so the result holds nested maps
 * and lists instead of the resource objects.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.braveto.identityserver.sdk.attribute.SerializableAsMap;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;
import se.braveto.identityserver.sdk.data.query.ResourceQuery;
import se.braveto.identityserver.sdk.web.ResponseModel;

public class AccountSearchScimEvent extends ScimEvent
{
    private final List<ResourceAttributes<?>> _userAccounts;
    private final ResourceQuery _resourceQuery;
    private final Map<String, Object> _responseModel;

    public AccountSearchScimEvent(String authenticatedSubject,
                                  List<ResourceAttributes<?>> userAccounts, ResourceQuery resourceQuery,
                                  ResponseModel.MapResponseModel responseModel, String profileId)
    {
        super(authenticatedSubject, profileId);
        // Copies the list, so later changes to the caller's list do not alter the event; the
        // elements themselves are shared.
        _userAccounts = new ArrayList<>(userAccounts);
        _resourceQuery = resourceQuery;
        // As in the read event, responseModel must be non-null because getViewData is called on it
        // directly.
        _responseModel = responseModel.getViewData();
    }

    public List<? extends ResourceAttributes<?>> getUserAccounts()
    {
        return _userAccounts;
    }

    public ResourceQuery getResourceQuery()
    {
        return _resourceQuery;
    }

    public Map<String, Object> getResponseModel()
    {
        return _responseModel;
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();
        // Each account becomes its own map; for example, two results give a list of two maps under
        // userAccounts.
        result.put("userAccounts", _userAccounts.stream()
                .map(SerializableAsMap::asMap)
                .collect(Collectors.toList()));
        result.put("resourceQuery", _resourceQuery.asMap());
        result.put("responseModel", _responseModel);

        return result;
    }
}
