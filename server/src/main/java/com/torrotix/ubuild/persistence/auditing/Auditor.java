/*
 * Turns a persistent object into audit records: one each for create and delete, and a list for
 * edit using its field state.
 */
package com.torrotix.ubuild.persistence.auditing;

import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.List;

public interface Auditor<T extends Persistent> {

	AuditRecord auditOnCreate(T persistent);
	
	AuditRecord auditOnDelete(T persistent);
	
    List<AuditRecord> auditOnEdit(T persistent, ObjectFieldState fieldState);
}
