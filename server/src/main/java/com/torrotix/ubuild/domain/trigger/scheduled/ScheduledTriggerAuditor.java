/*
 * Adds a schedule-change record to the records the base trigger auditor produces when a scheduled
 * trigger is edited. It compares the schedule the trigger was detached from with the one last
 * attached, both held in the trigger's own fields and set only by setSchedule. So it reflects
 * changes made through setSchedule on that same instance.
 */
package com.torrotix.ubuild.domain.trigger.scheduled;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.trigger.TriggerAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class ScheduledTriggerAuditor extends TriggerAuditor {
	@Override
	public List<AuditRecord> auditOnEdit(Trigger persistent, ObjectFieldState originalState) {
		// Any other trigger type is rejected before the cast, so a wrongly routed trigger fails
		// with a clear message rather than a ClassCastException.
		if (!(persistent instanceof ScheduledTrigger)) {
			throw new IllegalArgumentException("Given trigger must be a ScheduledTrigger");
		}
		
		ScheduledTrigger trigger = (ScheduledTrigger)persistent;
		
		List<AuditRecord> auditRecords = super.auditOnEdit(trigger, originalState);
	    // ObjectUtils.equals treats two nulls as equal, so a trigger whose setSchedule was never
	    // called adds no record, while a null on only one side counts as a change.
	    if (!ObjectUtils.equals(trigger.getCurrentSchedule(), trigger.getOriginalSchedule())) {
	    	String fieldName = TranslateMessage.translate("ScheduleLowercase");
	    	String auditParam = fieldName + "|" + this.getDescriptionName(trigger);
	    	String message = TranslateMessage.translate("EditedFieldOf", auditParam);
	        // The old and new values are schedule names, null for a side that had no schedule.
	        AuditRecord audit = new AuditRecord(AuditAction.Edit, getType(trigger), getId(trigger), getName(trigger), 
	                                            message, trigger.getOriginalSchedule() == null ? null : trigger.getOriginalSchedule().getName(),
	                                            trigger.getCurrentSchedule() == null ? null : trigger.getCurrentSchedule().getName());
	    	auditRecords.add(audit);
	    }
		return auditRecords;
	}
	
}
