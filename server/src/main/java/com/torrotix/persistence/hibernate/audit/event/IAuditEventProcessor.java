package com.torrotix.persistence.hibernate.audit.event;

/**
 * Receives the audit events of entity changes.
 */
public interface IAuditEventProcessor {

    void processAuditEvent(AbstractAuditEvent event);

    /**
     * Called when a batch of events is complete.
     */
    void flush();
}
