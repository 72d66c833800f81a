/*
 * Discards every audit event and does nothing on flush, for when audit output is unwanted.
 */
package com.torrotix.persistence.hibernate.audit.event;

public class EmptyAuditEventProcessor implements IAuditEventProcessor {

    @Override
    public void processAuditEvent(AbstractAuditEvent event) {
    }

    @Override
    public void flush() {
    }

}
