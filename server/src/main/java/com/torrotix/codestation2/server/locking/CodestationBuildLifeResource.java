/*
 * Wraps a build life as a lock resource of the build-life type, so the locking library can key
 * locks on it. Its lock name is built from the wrapped object's runtime class and id. Equality and
 * hash depend only on the wrapped build life, so two resources wrapping equal build lives count as
 * the same resource.
 */
package com.torrotix.codestation2.server.locking;

import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.lock.ResourceTypes;

/**
 * Pseudo-lock that represents a CodestationBuildLife.
 */
public class CodestationBuildLifeResource
implements Resource {
    private static final long serialVersionUID = 1L;
    
    private CodestationCompatibleBuildLife life = null;
    
    public CodestationBuildLifeResource(final CodestationCompatibleBuildLife life) {
        this.life = life;
    }
    
    public CodestationCompatibleBuildLife getLife() {
        return this.life;
    }
    
    public void setLife(final CodestationCompatibleBuildLife life) {
        this.life = life;
    }
    
    /**
     * Integer.MAX_VALUE sets no practical limit on how many holders may share a lock on this
     * resource.
     */
    public int getMaxLockHolders() {
        return Integer.MAX_VALUE;
    }
    
    public String getName() {
        // Class.toString gives "class " plus the qualified name, so a name reads like
        // #buildlife_class <name>_<id>. Including the class keeps equal ids from different
        // build-life classes apart.
        return "#buildlife_" + life.getClass() + "_" + life.getId();
    }
    
    public ResourceType getType() {
        return ResourceTypes.BUILD_LIFE;
    }
    
    public boolean isActive() {
        return true;
    }


    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the wrapped build life feeds the hash, to match equals; a null life hashes to 31 *
        // 1 + 0 = 31.
        result = prime * result + ((getLife() == null) ? 0 : getLife().hashCode());
        return result;
    }


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CodestationBuildLifeResource)) {
            return false;
        }
        CodestationBuildLifeResource other = (CodestationBuildLifeResource) obj;
        // Two resources that both hold null are equal; otherwise equality is whatever the build
        // life's own equals says.
        if (getLife() == null) {
            if (other.getLife() != null) {
                return false;
            }
        }
        else if (!getLife().equals(other.getLife())) {
            return false;
        }
        return true;
    }
}
