/*
 * Stores a user's name for one repository as a dependent persistent value, holding the repository
 * through a Handle and resolving it lazily. The setters mark the object dirty before they change
 * any field. Equality and hashing use the name and the handle together.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.repository.Repository;

public class UserRepoName 
    extends AbstractPersistentDependent {
    
    /**
     * Load-time constructor.
     */
    protected UserRepoName() {}
    
    /**
     * This cache is transient, so it is not serialized. It is rebuilt from repoHandle the first
     * time getRepository is called.
     */
    private transient Repository repository = null;
    protected Handle repoHandle = null;
    protected String name = null;
    
    /**
     * Non-persistent value-object-style constructor. 
     */
    public UserRepoName(Handle repoHandle, String name) {
        this.repoHandle = repoHandle;
        this.name = name;
    }
    
    public void setName(String name) {
        setDirty();
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public Repository getRepository() {
        // The handle is dereferenced at most once while the cache is set. With no handle, the
        // method returns null.
        if ((repository == null) && (repoHandle != null)) {
            repository = (Repository) repoHandle.dereference();
        }
        return repository;
    }

    public void setRepository(Repository repository) {
        if (repository == null) {
            // A null repository is rejected, so the handle and the cached object are always set
            // together and stay in agreement.
            throw new NullPointerException("Repository parameter is null");
        }
        setDirty();
        this.repoHandle = new Handle(repository);
        this.repository = repository;
    }

    public Persistent[] getMaterializedReferenceArray() {
        // No references are added to the helper before its array is returned.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        return helper.getArray();
    }
    
    private static final long serialVersionUID = -6262477115708003357L;
    
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        
        if (o instanceof UserRepoName) {
            UserRepoName urn = (UserRepoName) o;
            
            // Two instances are equal when both the name and the repository handle match, whatever
            // their persistent identity.
            if (!ObjectUtil.isEqual(this.name, urn.name)) {
                return false;
            }
            
            if (!ObjectUtil.isEqual(this.repoHandle, urn.repoHandle)) {
                return false;
            }
            
            return true;
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        // For example, with name n and handle h the hash is the class hash + n.hashCode() + 7 *
        // h.hashCode(). A null field adds nothing.
        int result = UserRepoName.class.hashCode();
        
        if (name != null) {
            result += name.hashCode();
        }
        
        if (repoHandle != null) {
            result += 7 * repoHandle.hashCode();
        }

        // When both fields are null, the hash is taken from the superclass instead.
        if (name == null && repoHandle == null) {
            result = super.hashCode();
        }
        
        return result;
    }
}
