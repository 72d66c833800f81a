/*
 * Produces audit records when a cron schedule is edited. It returns the base auditor's records for
 * the common schedule fields, plus one Edit record when the cron expression differs from its value
 * in the original field state.
 */
package com.torrotix.ubuild.domain.schedule.cron;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class CronExpressionScheduleAuditor extends ScheduleAuditor {

    public CronExpressionScheduleAuditor() {
        super();
    }
    
    @Override
    public List<AuditRecord> auditOnEdit(Schedule persistent, ObjectFieldState originalState) {
        // Checked before calling the superclass, so a wrong type yields an exception and no
        // records at all.
        if (!(persistent instanceof CronExpressionSchedule)) {
            throw new IllegalArgumentException("Schedule object must be a CronExpressionSchedule");
        }
        
        List<AuditRecord> auditRecords = super.auditOnEdit(persistent, originalState);

        CronExpressionSchedule schedule = (CronExpressionSchedule) persistent;
        String id = getId(schedule);
        String name = getName(schedule);
        AuditObjectType type = getType(schedule);
        String descriptionName = getDescriptionName(schedule);
        
        // ObjectUtils.equals counts two nulls as equal and a null against a value as a change. The
        // record keeps the old and new expressions as its before and after values.
        if (!ObjectUtils.equals(originalState.get("cronExpression"), schedule.getCronExpression())) {
            String fieldName = TranslateMessage.translate("CronExpressionLowercase");
            // The translated field name and the description name are joined with a pipe to form
            // the arguments of the EditedFieldOf message.
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, 
                    (String) originalState.get("cronExpression"), schedule.getCronExpression());
            auditRecords.add(audit);
        }
        
        return auditRecords;
    }
}
