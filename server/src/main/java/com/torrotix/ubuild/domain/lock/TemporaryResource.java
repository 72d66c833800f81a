/*
 * A plain in-memory Resource built from a name, a type and a maximum holder count, with nothing
 * stored behind it. It always reports itself as active and compares equal to any Resource with the
 * same name and type, whatever its class.
 */
package com.torrotix.ubuild.domain.lock;

import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;

/**
 * A temporary Resource object for Lockable objects that are not
 * currently locked (which doesn't need to exist in the database).
 *
 */
public class TemporaryResource
        implements Resource {

    private static final long serialVersionUID = 1L;

    protected String name;
    /**
     * Replaced in every case by the constructor argument.
     */
    protected int maxLockHolders = 0;
    protected ResourceType type;
    
    /**
     * Standard constructor.
     */
    public TemporaryResource(String name, ResourceType type, int maxLockHolders) {
        this.name = name;
        this.type = type;
        this.maxLockHolders = maxLockHolders;
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getMaxLockHolders()
     */
    @Override
    public int getMaxLockHolders() {
        return maxLockHolders;
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @see com.torrotix.commons.locking.Resource#getType()
     */
    @Override
    public ResourceType getType() {
        return type;
    }

    public boolean isActive() {
        return true;
    }
    
    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so two objects that are equal also
        // hash alike; a null name or type makes this throw.
        return (getType().hashCode() + 13 * getName().hashCode());
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof Resource) {
            Resource resource = (Resource)obj;
            // Accepts any Resource implementation, not just TemporaryResource; null or a
            // non-Resource gives false.
            isEqual = (  resource.getName().equals(getName()) &&
                        resource.getType().equals(getType())   );
        }
        return isEqual;
    }
    
}
