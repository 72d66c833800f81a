/*
 * Produces audit records when an interval schedule is edited. It returns the base auditor's
 * records, plus one Edit record each for a changed build interval and a changed start time, both
 * compared against the original field state.
 */
package com.torrotix.ubuild.domain.schedule.interval;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class IntervalScheduleAuditor extends ScheduleAuditor {

    public IntervalScheduleAuditor() {
        super();
    }
    
    @Override
    public List<AuditRecord> auditOnEdit(Schedule persistent, ObjectFieldState originalState) {
        // Checked before calling the superclass, so a wrong type yields an exception and no
        // records at all.
        if (!(persistent instanceof IntervalSchedule)) {
            throw new IllegalArgumentException("Schedule object must be an IntervalSchedule");
        }
        
        List<AuditRecord> auditRecords = super.auditOnEdit(persistent, originalState);

        IntervalSchedule schedule = (IntervalSchedule) persistent;
        String id = getId(schedule);
        String name = getName(schedule);
        AuditObjectType type = getType(schedule);
        String descriptionName = getDescriptionName(schedule);
        
        // The current interval is boxed to Integer before the equals test. The original therefore
        // counts as unchanged only if it is an Integer with the same value, and a null original
        // always counts as a change.
        if (!ObjectUtils.equals(originalState.get("buildInterval"), schedule.getBuildInterval())) {
            String fieldName = TranslateMessage.translate("ScheduleBuildInterval");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            // String.valueOf renders a null original as the text null.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, 
                    String.valueOf(originalState.get("buildInterval")), String.valueOf(schedule.getBuildInterval()));
            auditRecords.add(audit);
        }
        
        // Two null start times count as equal. The raw strings are recorded as the before and
        // after values.
        if (!ObjectUtils.equals(originalState.get("startTime"), schedule.getStartTime())) {
            String fieldName = TranslateMessage.translate("ScheduleIntervalStartTime");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, 
            (String) originalState.get("startTime"), schedule.getStartTime());
            auditRecords.add(audit);
        }
        
        return auditRecords;
    }
}
