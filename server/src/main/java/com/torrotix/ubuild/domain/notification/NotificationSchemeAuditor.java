/*
 * Turns one edit of a notification scheme into a list of Edit audit records, one record per
 * detected change. auditOnEdit compares the scheme's name and description with the original field
 * state, then walks the inserted, updated and deleted entries of the scheme's who/when list. Each
 * updated who/when is compared field by field against its own original state, and its
 * medium/template list is then walked the same way. Records for additions and removals carry a
 * translated description and null old/new values, while records for changed fields carry the old
 * and new display names.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Builds Edit audit records for a scheme. It covers name and description changes, added, changed
 * and removed who/when entries, and their medium/template entries.
 */
public class NotificationSchemeAuditor
    extends AbstractAuditor<NotificationScheme> {

    /**
     * Shared by every record this auditor builds and returned by getType, so all records are filed
     * under the same object type whatever the argument.
     */
    private static final AuditObjectType type = AuditObjectType.NotificationScheme;

    /**
     * originalState holds the scheme's pre-edit values keyed by field name. When name and
     * description match and the who/when list has no inserted, updated or deleted entries, the
     * returned list is empty. Renaming only the name from "A" to "B" yields a one-element list
     * whose record has old value "A" and new value "B".
     */
    @Override
    public List<AuditRecord> auditOnEdit(NotificationScheme persistent, ObjectFieldState originalState) {
        // Computed once and shared by every record produced for this edit.
        String id = getId(persistent);
        // Comes from the inherited getName, not from persistent.getName(), so it may differ from
        // the raw name compared below.
        String name = getName(persistent);
        // Built from the scheme's current name, so in a rename record the message already names
        // the scheme by its new name while the old name appears only as the old value.
        String descriptionName = getDescriptionName(persistent);
        
        // Passed to each helper, which appends to it in place; the helpers never create a list of
        // their own.
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        // ObjectUtils.equals treats two nulls as equal and tolerates a null on one side. The
        // originalState keys must match the field names, so renaming a field means updating these
        // strings.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // The "|" separates the two arguments of the translated message: the field name and
            // the scheme's description name.
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            // String.valueOf records a null original as the text "null". The new value is passed
            // unchanged.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("name")), persistent.getName()); 
            auditRecords.add(audit);
        }

        // A description cleared to null is stored as new value null, while a null original
        // description becomes the text "null".
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("description")), persistent.getDescription()); 
            auditRecords.add(audit);
        }
        
        // Records are appended in this order: additions, then changes, then removals.
        auditWhoWhenCreates(auditRecords, persistent, persistent.whoWhenList.getInsertedArray());
        auditWhoWhenUpdates(auditRecords, persistent, persistent.whoWhenList.getUpdatedArray());
        // Removed entries are described from their target objects, so each must still return a
        // non-null when selector and, for every medium, a non-null template.
        auditWhoWhenDeletes(auditRecords, persistent, persistent.whoWhenList.getDeletedArray());

        return auditRecords;
    }
    
    @Override
    protected AuditObjectType getType(NotificationScheme persistent) {
        // Ignores its argument; every scheme maps to the same constant.
        return type;
    }

    @Override
    protected String getDescriptionName(NotificationScheme persistent) {
        // Recomputed on every call, and each helper calls it again, so every call within one edit
        // yields the same text as long as the name is not changed mid-audit.
        return TranslateMessage.translate("NotificationSchemeObject", persistent.getName());
    }
    
    /**
     * Adds one record per inserted entry, in array order; an empty array adds nothing. The id,
     * name and description name are fetched again from the same scheme, so they equal the values
     * in auditOnEdit.
     */
    private void auditWhoWhenCreates(List<AuditRecord> auditRecords,
                                     NotificationScheme persistent,
                                     ListEntry<NotificationSchemeWhoWhen>[] entries) 
    {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
                
        for (ListEntry<NotificationSchemeWhoWhen> entry: entries) {
            NotificationSchemeWhoWhen whoWhen = entry.getTarget();
            
            // Added entries are described in full, including their media and recipients, because
            // no old/new values are recorded for them.
            String message = TranslateMessage.translate("AddedObject", getNotificationSchemeWhoWhenDescription(whoWhen, descriptionName));
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, null, null); 
            auditRecords.add(audit);
        }
    }
    
    /**
     * Mirrors auditWhoWhenCreates, with the RemovedObject message key in place of AddedObject.
     */
    private void auditWhoWhenDeletes(List<AuditRecord> auditRecords,
                                     NotificationScheme persistent,
                                     ListEntry<NotificationSchemeWhoWhen>[] entries) 
    {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        for (ListEntry<NotificationSchemeWhoWhen> entry: entries) {
            NotificationSchemeWhoWhen whoWhen = entry.getTarget();
            
            String message = TranslateMessage.translate("RemovedObject", getNotificationSchemeWhoWhenDescription(whoWhen, descriptionName));
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, null, null); 
            auditRecords.add(audit);
        }
    }
    
    /**
     * For each updated who/when, up to four field records are added, followed by its medium
     * records, so all records for one entry sit together before those of the next entry.
     */
    private void auditWhoWhenUpdates(List<AuditRecord> auditRecords,
                                     NotificationScheme persistent,
                                     ListEntry<NotificationSchemeWhoWhen>[] entries) 
    {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        for (ListEntry<NotificationSchemeWhoWhen> entry: entries) {
            NotificationSchemeWhoWhen whoWhen = entry.getTarget();
            // Each who/when keeps its own original state. The keys below must match its field
            // names.
            ObjectFieldState originalState = whoWhen.getOriginalState();
            
            // Relies on Handle equality; two distinct Handle objects that compare equal produce no
            // record.
            if (!ObjectUtils.equals(whoWhen.whenHandle, originalState.get("whenHandle"))) {
                // Assumes the stored original value is a Handle.
                String oldName = getHandleName((Handle) originalState.get("whenHandle"));
                String newName = getHandleName(whoWhen.whenHandle);
                String fieldName = TranslateMessage.translate("NotificationAuditNotificationEventType");
                String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, oldName, newName);
                auditRecords.add(audit);
            }
            // The three recipient checks follow the same pattern as the event check and differ
            // only in the state key and the translated field label.
            if (!ObjectUtils.equals(whoWhen.whoHandle, originalState.get("whoHandle"))) {
                String oldName = getHandleName((Handle) originalState.get("whoHandle"));
                String newName = getHandleName(whoWhen.whoHandle);
                String fieldName = TranslateMessage.translate("NotificationAuditToRecipientGenerator");
                String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, oldName, newName);
                auditRecords.add(audit);
            }
            // The cc slot is compared on its own, so a change to both to and cc yields two
            // separate records.
            if (!ObjectUtils.equals(whoWhen.whoCcHandle, originalState.get("whoCcHandle"))) {
                String oldName = getHandleName((Handle) originalState.get("whoCcHandle"));
                String newName = getHandleName(whoWhen.whoCcHandle);
                String fieldName = TranslateMessage.translate("NotificationAuditCcRecipientGenerator");
                String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, oldName, newName);
                auditRecords.add(audit);
            }
            // A bcc handle set where there was none yields a record whose old value is whatever
            // getHandleName returns for null.
            if (!ObjectUtils.equals(whoWhen.whoBccHandle, originalState.get("whoBccHandle"))) {
                String oldName = getHandleName((Handle) originalState.get("whoBccHandle"));
                String newName = getHandleName(whoWhen.whoBccHandle);
                String fieldName = TranslateMessage.translate("NotificationAuditBccRecipientGenerator");
                String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, oldName, newName);
                auditRecords.add(audit);
            }
            
            // Medium changes are examined only for updated who/when entries. For a newly added
            // entry, its media appear in the AddedObject description instead.
            auditWhoWhenMediumCreates(auditRecords, persistent, whoWhen.mediumTemplateList.getInsertedArray()); 
            // Runs even when none of the four fields differ, so a who/when updated only through
            // its media still gets medium records.
            auditWhoWhenMediumUpdates(auditRecords, persistent, whoWhen.mediumTemplateList.getUpdatedArray()); 
            // Removed media are described from their targets, which therefore need a non-null
            // medium and template.
            auditWhoWhenMediumDeletes(auditRecords, persistent, whoWhen.mediumTemplateList.getDeletedArray()); 
        }
    }
    
    /**
     * The parent name passed on is the scheme's description name, so an added-medium record names
     * the scheme but not the who/when entry the medium belongs to.
     */
    private void auditWhoWhenMediumCreates(List<AuditRecord> auditRecords,
                                           NotificationScheme persistent,
                                           ListEntry<NotificationSchemeWhoWhenMedium>[] entries) 
    {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        for (ListEntry<NotificationSchemeWhoWhenMedium> entry: entries) {
            NotificationSchemeWhoWhenMedium whoWhenMedium = entry.getTarget();
            
            String message = TranslateMessage.translate("AddedObject", getNotificationSchemeWhoWhenMediumDescription(whoWhenMedium, descriptionName));
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, null, null); 
            auditRecords.add(audit);
        }
    }

    /**
     * Mirrors auditWhoWhenMediumCreates, with the RemovedObject message key.
     */
    private void auditWhoWhenMediumDeletes(List<AuditRecord> auditRecords,
                                           NotificationScheme persistent,
                                           ListEntry<NotificationSchemeWhoWhenMedium>[] entries) 
    {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        for (ListEntry<NotificationSchemeWhoWhenMedium> entry: entries) {
            NotificationSchemeWhoWhenMedium whoWhenMedium = entry.getTarget();
            
            String message = TranslateMessage.translate("RemovedObject", getNotificationSchemeWhoWhenMediumDescription(whoWhenMedium, descriptionName));
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, null, null); 
            auditRecords.add(audit);
        }
    }

    /**
     * Checks two fields per updated medium entry, the medium kind and the template, so each entry
     * adds zero, one or two records.
     */
    private void auditWhoWhenMediumUpdates(List<AuditRecord> auditRecords,
                                           NotificationScheme persistent,
                                           ListEntry<NotificationSchemeWhoWhenMedium>[] entries) 
    {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        for (ListEntry<NotificationSchemeWhoWhenMedium> entry: entries) {
            NotificationSchemeWhoWhenMedium whoWhenMedium = entry.getTarget();
            ObjectFieldState originalState = whoWhenMedium.getOriginalState();
            
            // Enum values are compared by equals, which for an enum is identity.
            if (!ObjectUtils.equals(whoWhenMedium.mediumEnum, originalState.get("mediumEnum"))) {
                // Both the old and the new medium must be non-null here, since getName is called
                // on each.
                String oldName = ((NotificationMediumEnum) originalState.get("mediumEnum")).getName();
                String newName = whoWhenMedium.mediumEnum.getName();
                String fieldName = TranslateMessage.translate("NotificationSchemeWhoWhenNotificationMediumLowercase");
                String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, oldName, newName);
                auditRecords.add(audit);
            }
            // Both sides go through getHandleName, unlike the medium comparison above.
            if (!ObjectUtils.equals(whoWhenMedium.templateHandle,originalState.get("templateHandle"))) {
                String oldName = getHandleName((Handle) originalState.get("templateHandle"));
                String newName = getHandleName(whoWhenMedium.templateHandle);
                // The translation key ATemplate supplies the field label in the ChangedFieldOf
                // message.
                String fieldName = TranslateMessage.translate("ATemplate");
                String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, oldName, newName);
                auditRecords.add(audit);
            }
        }
    }
    
    /**
     * The description starts with the event clause, then adds one clause per medium. It ends with
     * the to, cc and bcc clauses for whichever handles are set.
     */
    private String getNotificationSchemeWhoWhenDescription(NotificationSchemeWhoWhen whoWhen, String parentName) {
        // Clauses are appended with no separator added here, so any spacing between them must come
        // from the translated messages themselves.
        StringBuilder sb = new StringBuilder();

        // The when selector must be non-null. With parentName "Scheme A" and an event named
        // "Failure", the argument string passed is "Scheme A|Failure".
        String message = TranslateMessage.translate("NotificationEventConfigToFor", parentName + "|" + whoWhen.getWhenSelector().getName());
        sb.append(message);
        // Iterates the entry's current medium array rather than mediumTemplateList; an entry with
        // no media adds no medium clauses and goes straight to the recipient clauses.
        for (NotificationSchemeWhoWhenMedium medium : whoWhen.getMediumTemplateArray()) {
            // Each medium needs a non-null template, because its name is read directly.
            message = TranslateMessage.translate("NotificationEventConfigToForSendUse", medium.getMediumEnum().getName() + "|" + medium.getTemplate().getName());
            sb.append(message);
        }
        
        // A recipient slot with a null handle adds no clause at all.
        if (whoWhen.whoHandle != null) {
            // The "to" name comes from the restored generator, while cc and bcc go through
            // getHandleName.
            message = TranslateMessage.translate("NotificationEventConfigToForSendUseTo", whoWhen.getWhoGenerator().getName());
            sb.append(message);
        }
        // Set independently of the "to" slot, so a description can carry a cc clause with no "to"
        // clause.
        if (whoWhen.whoCcHandle != null) {
            message = TranslateMessage.translate("NotificationEventConfigToForSendUseCc", getHandleName(whoWhen.whoCcHandle));
            sb.append(message);
        }
        if (whoWhen.whoBccHandle != null) {
            message = TranslateMessage.translate("NotificationEventConfigToForSendUseBcc", getHandleName(whoWhen.whoBccHandle));
            sb.append(message);
        }
        
        // With one medium and only the "to" slot set, the result joins three clauses: event,
        // medium and "to".
        return sb.toString();
    }

    /**
     * Both the medium and its template must be non-null, since getName is called on each without a
     * check.
     */
    private String getNotificationSchemeWhoWhenMediumDescription(NotificationSchemeWhoWhenMedium whoWhenMedium, String parentName) {
        // Three "|"-separated arguments: parent description, medium name, template name.
        return TranslateMessage.translate("NotificationMediumConfigToSendUsing", parentName + "|" + whoWhenMedium.getMediumEnum().getName() + "|" + whoWhenMedium.getTemplate().getName());
    }
}
