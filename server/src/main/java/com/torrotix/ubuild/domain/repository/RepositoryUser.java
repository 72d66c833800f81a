/*
 * Persists a named user tied to one repository, holding that repository both as a loaded object
 * and as a handle. The setter fills both and marks the user dirty. Restoring from the database
 * fills only the handle, so the getter dereferences it on first call and caches the result. The
 * pre-commit array adds the loaded repository, when one is held, to whatever the parent returns.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;

/**
 * This is a concrete base class that is used to represent
 * a repository user.
 */
public class RepositoryUser
extends AbstractPersistent {
    private static final long serialVersionUID = 1L;
    private String name;
    private Handle repositoryHandle;
    private Repository repository;

    public RepositoryUser() {
        super();
    }

    public RepositoryUser(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    public Repository getRepository() {
        if (repository == null) {
            repository = (Repository) repositoryHandle.dereference();
        }
        return repository;
    }

    public void setRepository(Repository repository) {
        setDirty();
        this.repository = repository;
        // The handle is kept in step with the object so that a later restore, which reads only the
        // repository id column, yields the same repository.
        this.repositoryHandle = Handle.valueOf(repository);
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractPersistent#
     * getPreCommitPersistentArray()
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        helper.addIfNotNull(repository);
        return helper.getArray();
    }
}
