/*
 * Builds audit records for an edited schedule by comparing its current name, description and
 * active flag with the values in the original field state. Each changed field yields one Edit
 * record with a translated message and before and after text. Unchanged fields yield nothing, so
 * an edit that touches none of the three returns an empty list. Messages name the schedule with a
 * translated label chosen by whether it is a cron, interval or other schedule.
 */
package com.torrotix.ubuild.domain.schedule;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.schedule.cron.CronExpressionSchedule;
import com.torrotix.ubuild.domain.schedule.interval.IntervalSchedule;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class ScheduleAuditor
extends AbstractAuditor<Schedule> {
    /*
     * Data
     */
    private static final AuditObjectType type = AuditObjectType.Schedule;
    
    
    /*
     * Method
     */
    @Override
    public List<AuditRecord> auditOnEdit(Schedule persistent, ObjectFieldState originalState) {
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        // name
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // The field name and the object label are joined with "|" into a single argument for
            // the EditedFieldOf message.
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            // String.valueOf turns a missing original value into the text "null".
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }
        
        // description
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }

        // active
        if (!ObjectUtils.equals(persistent.isActive(), originalState.get("isActive"))) {
            String inActiveMsg = TranslateMessage.translate("Inactive");
            String activeMsg = TranslateMessage.translate("Active");
            String message = TranslateMessage.translate("ChangedActiveStatusOf", descriptionName);
            // Before and after are derived from the current flag alone, since it must have
            // flipped: if it is now true, before is Inactive and after is Active.
            String before = (persistent.isActive() ? inActiveMsg : activeMsg);
            String after = (!persistent.isActive() ? inActiveMsg : activeMsg);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, before, after);
            auditRecords.add(audit);
        }

        return auditRecords;
    }


    @Override
    protected String getId(Schedule persistent) {
        // Requires an assigned id; a null id throws NullPointerException.
        return persistent.getId().toString();
    }


    @Override
    protected String getName(Schedule persistent) {
        return persistent.getName();
    }


    @Override
    protected AuditObjectType getType(Schedule persistent) {
        return type;
    }


    @Override
    protected String getDescriptionName(Schedule persistent) {
        String message = "";
        
        // Any subclass that is neither cron nor interval gets the generic ScheduleObject label.
        if (persistent instanceof CronExpressionSchedule) {
            message = TranslateMessage.translate("CronExpressionScheduleObject", persistent.getName());
        }
        else if (persistent instanceof IntervalSchedule) {
            message = TranslateMessage.translate("IntervalScheduleObject", persistent.getName());
        }
        else {
            message = TranslateMessage.translate("ScheduleObject", persistent.getName());
        }
        
        return message;
    }
}
