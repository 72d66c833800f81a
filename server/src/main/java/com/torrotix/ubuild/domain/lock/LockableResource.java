package com.torrotix.ubuild.domain.lock;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.AgentStatus;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.util.Date;
import java.util.List;

/**
 * Lockable Resource Class
 * 
 */
public class LockableResource extends AbstractPersistent implements Resource {

    private static final long serialVersionUID = 2252119602570530070L;

    /** Name */
    protected String name;

    /** LockRes Description */
    protected String description;

    /** Maximum number of simultaneous lock holders. */
    protected int maxLockHolders = 0;
    
    /** Resource type. */
    protected ResourceType type;

    /** The time when this object was last used or created */
    protected Date lastUsed;
    
    /**
     * Non-Parameterized Constructor for Generic LockableResource.
     */
    public LockableResource() {
        // The no-argument and type-only constructors create a new resource with at most one
        // holder.
        this(ResourceTypes.GENERIC, 1, true);
    }

    /**
     * Parameterized Constructor for LockableResource.
     */
    public LockableResource(ResourceType type) {
        this(type, 1, true);
    }

    /**
     * Creates a new LockableResource with the given name.
     */
    public LockableResource(String name) {
        this(ResourceTypes.GENERIC, 1, true);
        this.name = name;
    }

    /**
     * Creates a new LockableResource with the given name and maximum holder count.
     */
    public LockableResource(String name, int maxLockHolders) {
        // Stored without the greater-than-zero check in setMaxLockHolders. With 0, isAvailable
        // never grants a shared lock.
        this(ResourceTypes.GENERIC, maxLockHolders, true);
        this.name = name;
    }

    /**
     * Parameterized Constructor for LockableResource.
     */
    LockableResource(ResourceType type, int maxLockHolders, boolean isNew) {
        // Package-private, so only this package can build an instance with isNew false.
        super(isNew);
        this.type = type;
        this.maxLockHolders = maxLockHolders;
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getName()
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name
     * 
     * @param name
     *            The name
     */
    public void setName(String name) {
        // Marked dirty only when the value actually changes.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getType()
     */
    public ResourceType getType() {
        return type;
    }

    /**
     * Gets the description
     * 
     * @return Returns the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the description
     * 
     * @param description
     *            the description
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getMaxLockHolders()
     */
    public int getMaxLockHolders() {
        return this.maxLockHolders;
    }

    /**
     * @return True if the resource can be reached/used. For example, for agent resources this
     * means the agent is online, configured, etc.
     */
    public boolean isActive() {
        // Non-agent resources are always active. An agent resource is active only if its agent is
        // online and configured, and any exception counts as inactive. A unit of work is opened
        // only when none exists, and only that one is closed.
        boolean active = true;
        if (ResourceTypes.AGENT.equals(type)) {
            UnitOfWork uow = null;
            try {
                if (!UnitOfWork.hasCurrent()) {
                    uow = UnitOfWork.createSystemUnitOfWork();
                }
                Agent agent = LockableResourceFactory.getInstance().getAgentForResource(this);
                AgentStatus status = AgentManager.getInstance().getAgentStatus(agent);
                active = status.isOnline() && status.isConfigured();
            }
            catch (Exception e) {
                active = false;
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
        return active;
    }

    /**
     * Sets the max number of lock holders.
     * 
     * @param maxLockHolders
     *            the max number of lock holders.
     */
    public void setMaxLockHolders(int maxLockHolders) {
        // Rejects zero and negative values.
        if (maxLockHolders <= 0) {
            throw new IllegalArgumentException("maximum number of lock holders must be greater than 0");
        }
        if (maxLockHolders != this.maxLockHolders) {
            setDirty();
            this.maxLockHolders = maxLockHolders;
        }
    }
    
    /**
     * @return The time when this object was last used or created.
     */
    public Date getLastUsedOrCreated() {
        return lastUsed;
    }

    /**
     * Returns a readable description of this resource.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("LockableResource [");
        result.append("id: ").append(getId()).append(" ");
        result.append("type: ").append(getType().getName()).append(" ");
        result.append("name: ").append(getName()).append(" ");
        result.append("description: ").append(getDescription()).append(" ");
        result.append("maxHolders: ").append(getMaxLockHolders()).append(" ");
        result.append("]");
        return result.toString();
    }
    
    /**
     * Deletes the lockable resource. It cannot be in use by any active projects.
     * 
     * @throws UnableToDeleteException
     *             If this resource is still in use
     */
    public void delete() throws UnableToDeleteException {
        // Ensure the lock is not referenced by any projects that are active.
        try {
            String[] projectNames = LockableResourceFactory.getInstance().
                    getActiveProjectNamesForLockRes(this);
            // The message lists every active project name, separated by commas.
            if (projectNames.length > 0) {
                StringBuilder message = new StringBuilder(TranslateMessage.translate("InUseByProjects") + " - ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; ++i) {
                    message.append(", ");
                    message.append(projectNames[i]);
                }
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            throw new UnableToDeleteException(e.getMessage(), e);
        }
        
        // Counts shared and exclusive locks. An exclusive lock reports MAX_VALUE as the count.
        int locksOut = getLockManager().getNumberOfLocksOnResource(this);
        if (locksOut > 0) {
            throw new UnableToDeleteException(TranslateMessage.translate("LockStillHeldException",
                    String.valueOf(locksOut)));
        }

        // Reached only when no active project uses the resource and no lock is held on it.
        super.delete();
    }
    
    /**
     * @return a list of all the locks which are present on this resource.
     */
    public List<Lock> getAllCurrentLocks() {
        return getLockManager().getAllLocksForResource(this);
    }
    
    /**
     * @return The LockManager which is appropriate for this lockable resource.
     */
    protected LockManager getLockManager() {
        return LockManagerService.getLockManager();
    }
    
    /**
     * Returns the hash code for the resource.
     * The current implementation takes into account the
     * name and type.
     *
     */
    public int hashCode() {
        // Uses only type and name, matching equals, and ignores the id. For example, the result is
        // type.hashCode() + 13 * name.hashCode(). A null name throws NullPointerException.
        return getType().hashCode() + 13 * getName().hashCode();
    }

    /**
     * Determine if this object is equal to another. The current
     * implementation just checks the name and type.
     */
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof Resource) {
            Resource resource = (Resource)obj;
            // Any Resource with the same name and type is equal, regardless of class. This is what
            // lets contains match a TemporaryResource against this object.
            isEqual = resource.getName().equals(getName()) &&
                resource.getType().equals(getType());
        }
        return isEqual;
    }
}
