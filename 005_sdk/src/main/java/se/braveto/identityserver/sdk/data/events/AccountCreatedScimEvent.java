/*
 * Records a SCIM account creation with the attributes the caller posted, the stored resource and
 * the response view data, and also serves as an auditable event. The constructor builds the audit
 * record once, after the fields it reads are set, and asMap extends the base SCIM map with these
 * fields.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.ResourceAttributes;
import se.braveto.identityserver.sdk.data.AuditData;
import se.braveto.identityserver.sdk.web.ResponseModel;

public class AccountCreatedScimEvent extends ScimEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "scim-account-created";
    private final String _scimAccountId;
    private final AccountAttributes _postedAccount;
    private final ResourceAttributes<?> _storedAccount;
    private final Map<String, Object> _responseModel;
    private final AuditData _auditData;

    public AccountCreatedScimEvent(String authenticatedSubject, String scimAccountId,
                                   AccountAttributes postedAccount,
                                   ResourceAttributes<?> storedAccount,
                                   ResponseModel.@Nullable MapResponseModel responseModel, String profileId)
    {
        super(authenticatedSubject, profileId);
        _scimAccountId = scimAccountId;
        _postedAccount = postedAccount;
        _storedAccount = storedAccount;
        // A missing response model becomes an empty map, so the field is never null and neither
        // getResponseModel nor asMap needs a null check.
        _responseModel = Optional.ofNullable(responseModel)
                .map(ResponseModel.MapResponseModel::getViewData).orElse(new HashMap<>(2));
        // Must stay after the _scimAccountId assignment because getAuditMessage reads it; moved
        // earlier, the message would read SCIM account "null" created.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .authenticatedSubject(authenticatedSubject)
                .resource(_scimAccountId)
                .build();
    }

    public String getScimAccountId()
    {
        return _scimAccountId;
    }

    public AccountAttributes getPostedAccount()
    {
        return _postedAccount;
    }

    public ResourceAttributes<?> getStoredAccount()
    {
        return _storedAccount;
    }

    public Map<String, Object> getResponseModel()
    {
        // Returns a fresh copy on each call, so a caller that changes the result does not change
        // the event's stored map.
        return new HashMap<>(_responseModel);
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        return String.format("SCIM account \"%s\" created", getScimAccountId());
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();
        result.put("scimAccountId", _scimAccountId);
        result.put("postedAccount", _postedAccount);
        result.put("storedAccount", _storedAccount);
        // The stored map itself goes in here, not a copy like the one getResponseModel returns.
        result.put("responseModel", _responseModel);

        return result;
    }
}
