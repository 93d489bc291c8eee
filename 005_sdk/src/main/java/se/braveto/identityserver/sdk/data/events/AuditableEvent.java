package se.braveto.identityserver.sdk.data.events;

import se.braveto.identityserver.sdk.data.AuditData;

/**
 * An event that is recorded in the audit log.
 */
public interface AuditableEvent extends Event
{
    /**
     * The data written to the audit log for this event.
     */
    AuditData getAuditData();
}
