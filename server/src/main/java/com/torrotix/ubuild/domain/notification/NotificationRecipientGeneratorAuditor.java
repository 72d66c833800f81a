/*
 * Builds the audit records for an edit to a notification recipient generator. auditOnEdit picks
 * one of three private audit methods by the object's runtime subtype, and each method appends
 * records to one shared list. The list is returned in the order the records were added. Name and
 * description changes are found by comparing the current values with the ObjectFieldState snapshot
 * taken before the edit. Fixed generators also walk their recipient list's inserted, updated and
 * deleted entries. Group based generators compare the current and original group ID lists and
 * write one combined record. getDescriptionName supplies the translated type-and-name label that
 * is put into every message.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class NotificationRecipientGeneratorAuditor 
extends AbstractAuditor<NotificationRecipientGenerator> {
	/**
	 * Shared by getType and by every AuditRecord built here, so all records from this auditor
	 * carry the same object type whatever the subtype.
	 */
	private static final AuditObjectType type = AuditObjectType.NotificationRecipientGenerator;
    
    /*=====[ Instance Methods and subclass helpers ]===========================*/
    
    /**
     * Delegates to the audit method matching the kind of recipient generator.
     */
    @Override
    public List<AuditRecord> auditOnEdit(
    		NotificationRecipientGenerator persistent,
            ObjectFieldState originalState) {
    	// If persistent is none of the three handled subtypes, no branch runs and an empty list is
    	// returned.
    	List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
    	if (persistent instanceof FixedNotificationRecipientGenerator) {
    		auditOnEditFixed((FixedNotificationRecipientGenerator)persistent, originalState, auditRecords); 
    	}
    	else if (persistent instanceof GroupBasedNotificationRecipientGenerator) {
    		auditOnEditGroupBased((GroupBasedNotificationRecipientGenerator)persistent, originalState, auditRecords); 
    	}
    	else if (persistent instanceof ScriptedNotificationRecipientGenerator) {
    		auditOnEditScripted((ScriptedNotificationRecipientGenerator)persistent, originalState, auditRecords); 
    	}
    
    	return auditRecords;
    }
    
    /**
     * The argument is ignored; every generator subtype reports the same audit object type.
     */
    @Override
    protected AuditObjectType getType(
    		NotificationRecipientGenerator persistent) {
    	return type;
    }
    
    /**
     * @param persistent
     * @return the type and given name of the notification recipient generator
     */
    @Override
    protected String getDescriptionName(NotificationRecipientGenerator persistent) {
    	// Stays empty for any subtype not tested below, so such a generator gets an empty
    	// description label.
    	String message = "";
    	if (persistent instanceof FixedNotificationRecipientGenerator) {
    		message = TranslateMessage.translate("NotificationRecipientGeneratorFixedObject", persistent.getName());
    	}
    	else if (persistent instanceof GroupBasedNotificationRecipientGenerator) {
    		message = TranslateMessage.translate("NotificationRecipientGeneratorGroupBasedObject", persistent.getName());
    	}
    	else if (persistent instanceof ScriptedNotificationRecipientGenerator) {
    		message = TranslateMessage.translate("NotificationRecipientGeneratorScriptedObject", persistent.getName());
    	}
    	return message;
    }
    
    /**
     * Adds audit records for changes to a fixed recipient generator and its recipients.
     * 
     * @param persistent the object that was changed.
     * @param originalState the field values of the object before changes.
     * @param auditRecords the list the audit records are added to.
     */
    private void auditOnEditFixed(
    		FixedNotificationRecipientGenerator persistent,
            ObjectFieldState originalState,
            List<AuditRecord> auditRecords) {
    	// Computed once and reused by every record this method adds, so all of them share one id,
    	// name and label.
    	String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        // ObjectUtils.equals treats two nulls as equal and one null as a change; String.valueOf
        // turns a null original into the text "null" in the record.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
        	String fieldName = TranslateMessage.translate("NameLowercase");
            // The field label and the generator label are passed as one argument string joined by
            // "|".
            String message = TranslateMessage.translate(
            		"EditedFieldOf", 
            		fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
        	String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate(
            		"EditedFieldOf", 
            		fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }

        // The order of these three calls fixes the order of the records: added recipients first,
        // then edited ones, then removed ones.
        auditCreatedFixedRecipients(auditRecords, persistent, persistent.recipientList.getInsertedArray());
        auditUpdatedFixedRecipients(auditRecords, persistent, persistent.recipientList.getUpdatedArray());
        auditDeletedFixedRecipients(auditRecords, persistent, persistent.recipientList.getDeletedArray());
    }
    
    /**
     * Adds audit records for changes to a group based recipient generator.
     * 
     * @param persistent the object that was changed.
     * @param originalState the field values of the object before changes.
     * @param auditRecords the list the audit records are added to.
     */
    private void auditOnEditGroupBased(
    		GroupBasedNotificationRecipientGenerator persistent,
            ObjectFieldState originalState,
            List<AuditRecord> auditRecords) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
        	String fieldName = TranslateMessage.translate("NameLowercase");
            String message = TranslateMessage.translate(
            		"EditedFieldOf", 
            		fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
        	String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate(
            		"EditedFieldOf", 
            		fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }

        // Audit changes to groups as added and removed
		List<String> currentGroups = persistent.groupIDList;
		// The loop below removes each matched ID from this list, so after the loop it holds only
		// the IDs that are no longer present.
		List<String> previousGroups = persistent.groupIDList.getOriginal();
        // List equality depends on order, so the same groups in a new order count as a change;
        // then both lists come out empty and the record shows no groups added and none removed.
        if (!ObjectUtils.equals(currentGroups, previousGroups)) {
        	List<String> addedGroups = new ArrayList<String>();
        	List<String> removedGroups = new ArrayList<String>();
        	// Example: current [a, b, c] and previous [b, d]. a is not found and is added; b is
        	// found and removed from previous, leaving [d]; c is added. The result is added [a, c]
        	// and removed [d].
        	for (String group : currentGroups) {
        		if (previousGroups.contains(group)) {
        			// remove(Object) drops only the first equal entry, so duplicate IDs are
        			// matched one for one.
        			previousGroups.remove(group);
        		}
        		else {
        			addedGroups.add(group);
        		}
        	}
        	removedGroups.addAll(previousGroups);

        	// Build a string of added groups
        	String added = "";
    		if (addedGroups.size() > 0) {
        		for (String group : addedGroups) {
        			// Each ID is resolved to its group name; the names are joined with a trailing
        			// ", " after each one.
        			added += persistent.getGroupForId(group).getName() + ", ";
        		}
        		// This branch runs only when at least one name was appended, so there are always
        		// at least two characters to cut; for example "A, B, " becomes "A, B".
        		added = added.substring(0, added.length()-2); // git rid of the ', ' after the last name
        		added = TranslateMessage.translate("GroupsAddedGroups", added);
        	}
        	else {
        		added = TranslateMessage.translate("GroupsNoGroupsAdded");
        	}
        	
        	// Build a string of removed groups
        	String removed = "";
        	if (removedGroups.size() > 0) {
        		for (String group : removedGroups) {
        			removed += persistent.getGroupForId(group).getName() + ", ";
        		}
        		removed = removed.substring(0, removed.length()-2); // git rid of the ', ' after the last name
        		removed = TranslateMessage.translate("GroupsRemovedGroups", removed);
        	}
        	else {
        		removed = TranslateMessage.translate("GroupsNoGroupsRemoved");
        	}
            
            String fieldName = TranslateMessage.translate("GroupsLowercase");
            String message = TranslateMessage.translate(
            		"EditedFieldOf", 
            		fieldName + "|" + descriptionName);
            
            // The removed-groups text is stored as the old value and the added-groups text as the
            // new value of a single record.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, removed, added);
            auditRecords.add(audit);
        }
    }

    /**
     * Adds audit records for changes to a scripted recipient generator.
     * 
     * @param persistent the object that was changed.
     * @param originalState the field values of the object before changes.
     * @param auditRecords the list the audit records are added to.
     */
    private void auditOnEditScripted(
    		ScriptedNotificationRecipientGenerator persistent,
            ObjectFieldState originalState,
            List<AuditRecord> auditRecords) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
        	String fieldName = TranslateMessage.translate("NameLowercase");
            String message = TranslateMessage.translate(
            		"EditedFieldOf", 
            		fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
        	String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate(
            		"EditedFieldOf", 
            		fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }
        
        // The script is read from the field directly and compared like name and description,
        // giving one record when it differs.
        if (!ObjectUtils.equals(persistent.script, originalState.get("script"))) {
        	String fieldName = TranslateMessage.translate("ScriptLowercase");
            String message = TranslateMessage.translate(
            		"EditedFieldOf", 
            		fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("script")), persistent.script);
            auditRecords.add(audit);
        }
    }
    
    /**
     * Each updated entry carries its own recipient's original state. Email and IM are compared
     * separately, and a change to both gives two records. All records are labeled with the parent
     * generator's description name.
     */
    private void auditUpdatedFixedRecipients(
            List<AuditRecord> auditRecords,
            NotificationRecipientGenerator persistent,
            ListEntry<FixedNotificationRecipient> [] entries) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        for (ListEntry<FixedNotificationRecipient> entry : entries) {
            FixedNotificationRecipient recipient = entry.getTarget();
            // This is the recipient's snapshot, not the generator's; the field names
            // "emailAddress" and "imId" are looked up in it.
            ObjectFieldState originalState = recipient.getOriginalState();
            
            if (!ObjectUtils.equals(recipient.emailAddress, originalState.get("emailAddress"))) {
            	String fieldName = TranslateMessage.translate("NotificationRecipientEmail");
                String message = TranslateMessage.translate(
                		"EditedFieldOf", 
                		fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("emailAddress")), recipient.emailAddress);
                auditRecords.add(audit);
            }
            
            if (!ObjectUtils.equals(recipient.imId, originalState.get("imId"))) {
            	String fieldName = TranslateMessage.translate("NotificationRecipientIM");
                String message = TranslateMessage.translate(
                		"EditedFieldOf", 
                		fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("imId")), recipient.imId);
                auditRecords.add(audit);
            }
        }
    }
    
    /**
     * Each inserted entry gives one record with null old and new values; the recipient's details
     * appear only in the message text.
     */
    private void auditCreatedFixedRecipients(
            List<AuditRecord> auditRecords,
            NotificationRecipientGenerator persistent,
            ListEntry<FixedNotificationRecipient> [] entries) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        for (ListEntry<FixedNotificationRecipient> entry : entries) {
            FixedNotificationRecipient recipient = entry.getTarget();
            StringBuilder sb = new StringBuilder();
            // Blank or null values are left out. Each part starts with a space, so a recipient
            // with both values reads " email-label - x IM - y". If both are blank, the summary is
            // empty.
            if (StringUtils.isNotBlank(recipient.emailAddress)) {
                sb.append(" ").append(TranslateMessage.translate("EmailLowercase")).
                               append(" - ").append(recipient.emailAddress);
            }
            if (StringUtils.isNotBlank(recipient.imId)) {
                sb.append(" IM - ").append(recipient.imId);
            }
            	String message = TranslateMessage.translate(
                		"NotificationRecipientAddedTo", 
                		sb.toString() + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, null, null);
                auditRecords.add(audit);
        }
    }
    
    /**
     * Mirrors the insert audit for removed entries: one record per entry with null old and new
     * values.
     */
    private void auditDeletedFixedRecipients(
            List<AuditRecord> auditRecords,
            NotificationRecipientGenerator persistent,
            ListEntry<FixedNotificationRecipient>[] entries) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        for (ListEntry<FixedNotificationRecipient> entry : entries) {
            FixedNotificationRecipient recipient = entry.getTarget();
            StringBuilder sb = new StringBuilder();
            if (StringUtils.isNotBlank(recipient.emailAddress)) {
                // Here the email label is fixed text, while the IM label is fixed text in both the
                // insert and delete summaries.
                sb.append(" email - ").append(recipient.emailAddress);
            }
            if (StringUtils.isNotBlank(recipient.imId)) {
                sb.append(" IM - ").append(recipient.imId);
            }
        	
            String message = TranslateMessage.translate(
            		"NotificationRecipientRemovedFrom", 
            		sb.toString() + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, null, null);
            auditRecords.add(audit);
        }
    }
}
