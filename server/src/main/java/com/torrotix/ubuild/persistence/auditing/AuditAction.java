/*
 * Kinds of audited change; AuditRecord writes name() to the ACTION column.
 */
package com.torrotix.ubuild.persistence.auditing;

public enum AuditAction {
    Create,
    Edit,
    Delete;
}
