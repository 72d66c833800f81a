/*
 * Names a committer as seen in one repository. It keeps the repository's Handle for serialization
 * and resolves the Repository object lazily.
 */
package com.torrotix.ubuild.domain.repositoryusers;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.repository.Repository;

import java.io.Serializable;

public class RepositoryCommitterAlias implements Serializable {
    
    private static final long serialVersionUID = 1L;

    protected String name;
    /**
     * Transient, so it is null after deserialization until getRepository dereferences repoHandle
     * and caches the result.
     */
    protected transient Repository repo;
    protected Handle repoHandle;

    public RepositoryCommitterAlias(String name, Repository repo) {
        this.name = name;
        this.repo = repo;
        this.repoHandle = new Handle(repo);
    }
    
    RepositoryCommitterAlias(String name, Handle repoHandle) {
        this.name = name;
        this.repoHandle = repoHandle;
    }

    public String getName() {
        return name;
    }

    public Repository getRepository() {
        if (repo == null && repoHandle != null) {
            repo = (Repository) repoHandle.dereference();
        }
        return repo;
    }
    
    public Long getRepositoryId() {
        // Reads the id from the handle, so it works without loading the repository.
        return repoHandle.getId();
    }
}
