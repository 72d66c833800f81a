package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.List;

/**
 * An update of an entity with the property changes it made.
 */
public class UpdateAuditEvent extends AbstractAuditEvent {

    private final List<Change> changes;

    public UpdateAuditEvent(AbstractEntity<?> entity, List<Change> changes) {
        super(entity);
        this.changes = changes;
    }

    @Override
    public String getType() {
        return "UPDATE";
    }

    public List<Change> getChanges() {
        return changes;
    }
}
