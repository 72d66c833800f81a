package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

/**
 * An audited operation on one entity.
 */
public abstract class AbstractAuditEvent {

    private final AbstractEntity<?> entity;

    protected AbstractAuditEvent(AbstractEntity<?> entity) {
        this.entity = entity;
    }

    public AbstractEntity<?> getEntity() {
        return entity;
    }

    /**
     * @return the kind of operation, such as UPDATE.
     */
    public abstract String getType();
}
