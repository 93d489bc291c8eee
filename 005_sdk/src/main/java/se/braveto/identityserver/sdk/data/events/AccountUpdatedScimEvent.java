/*
 * Records a SCIM account update with the HTTP method used, the update map sent, the resulting
 * resource and the response view data, and carries an audit record. The constructor copies the
 * update map, defaults a missing response model to an empty map, and builds the audit data last,
 * after the id it formats is set. asMap extends the base SCIM map with every field.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;
import se.braveto.identityserver.sdk.data.AuditData;
import se.braveto.identityserver.sdk.web.ResponseModel;

public class AccountUpdatedScimEvent extends ScimEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "scim-account-updated";
    private final String _scimAccountId;
    private final String _httpMethod;
    private final Map<String, Object> _updateMap;
    private final ResourceAttributes<?> _updatedAccount;
    private final Map<String, Object> _responseModel;
    private final AuditData _auditData;

    public AccountUpdatedScimEvent(String authenticatedSubject, String scimAccountId, String httpMethod,
                                   Map<String, Object> updateMap, ResourceAttributes<?> updatedAccount,
                                   ResponseModel.@Nullable MapResponseModel responseModel, String profileId)
    {
        super(authenticatedSubject, profileId);
        _scimAccountId = scimAccountId;
        _httpMethod = httpMethod;
        // A new HashMap holding the same entries, so later changes to the caller's map are not
        // seen here; nested values are still shared.
        _updateMap = new HashMap<>(updateMap);
        _updatedAccount = updatedAccount;
        // When responseModel is null the field becomes an empty map, so it is never null.
        _responseModel = Optional.ofNullable(responseModel)
                .map(ResponseModel.MapResponseModel::getViewData).orElse(new HashMap<>(2));
        // Must follow the _scimAccountId assignment because getAuditMessage formats it: id "7"
        // yields SCIM account "7" updated.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .authenticatedSubject(authenticatedSubject)
                .resource(_scimAccountId)
                .build();
    }

    public String getScimAccountId()
    {
        return _scimAccountId;
    }

    public String getHttpMethod()
    {
        return _httpMethod;
    }

    public Map<String, Object> getUpdateMap()
    {
        return _updateMap;
    }

    public ResourceAttributes<?> getUpdatedAccount()
    {
        return _updatedAccount;
    }

    public Map<String, Object> getResponseModel()
    {
        return _responseModel;
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        return String.format("SCIM account \"%s\" updated", getScimAccountId());
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();
        result.put("scimAccountId", _scimAccountId);
        result.put("httpMethod", _httpMethod);
        result.put("updateMap", _updateMap);
        result.put("updatedAccount", _updatedAccount);
        result.put("responseModel", _responseModel);

        return result;
    }
}
