/*
 * Compares an edited Agent with the snapshot of its field values taken before the edit and turns
 * every difference into an AuditRecord. auditOnEdit checks name, description, throughput metric,
 * max jobs, configured status and ignored status in that order. It then hands property changes to
 * two private helpers, which append to the same list it is building. Every record carries the Edit
 * action and the Agent object type. Messages are built by TranslateMessage with their parameters
 * joined by "|". The getId, getName and getDescriptionName overrides supply the identity and the
 * wrapped agent name used in each record.
 */
package com.torrotix.ubuild.domain.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class AgentAuditor extends AbstractAuditor<Agent> {
    
    private static final Logger log = Logger.getLogger(AgentAuditor.class);
    /**
     * The single object type stamped on every record this auditor creates and returned by getType.
     */
    private static final AuditObjectType type = AuditObjectType.Agent;
    
    public AgentAuditor() { }
    
    @Override
    public List<AuditRecord> auditOnEdit(Agent persistent, 
        ObjectFieldState originalState) {
        
        // These three values are computed before the try block, so a null agent id makes getId
        // throw out of auditOnEdit instead of being caught and logged.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // Any exception ends auditing early; records gathered so far are still returned and the
        // exception is logged only at debug level.
        try {
            // ObjectUtils.equals treats two nulls as equal, and String.valueOf turns a null side
            // into "null". For example, renaming "build-01" to "build-02" yields one record with
            // old value "build-01" and new value "build-02".
            if (!ObjectUtils.equals(persistent.getName(), 
                originalState.get("name"))) {
                
                String fieldName = 
                    TranslateMessage.translate("NameLowercase");
                // "EditedFieldOf" receives two parameters: the translated field label first, then
                // the wrapped agent name.
                String message = TranslateMessage.translate(
                    "EditedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type, id, name, message,
                    String.valueOf(originalState.get("name")), 
                    String.valueOf(persistent.getName()));
                
                auditRecords.add(audit);
            }
            
            if (!ObjectUtils.equals(persistent.getDescription(), 
                originalState.get("description"))) {
                
                String fieldName = 
                    TranslateMessage.translate("DescriptionLowercase");
                String message = TranslateMessage.translate(
                    "EditedFieldOf", fieldName + "|" + descriptionName);
                // The id and name passed here equal the id and name values computed above.
                AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type, persistent.getId().toString(), 
                    persistent.getName(), message, 
                    String.valueOf(originalState.get("description")), 
                    String.valueOf(persistent.getDescription()));
                
                auditRecords.add(audit);
            }
            
            // The int is boxed to Integer, so the values compare equal only if the snapshot holds
            // an Integer of the same value.
            if (!ObjectUtils.equals(persistent.getThroughputMetric(), 
                originalState.get("throughputMetric"))) {
                
                String fieldName = 
                    TranslateMessage.translate("AgentThroughputMetric");
                String message = TranslateMessage.translate(
                    "EditedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type, id, name, message, 
                    String.valueOf(originalState.get("throughputMetric")), 
                    String.valueOf(persistent.getThroughputMetric()));
                
                auditRecords.add(audit);
            }
            
            // maxJobs is boxed the same way as the throughput metric. Raising it from 5 to 8
            // records old value "5" and new value "8".
            if (!ObjectUtils.equals(persistent.getMaxJobs(), 
                originalState.get("maxJobs"))) {
                
                String fieldName = 
                    TranslateMessage.translate("Max Jobs");
                String message = TranslateMessage.translate(
                    "EditedFieldOf", fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type, id, name, message, 
                    String.valueOf(originalState.get("maxJobs")), 
                    String.valueOf(persistent.getMaxJobs()));
                
                auditRecords.add(audit);
            }
            
            // Old and new values show configuredMsg for true and notConfiguredMsg for false; the
            // message itself uses unConfiguredMsg when the agent is now unconfigured.
            if (!ObjectUtils.equals(persistent.isConfigured(), 
                originalState.get("isConfigured"))) {
                
                // All three texts are translated whenever the flag differs, though each record
                // uses only some of them.
                String configuredMsg = TranslateMessage.translate(
                    "ConfiguredAgent", descriptionName);
                String unConfiguredMsg = TranslateMessage.translate(
                    "UnconfiguredAgent", descriptionName);
                String notConfiguredMsg = TranslateMessage.translate(
                    "NotConfigured");
                
                // The snapshot value is cast to Boolean and unboxed, so a missing snapshot entry
                // throws, and the surrounding catch ends auditing early. For example, going from
                // unconfigured to configured records configuredMsg as the message,
                // notConfiguredMsg as the old value and configuredMsg as the new value.
                AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type, id, name, 
                    persistent.isConfigured() ? configuredMsg : unConfiguredMsg, 
                    (Boolean) originalState.get("isConfigured") ? 
                        configuredMsg : notConfiguredMsg, 
                    persistent.isConfigured() ? 
                        configuredMsg : notConfiguredMsg);
                
                auditRecords.add(audit);
            }
            
            if (!ObjectUtils.equals(persistent.isIgnored(), 
                originalState.get("isIgnored"))) {
                
                String ignoredMsg = TranslateMessage.translate(
                    "Ignored");
                String activeMsg = TranslateMessage.translate(
                    "Active");
                // The message is the same in both directions; only the old and new values show
                // which way the flag moved.
                String message = TranslateMessage.translate(
                    "ChangedIgnoreStatusOf", descriptionName);
                
                // For example, an agent going from active to ignored records the translated
                // "Active" as the old value and "Ignored" as the new value.
                AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type, id, name, message, 
                    (Boolean) originalState.get("isIgnored") ? 
                        ignoredMsg : activeMsg, 
                    persistent.isIgnored() ? ignoredMsg : activeMsg);
                
                auditRecords.add(audit);
            }
            
            // The snapshot's property map must track inserted, updated and deleted entries;
            // records come out in that order: added, then edited, then deleted.
            PersistentMap<String, AgentPropertyValue> originalProps = 
                (PersistentMap<String, AgentPropertyValue>) 
                    originalState.get("name2property");
            // Inserted entries pass added as true, so their displayed value lands on the new-value
            // side.
            auditProperties(auditRecords, persistent, 
                originalProps.getInsertedArray(), true);
            // Updated entries need the snapshot map itself, not just an array, because their old
            // values come from getOriginal.
            auditUpdatedProperties(auditRecords, persistent, originalProps);
            // Deleted entries pass added as false, so their displayed value lands on the old-value
            // side.
            auditProperties(auditRecords, persistent, 
                originalProps.getDeletedArray(), false);
        }
        catch (Exception e) {
            log.debug("Exception occurred while auditing Agent: ", e);
        }
        
        // An empty list results either when nothing differed or when the first check threw.
        return auditRecords;
    }
    
    /**
     * Appends one record per entry, in the array's order. The added flag picks both the message
     * key and which side of the record receives the displayed value.
     */
    private void auditProperties(List<AuditRecord> auditRecords, 
        Agent persistent, MapEntry<String, AgentPropertyValue>[] mapEntries, 
        boolean added) {
        
        // The wrapped agent name is translated once per call and shared by every entry's message.
        String descriptionName = getDescriptionName(persistent);
        
        for (MapEntry<String, AgentPropertyValue> entry : mapEntries) {
            String propName = entry.getKey();
            AgentPropertyValue propValue = entry.getValue();
            // The displayed form of the value is recorded, not the raw value.
            String value = propValue.getDisplayedValue();
            
            // Two parameters are passed joined by "|": the property name, then the agent's
            // description name.
            String auditParam = propName + "|" + descriptionName;
            String addedMessage = TranslateMessage.translate(
                "PropertyAddedOn", auditParam);
            String deletedMessage = TranslateMessage.translate(
                "PropertyDeletedOn", auditParam);
            String message = (added) ? addedMessage : deletedMessage;
            
            // An added property records only a new value and a deleted one only an old value.
            String oldValue = null;
            String newValue = null;
            if (added) {
                newValue = value;
            }
            else {
                oldValue = value;
            }
            
            // The id and name are fetched through the overrides again for each entry rather than
            // reused from auditOnEdit.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, 
                getId(persistent), 
                getName(persistent), 
                message, oldValue, newValue);
            
            auditRecords.add(audit);
        }
    }
    
    /**
     * Appends one record per updated entry. The old value comes from the snapshot's original for
     * that key and the new value comes from the entry itself.
     */
    private void auditUpdatedProperties(
        List<AuditRecord> auditRecords, Agent persistent, 
        PersistentMap<String, AgentPropertyValue> props) {
        
        String descriptionName = getDescriptionName(persistent);
        
        // Only entries the snapshot map reports as updated are visited, so inserted and deleted
        // keys are not recorded twice.
        for (MapEntry<String, AgentPropertyValue> entry : 
            props.getUpdatedArray()) {
            
            String propName = entry.getKey();
            AgentPropertyValue propValue = entry.getValue();
            // A property with no original value records a null old value.
            AgentPropertyValue originalValue = props.getOriginal(propName);
            String value = propValue.getDisplayedValue();
            String oldValue = null;
            if (originalValue != null) {
                oldValue = originalValue.getDisplayedValue();
            }
            
            // Message to display
            String message = TranslateMessage.translate("PropertyEditedOn", 
                propName + "|" + descriptionName);
            
            // This record carries the agent's name in the name field, like the other records.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, 
                getId(persistent), getName(persistent), message, 
                    oldValue, value);
            
            auditRecords.add(audit);
        }
    }
    
    @Override
    protected String getId(Agent persistent) {
        // The id is converted with toString, so an agent without an id throws NullPointerException
        // here.
        return persistent.getId().toString();
    }
    
    @Override
    protected String getName(Agent persistent) {
        return persistent.getName();
    }
    
    @Override
    protected AuditObjectType getType(Agent persistent) {
        // Always the Agent type, whatever the persistent passed in.
        return type;
    }
    
    @Override
    protected String getDescriptionName(Agent persistent) {
        // The agent's name is wrapped in the translated "AgentObject" text used in every message.
        String message = TranslateMessage.translate("AgentObject", 
            persistent.getName());
        
        return message;
    }
    
}
