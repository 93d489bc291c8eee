/*
 * Contract for storing and finding delegations. It covers lookup by id or authorization code hash,
 * creation, status changes and listing. Listing is paged by offset and count, either per owner or
 * over all active delegations, with matching count methods for working out the pages. It also
 * supports general resource queries.
 */
package se.braveto.identityserver.sdk.datasource;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.data.authorization.Delegation;
import se.braveto.identityserver.sdk.data.authorization.DelegationStatus;
import se.braveto.identityserver.sdk.data.query.ResourceQuery;

public interface DelegationDataAccessProvider extends DataAccessProvider
{

    /**
     * As an interface field, this is implicitly public, static and final, and it is shared by
     * every implementation.
     */
    Logger _logger = Logger.getLogger(DelegationDataAccessProvider.class.getName());

    @Nullable
    Delegation getById(String delegationId);

    /**
     * Unless overridden, every call logs a warning and finds nothing, so hash lookups always
     * return null.
     */
    @Nullable
    default Delegation getByAuthorizationCodeHash(String codeHash)
    {
        _logger.log(Level.WARNING,
                "Could not retrieve the authorization code hash using the current Delegation Data Access Provider." +
                        " It is highly recommended to implement the getByAuthorizationCodeHash() method.");
        return null;
    }

    void create(Delegation consent);

    long setStatus(String delegationId, DelegationStatus status);

    Collection<? extends Delegation> getByOwner(String subject, long offset, long count);

    long getCountByOwner(String owner);

    Collection<? extends Delegation> getAllActive(long offset, long count);

    long getCountAllActive();

    Collection<? extends Delegation> getAll(ResourceQuery query);
}
