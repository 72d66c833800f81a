/*
 * Serves as the shared entry point for finding and creating LockableResource objects within the
 * current UnitOfWork. Queries run as delegates that name a DAO method by string and list its
 * parameter types, and array results are sorted by name. Agent, agent-pool and work-dir resources
 * use reserved names starting with "#" built from the owner's id. getAgentForResource and
 * getWorkDirForResource parse those names back into their parts. The getOrCreate methods are
 * synchronized and commit the current unit of work right after storing a new resource.
 */
package com.torrotix.ubuild.domain.lock;

import com.google.inject.Inject;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class LockableResourceFactory
extends Factory implements Serializable {
    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds the single instance returned by getInstance and by readResolve.
     */
    @Inject
    private static LockableResourceFactory instance = new LockableResourceFactory();

    public static LockableResourceFactory getInstance() {
        return instance;
    }

    protected LockableResourceFactory() {
    }

    /**
     * Restore the persistent object with the specified ID.
     */
    public LockableResource restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Resolves through the current unit of work, not by querying the DAO directly.
        return scope.restore(LockableResource.class, id);
    }

    public LockableResource[] restoreAll()
        throws PersistenceException {
        // Returns only GENERIC resources; agent, pool and work-dir resources have other types and
        // are left out.
        return restoreAllForType(ResourceTypes.GENERIC);
    }

    public LockableResource[] restoreAllForType(ResourceType type)
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The method name and Class array must match the DAO signature restoreAllForType(String),
        // so the type travels as its name.
        Delegate delegate = new GenericDelegate(LockableResource.class, "restoreAllForType", new Class[]{String.class}, type.getName());
        LockableResource[] result = (LockableResource[]) scope.executeDelegate(delegate);
        // Results are ordered by name through Persistent.NameComparator.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public LockableResource[] restoreAllLastUsedBeforeForType(Date date, ResourceType type)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // type.getName() runs here, so a null type fails before the DAO's untyped-query branch can
        // be reached.
        Delegate delegate = new GenericDelegate(LockableResource.class, "restoreAllLastUsedBeforeForType", new Class[]{Date.class, String.class}, date, type.getName());
        LockableResource[] result = (LockableResource[]) scope.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restores a resource with a given name. Names of system resources
     * begin with #.
     */
    public LockableResource restoreForName(String name)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(LockableResource.class, name);
        return (LockableResource) uow.executeDelegate(delegate);
    }

    /**
     * Synchronized on the singleton so two threads in this JVM cannot both miss the lookup and
     * create the same name. Example: pool id 12 gives "#agentpool_12".
     */
    public synchronized LockableResource getOrCreateForAgentPool(AgentPool pool)
    throws PersistenceException {
        String name = "#agentpool_" + pool.getId();
        LockableResource resource = restoreForName(name);
        if (resource == null) {
            // The new resource allows 99999 holders, the same value used as the cap for agent
            // resources.
            resource = new LockableResource(ResourceTypes.AGENT_POOL, 99999, true);
            resource.setName(name);
            resource.store();

            // commit so the new resource is in the database
            UnitOfWork.getCurrent().commit();
        }

        return resource;
    }

    public synchronized LockableResource getOrCreateForAgent(Agent agent)
    throws PersistenceException {
        String name = "#agent_" + agent.getId();
        LockableResource resource = restoreForName(name);
        if (resource == null) {
            // Max holders is the agent's max jobs capped at 99999; 4 stays 4 and 150000 becomes
            // 99999.
            resource = new LockableResource(ResourceTypes.AGENT, agent
                .getMaxJobs() > 99999 ? 99999 : agent.getMaxJobs(), true);
            resource.setName(name);
            resource.store();

            // commit so the new resource is in the database
            UnitOfWork.getCurrent().commit();
        }

        return resource;
    }
    
    public synchronized LockableResource getOrCreateForAgentWorkDir(Agent agent, String workDir)
    throws PersistenceException {
        String name = "#dir_agent_" + agent.getId() + "_" + workDir;
        // Name is passed through StringUtil.trimToLength with a limit of 256 before lookup;
        // createTemporaryResourceForAgentWorkDir builds the same name in the same way.
        name = StringUtil.trimToLength(name, 256);
        LockableResource resource = restoreForName(name);
        if (resource == null) {
            // A single holder, so one lock at a time can hold a work directory.
            resource = new LockableResource(ResourceTypes.WORK_DIR, 1, true);
            resource.setName(name);
            resource.store();

            // commit so the new resource is in the database
            UnitOfWork.getCurrent().commit();
        }
        return resource;
    }
    
    public LockableResource getForAgent(Agent agent)
    throws PersistenceException {
        String name = "#agent_" + agent.getId();
        // Lookup only; returns what restoreForName gives, which the getOrCreate methods treat as
        // null when no resource has that name.
        return restoreForName(name);
    }
    
    /**
     * Builds an unsaved resource with the same name and cap as getOrCreateForAgent, so
     * getOrCreateForRef can later persist it under the matching name.
     */
    public TemporaryResource createTemporaryResourceForAgent(Agent agent)
    throws PersistenceException {
        String name = "#agent_" + agent.getId();
        int maxLocks = agent.getMaxJobs() > 99999 ? 99999 : agent.getMaxJobs();
        return new TemporaryResource(name, ResourceTypes.AGENT, maxLocks);
    }
    
    public TemporaryResource createTemporaryResourceForAgentWorkDir(Agent agent, String workDir)
    throws PersistenceException {
        String name = "#dir_agent_" + agent.getId() + "_" + workDir;
        name = StringUtil.trimToLength(name, 256);
        return new TemporaryResource(name, ResourceTypes.WORK_DIR, 1);
    }
    
    public synchronized LockableResource getOrCreateForRef(TemporaryResource ref)
    throws PersistenceException {
        // Looks up by the reference's name first, so a reference whose resource already exists
        // returns the stored one and its type and holder count are not applied.
        LockableResource resource = restoreForName(ref.getName());
        if (resource == null) {
            resource = new LockableResource(ref.getType(), ref.getMaxLockHolders(), true);
            resource.setName(ref.getName());
            resource.store();

            // commit so the new resource is in the database
            UnitOfWork.getCurrent().commit();
        }

        return resource;
    }
    
    public Agent getAgentForResource(Resource agentRes)
    throws PersistenceException {
        // Only AGENT and WORK_DIR resources carry an agent id in their names; any other type is
        // rejected.
        if (!ResourceTypes.AGENT.equals(agentRes.getType()) &&
            !ResourceTypes.WORK_DIR.equals(agentRes.getType())) {
            throw new IllegalArgumentException("Resource is not a agent or work dir resource. It is of type: " +
                agentRes.getType().getName());
        }
        
        Agent agent = null;
        if (ResourceTypes.AGENT.equals(agentRes.getType())) {
            // Example: "#agent_42" drops its 7-character prefix, leaving "42".
            Long agentId = Long.valueOf(agentRes.getName().substring("#agent_".length()));
            agent = AgentFactory.getInstance().restore(agentId);
        }
        else if (ResourceTypes.WORK_DIR.equals(agentRes.getType())) {
            String resName = agentRes.getName();
            resName = resName.substring("#dir_agent_".length());
            // Example: "#dir_agent_42_/w/x" becomes "42_/w/x" after the prefix, and the text
            // before the first "_" yields 42.
            Long agentId = Long.valueOf(resName.substring(0, resName.indexOf("_")));
            agent = AgentFactory.getInstance().restore(agentId);
        }
        
        return agent;
    }
    
    public String getWorkDirForResource(Resource workDirRes)
    throws PersistenceException {
        if (!ResourceTypes.WORK_DIR.equals(workDirRes.getType())) {
            throw new IllegalArgumentException("Resource is not a work dir resource. It is of type: " +
                workDirRes.getType().getName());
        }
        
        String resName = workDirRes.getName();
        resName = resName.substring("#dir_agent_".length());
        // Everything after the first "_" that follows the id is the directory, so
        // "#dir_agent_42_a_b" gives "a_b".
        return resName.substring(resName.indexOf("_") + 1);
    }

    /**
     * Gets the active project names for a LockableResource.
     * @param resource - the LockableResource 
     * @return the active project names for lock res.
     */
    public String[] getActiveProjectNamesForLockRes(LockableResource resource)
    throws PersistenceException {
        return getActiveProjectNamesForLockRes(new Handle(resource));
    }

    /**
     * Gets the active project names for a LockableResource.
     * @param resource - the LockableResource handle
     * @return the active project names for lock res.
     */
    public String[] getActiveProjectNamesForLockRes(Handle resource)
    throws PersistenceException {
        // A resource that was never saved has no id, so it returns an empty array without
        // querying.
        if (resource.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The delegate calls the DAO's getActiveProjectNamesForLockRes(Long) by name, passing the
        // handle's id.
        Delegate delegate = new GenericNonPersistentDelegate(
                LockableResource.class,
                "getActiveProjectNamesForLockRes",
                new Class[] {Long.class},
                resource.getId()
        );
        
        String[] result = (String[]) scope.executeDelegate(delegate);
        
        return result;
        
    }
    
    private Object readResolve()
    throws ObjectStreamException {
        // On deserialization, returns the shared instance in place of the newly read copy.
        return getInstance();
    }

}
