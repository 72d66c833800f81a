/*
 * Compares an edited agent pool with its saved field state and turns each difference into an Edit
 * audit record. auditOnEdit checks the name, then the description, then the agent-set changes held
 * in originalState, so records come back in that order. Agent ids are turned into names through
 * AgentFactory. The small overrides supply the id, name, object type and translated label;
 * auditOnEdit uses the id, name and label when it builds its messages and records.
 */
package com.torrotix.ubuild.domain.agentpool;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.LazyPersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class AgentPoolAuditor extends AbstractAuditor<AgentPool>{
    private static final Logger log = Logger.getLogger(AgentPoolAuditor.class);
    /**
     * Every record built here carries the AgentPool object type.
     */
    private static final AuditObjectType type = AuditObjectType.AgentPool;

    @Override
    public List<AuditRecord> auditOnEdit(AgentPool persistent, ObjectFieldState originalState){
        // These values are read before the try block and are used only by the name record; the
        // later records read the id and name from the pool again, which gives the same values.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        List<AuditRecord> auditRecords = new ArrayList<>();
        try {
            // first check if the name is different
            if(!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
                String fieldName = TranslateMessage.translate("NameLowercase");
                // The field name and pool description are passed as one "|"-joined argument to the
                // translation.
                String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);

                // Old and new values go through String.valueOf, so a null name is stored as the
                // text "null". For example, renaming "Linux" to "Linux-64" records old "Linux" and
                // new "Linux-64".
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                        String.valueOf(originalState.get("name")), String.valueOf(persistent.getName()));
                auditRecords.add(audit);
            }

            // then check if the description is different
            if(!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
                String fieldName = TranslateMessage.translate("DescriptionLowercase");
                String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);

                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, persistent.getId().toString(), 
                        persistent.getName(), message, String.valueOf(originalState.get("description")), String.valueOf(persistent.getDescription()));
                auditRecords.add(audit);
            }

            // now check for agents in agent pool
            PersistentSet<Long> agentChangeSet = (LazyPersistentHashSet<Long>) originalState.get("agentSet");
            Set<Long> inserted = agentChangeSet.getInsertedSet();
            Set<Long> removed = agentChangeSet.getDeletedSet();
            
            // Each added agent gives one record with no old value and the agent name as the new
            // value, so adding three agents gives three records.
            for(Long agent : inserted) {
                String agentName = null;
                try {
                    agentName = AgentFactory.getInstance().restore(agent).getName();
                }
                catch (PersistenceException e) {
                    // An agent that cannot be restored is recorded by its id instead of its name.
                    agentName = agent.toString();
                }
                String message = TranslateMessage.translate("AgentPoolAddedAgentTo", agentName);
                
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, persistent.getId().toString(),
                        persistent.getName(), message, null, agentName);
                auditRecords.add(audit);
            }
            
            // Removed agents are handled the same way, but the name goes in the old value and the
            // new value is null.
            for(Long agent : removed) {
                String agentName = null;
                try {
                    agentName = AgentFactory.getInstance().restore(agent).getName();
                }
                catch (PersistenceException e) {
                    agentName = agent.toString();
                }
                String message = TranslateMessage.translate("AgentPoolRemovedAgentFrom", agentName);
                
                AuditRecord audit = new AuditRecord(AuditAction.Edit, type, persistent.getId().toString(),
                        persistent.getName(), message, agentName, null);
                auditRecords.add(audit);
            }
        }
        catch (Exception e) {
            // Any exception ends auditing at that point. Records already gathered, such as the
            // name or description edits, are still returned.
            log.debug("Exception occurred while auditing Agent Pools: ", e);
        }
        return auditRecords;
    }

    @Override
    protected String getId(AgentPool persistent) {
        return persistent.getId().toString();
    }

    @Override
    protected String getName(AgentPool persistent) {
        return persistent.getName();
    }

    @Override
    protected AuditObjectType getType(AgentPool persistent) {
        return type;
    }

    @Override
    protected String getDescriptionName(AgentPool persistent) {
        // Builds the translated AgentPoolObject text with the pool name as its argument; it
        // becomes the second part of the EditedFieldOf messages above.
        return TranslateMessage.translate("AgentPoolObject", persistent.getName());
    }
}
