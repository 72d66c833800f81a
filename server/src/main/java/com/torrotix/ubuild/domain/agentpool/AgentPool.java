/*
 * Defines the abstract stored, permission-checked group of agents with a name, a description and a
 * dynamic flag, while subclasses decide membership through containsAgent and getAgentList.
 * Renaming marks the pool dirty and pushes the new name to its security resource. Deletion first
 * asserts edit permission on the pool. It then refuses, with one combined message, if any workflow
 * definition or any project template's pre-process agent filter still refers to this pool, and
 * only otherwise hands off to the superclass delete. A lockable resource is only handed out once
 * the pool has been stored.
 */
package com.torrotix.ubuild.domain.agentpool;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.project.template.PreProcessConfig;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A group of agents
 */
public abstract class AgentPool extends AbstractSecuredPersistent implements
        Named, LifecycleStoreRestore {
    
    private static final long serialVersionUID = 0;

    /**
     * Used only by delete, to log persistence failures before they are rethrown as
     * UnableToDeleteException.
     */
    private static final Logger log = Logger.getLogger(AgentPool.class);
    
    /**
     * The name of the entity
     */
    protected String name = null;

    /**
     * Description of the entity
     */
    protected String description = null;
    
    /**
     * Whether or not this agent pool is dynamic. Can't be changed after creation
     */
    protected boolean dynamic = false;

    /**
     * Constructor
     */
    protected AgentPool() {
    }

    /**
     * Constructor
     * @param name the name of the entity
     */
    public AgentPool(String name) {
        // The superclass receives the name first, then setName runs. Because the name field starts
        // as null, a non-null name counts as a change, so a new pool starts dirty with its
        // resource name updated.
        super(name);
        setName(name);
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Named#setName(java.lang.String)
     */
    public void setName(String name) {
        // Only a change, as judged by ObjectUtil.isEqual, marks the pool dirty and renames the
        // resource; setting the same name again does neither.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            
            this.name = name;

            // reflect name change in the resource
            updateResourceName();
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Named#getName()
     */
    public String getName() {
        return name;
    }
    
    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        // Unlike setName, this always marks the pool dirty, even when the description is
        // unchanged.
        setDirty();
        this.description = description;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Indicates whether or not this agent pool's members are determined dynamically
     * @return boolean 
     */
    public boolean isDynamic() {
        return dynamic;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // The outer try turns any PersistenceException from the usage lookups or from super.delete
        // into UnableToDeleteException after logging it.
        try {
            try {
                // Permission is checked before any lookup runs. A denial becomes
                // UnableToDeleteException whose message is the translated prefix plus the cause's
                // message.
                Authority.getInstance().assertPermission(this,
                        UBuildAction.AGENT_POOL_EDIT);
            }
            catch (AuthorizationRuntimeException e) {
                throw new UnableToDeleteException(
                        TranslateMessage.translate("AgentPoolDeleteException") + " - "
                                + e.getMessage(), e);
            }

            // Both usage checks append to this one message, so the user sees blocking workflows
            // and templates together. max caps how many names are listed per category: with 12
            // workflows, the first 10 names are listed and then ", ...".
            StringBuffer errorMessage = new StringBuffer(TranslateMessage.translate("AgentPoolDeleteException"));
            boolean isError = false;
            int max = 10;

            // check workflow configs
            List<WorkflowDefinition> workflows = WorkflowDefinitionFactory.getInstance().restoreAllForAgentPool(this);
            if (!workflows.isEmpty()) {
                // find the first max of the workflows for message
                errorMessage.append(TranslateMessage.translate("AgentPoolDeleteInUseWorkflow") + " ");
                // get(0) runs only after the isEmpty check, so it always has an entry. The first
                // name has no leading comma, and the loop starts at 1 so later names are
                // comma-separated.
                errorMessage.append(workflows.get(0).getName());
                int len = Math.min(max, workflows.size());
                for (int i = 1; i < len; i++) {
                    errorMessage.append(", " + workflows.get(i).getName());
                }
                if (workflows.size() > max) {
                    errorMessage.append(", ...");
                }
                isError = true;
            }

            //check project template config
            ProjectTemplate[] templates = ProjectTemplateFactory.getInstance().restoreAll();
            List<ProjectTemplate> templatesUsingPool = new ArrayList<>();
            for (ProjectTemplate template : templates) {
                PreProcessConfig config = template.getPreProcessConfig();
                AgentFilter filter = config.getAgentFilter();
                if (filter instanceof AgentPoolFilter) {
                    AgentPool pool = ((AgentPoolFilter) filter).getAgentPool();
                    // Matches by id rather than object identity, since each template's filter
                    // holds its own pool instance.
                    if (pool.getId().equals(this.getId())) {
                        templatesUsingPool.add(template);
                    }
                }
            }
            if (!templatesUsingPool.isEmpty()) {
                // find the first max templates for message
                errorMessage.append(TranslateMessage.translate("AgentPoolDeleteInUseConfig") + " ");
                errorMessage.append(templatesUsingPool.get(0).getName());
                int len = Math.min(max, templatesUsingPool.size());
                for (int i = 1; i < len; i++) {
                    errorMessage.append(", " + templatesUsingPool.get(i).getName());
                }
                if (templatesUsingPool.size() > max) {
                    errorMessage.append(", ...");
                }
                isError = true;
            }

            // The record is removed only when neither workflows nor templates use the pool.
            if (isError) {
                throw new UnableToDeleteException(errorMessage.toString());
            }
            else {
                super.delete();
            }
        }
        catch (PersistenceException e) {
            log.error(e.getMessage(), e);
            throw new UnableToDeleteException(e.getMessage(), e);
        }
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore#postRestore()
     */
    @Override
    public void postRestore() {
    }

    /**
     * @return the AgentPoolFactory
     */
    protected AgentPoolFactory getAgentPoolFactory() {
        return AgentPoolFactory.getInstance();
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#setDirty()
     */
    @Override
    public void setDirty() {
        super.setDirty();
    }
    
    @Override
    public SecurityResourceType getResourceType() {
        // Ties agent pools to the agent-pool security resource type used by the permission checks.
        SecurityResourceType resourceType =
            UBuildResourceType.TYPE_AGENT_POOL.getResourceType();
        return resourceType;
    }
    
    public LockableResource getLockableResource() throws PersistenceException {
        LockableResource result = null;
        // A pool that has not been stored yet gets null. Otherwise the lock factory returns an
        // existing lock resource for this pool or creates one.
        if (!isNew()) {
            result = LockableResourceFactory.getInstance().getOrCreateForAgentPool(this);
        }
        return result;
    }

    /**
     * Check if agent is part of agentpool
     * @param agent agent object to check
     * @return a boolean whether the agent is in agentpool
     */
    public abstract boolean containsAgent(Agent agent);

    /**
     * @return the agent list of this pool
     */
    public abstract List<String> getAgentList();
}
