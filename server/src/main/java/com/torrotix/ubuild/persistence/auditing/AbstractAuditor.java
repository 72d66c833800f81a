/*
 * Gives auditors shared create and delete handling: subclasses supply the audit type and a display
 * name, and this class turns them into a translated message and an AuditRecord with no old or new
 * values. Edit auditing is left to subclasses through the Auditor interface.
 */
package com.torrotix.ubuild.persistence.auditing;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;

public abstract class AbstractAuditor<T extends Persistent>
        implements Auditor<T> {
    //******************************************************************************************
    // ABSTRACT METHODS
    //******************************************************************************************
    protected abstract AuditObjectType getType(T object);

    protected abstract String getDescriptionName(T object);

    //******************************************************************************************
    // PROTECTED METHODS
    //******************************************************************************************
    protected String getHandleName(Handle handle) {
        // Three outcomes: no handle gives "<null>", a handle that dereferences to nothing gives
        // "<not found>", and otherwise the target's name is used.
        String name = "<null>";
        if (handle != null) {
            Persistent persistent = handle.dereference();
            if (persistent != null) {
                name = persistent.getName();
            }
            else {
                name = "<not found>";
            }
        }

        return name;
    }

    protected String getId(T object) {
        // The object's id must be non-null, since toString is called on it directly.
        return object.getId().toString();
    }

    protected String getName(T object) {
        return object.getName();
    }

    /**
     * @see com.torrotix.ubuild.persistence.auditing.Auditor#auditOnCreate(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public AuditRecord auditOnCreate(T object) {
        String name = getDescriptionName(object);
        // The description name fills the "CreatedObject" message, which becomes the record's
        // description.
        String createdMsg = TranslateMessage.translate("CreatedObject", name);
        return new AuditRecord(AuditAction.Create, getType(object),
                getId(object), getName(object), createdMsg, null, null);
    }

    /**
     * @see com.torrotix.ubuild.persistence.auditing.Auditor#auditOnDelete(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public AuditRecord auditOnDelete(T object) {
        String deletedMsg = TranslateMessage.translate("DeletedObject", getDescriptionName(object));
        // Same shape as create, with the "DeletedObject" message; the record constructor also
        // captures the current user and time.
        return new AuditRecord(AuditAction.Delete, getType(object),
                getId(object), getName(object), deletedMsg, null, null);
    }
}
