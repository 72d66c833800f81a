/*
 * Builds audit records for an edited post-processing script by comparing its current name,
 * description and body with the values saved before the edit. Each field that differs yields one
 * Edit record holding a translated message, the old value and the new value, and records come in
 * the order name, description, script. When nothing changed, the list is empty.
 */
package com.torrotix.ubuild.domain.script;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class PostProcessScriptAuditor extends AbstractAuditor<PostProcessScript> {
    private static final AuditObjectType type = AuditObjectType.PostProcessingScript;
    
    @Override
    public List<AuditRecord> auditOnEdit(PostProcessScript persistent, ObjectFieldState originalState) {
        // The id, name and display label are worked out once and shared by every record below.
        String id = getId(persistent);
        String name = getName(persistent);
        
        String descriptionName = getDescriptionName(persistent);
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // name field
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // The message's two arguments are joined with "|", for example "name|<script label>".
            String message = TranslateMessage.translate(
                "EditedFieldOf", fieldName + "|" + descriptionName);
            
            // The old value goes through String.valueOf, so a null original becomes the text
            // "null", while the new value is passed as it is.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, 
                message, String.valueOf(originalState.get("name")), persistent.getName());
            
            auditRecords.add(audit);
        }
        
        // description field
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate(
                "EditedFieldOf", fieldName + "|" + descriptionName);
            
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, 
                message, String.valueOf(originalState.get("description")), persistent.getDescription());
            
            auditRecords.add(audit);
        }

        // script field: old and new bodies are recorded whole
        if (!ObjectUtils.equals(persistent.getBody(), originalState.get("script"))) {
            String fieldName = TranslateMessage.translate("ScriptBody");
            String message = TranslateMessage.translate(
                "EditedFieldOf", fieldName + "|" + descriptionName);
            
            // For example, a body changed from "a=1" to "a=2" records both full texts, however
            // long they are.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, 
                message, String.valueOf(originalState.get("script")), persistent.getBody());
            
            auditRecords.add(audit);
        }
        
        return auditRecords;
    }
    
    @Override
    protected AuditObjectType getType(PostProcessScript persistent) {
        // Every script shares the single PostProcessingScript type.
        return type;
    }
    
    @Override
    protected String getDescriptionName(PostProcessScript persistent) {
        // Fills the translated PostProcessingScriptObject label with the script's name; the edit
        // messages above use this label.
        return TranslateMessage.translate("PostProcessingScriptObject", persistent.getName());
    }
}
