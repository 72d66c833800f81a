/*
 * Represents one entry of a persistent dependency plan: a build life, an artifact set and a
 * directory, flagged as skip or transfer and as transitive or not. It stores handles for
 * persistence and transient object caches that getLife and getSet fill on first use.
 * PersistentDependencyPlan sets its owner and uses doSkip to choose the set that holds it.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;

public class PersistentDependencyPlanArtifactResolve extends AbstractPersistentDependent {

    private static final long serialVersionUID = 1L;
    
    
    // representations of what to resolve 
    protected transient CodestationCompatibleBuildLife life = null;
    /**
     * Stays null when the build life is not Persistent, and then getLife can return only the
     * cached object, which is null after deserialization.
     */
    protected Handle lifeHandle = null;
    protected transient ArtifactSet set = null;
    protected Handle setHandle = null;
    
    protected String directory = null;
    
    // whether this is a skip or transfer
    protected boolean doSkip = false;
    
    // whether this is a transferred transitive dependency
    protected boolean transitive = false;

    public PersistentDependencyPlanArtifactResolve(CodestationCompatibleBuildLife life, ArtifactSet set, String directory, boolean doSkip, boolean transitive) {
        // Only a Persistent build life is turned into a handle, and the artifact set is always
        // converted.
        this(life instanceof Persistent ? Handle.valueOf((Persistent) life) : null, Handle.valueOf(set), directory, doSkip, transitive);
        
        // Caches the live objects so getLife and getSet need no dereference for a freshly built
        // resolve.
        this.life = life;
        this.set = set;
        this.directory = directory;
        this.doSkip = doSkip;
        this.transitive = transitive;
    }

    /**
     * Handle-only constructor that leaves both caches empty until the first get call.
     */
    protected PersistentDependencyPlanArtifactResolve(Handle lifeHandle, Handle setHandle, String directory, boolean doSkip, boolean transitive) {
        this.lifeHandle = lifeHandle;
        this.setHandle = setHandle;
        this.directory = directory;
        this.doSkip = doSkip;
        this.transitive = transitive;
    }
    
    
    public CodestationCompatibleBuildLife getLife() {
        // Dereferences once, and later calls reuse the cached build life.
        if (life == null && lifeHandle != null) {
            life = (CodestationCompatibleBuildLife) lifeHandle.dereference();
        }
        return life;
    }

    public ArtifactSet getSet() {
        // Same lazy caching as getLife, applied to the artifact set.
        if (set == null && setHandle != null) {
            set = (ArtifactSet) setHandle.dereference();
        }
        return set;
    }

    public String getDirectory() {
        return directory;
    }

    public boolean isDoSkip() {
        return doSkip;
    }
    
    public boolean isTransitive() {
        return transitive;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // uses the handles directly rather than dereferencing them
        sb.append("build life: ");
        if (lifeHandle != null) {
            // Prints the runtime class name of the handle plus its id, so a handle class named
            // Handle with id 17 gives "Handle-17".
            sb.append(lifeHandle.getClass().getSimpleName()).append("-").append(lifeHandle.getId());
        }
        else {
            sb.append("<unknown>");
        }
            
        // The cast to Object lets the ternary mix the handle id with the "<unknown>" string.
        sb.append(", set: ").append(setHandle != null ? (Object) setHandle.getId() : "<unknown>");
        
        sb.append(", dir: ").append(directory);
        sb.append(", skip: ").append(doSkip);
        sb.append(", transitive: ").append(transitive);
        
        return sb.toString();
    }

}
