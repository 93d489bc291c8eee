/*
 * Describes a SCIM read of one account: the id requested, the resource returned, the query used
 * and the response view data. Unlike the create and update events it is not auditable, so it only
 * extends the SCIM map in asMap.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;
import se.braveto.identityserver.sdk.data.query.ResourceQuery;
import se.braveto.identityserver.sdk.web.ResponseModel;

public class AccountReadScimEvent extends ScimEvent
{
    private final String _scimAccountId;
    private final ResourceAttributes<?> _userAccount;
    private final ResourceQuery _resourceQuery;
    private final Map<String, Object> _responseModel;

    public AccountReadScimEvent(String authenticatedSubject, String scimAccountId,
                                ResourceAttributes<?> userAccount, ResourceQuery resourceQuery,
                                ResponseModel.MapResponseModel responseModel, String profileId)
    {
        super(authenticatedSubject, profileId);
        _scimAccountId = scimAccountId;
        _userAccount = userAccount;
        _resourceQuery = resourceQuery;
        // getViewData is called on the response model directly, so the caller must pass a non-null
        // one; there is no empty-map default here as in the create event.
        _responseModel = responseModel.getViewData();
    }

    public String getScimAccountId()
    {
        return _scimAccountId;
    }

    public ResourceAttributes<?> getUserAccount()
    {
        return _userAccount;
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
        result.put("scimAccountId", _scimAccountId);
        result.put("userAccount", _userAccount);
        // The query is stored in its map form, while the account resource goes in as the object
        // itself.
        result.put("resourceQuery", _resourceQuery.asMap());
        result.put("responseModel", _responseModel);

        return result;
    }
}
