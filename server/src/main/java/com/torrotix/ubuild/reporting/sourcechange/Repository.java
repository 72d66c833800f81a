/*
 * Describes an SCM repository for reporting by id, name and type, all required non-null at
 * construction. Identity rests on the id alone. getDbRepository turns that string id into a number
 * and loads the persisted repository of the same simple name through RepositoryFactory.
 * SourceConfig and RepositoryUser each hold one of these.
 */
package com.torrotix.ubuild.reporting.sourcechange;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;

import org.apache.log4j.Logger;

/**
 * A SCM Repository.
 *
 */
public class Repository {
    private static final Logger log = Logger.getLogger(Repository.class);
    
    private String repositoryId;
    private String repositoryName;
    private String repositoryType;

    /**
     * Constructor.
     * 
     * @param id
     * @param name
     * @param type
     */
    public Repository(String id, String name, String type) {
        // These checks let equals call getRepositoryId().equals without a null guard.
        if (id == null) {
            throw new NullPointerException("Id cannot be null");
        }
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        
        this.repositoryId = id;
        this.repositoryName = name;
        this.repositoryType = type;
    }
    
    /**
     * 
     * @return The Id of the repository.
     */
    public String getRepositoryId() {
        return repositoryId;
    }
    
    /**
     * 
     * @return The name of the repository.
     */
    public String getRepositoryName() {
        return repositoryName;
    }
    
    /**
     * 
     * @return The type of the repository (CVS, SVN, etc).
     */
    public String getRepositoryType() {
        return repositoryType;
    }
    
    /**
     * 
     * @return a link to the DomainObjects
     */
    public com.torrotix.ubuild.domain.repository.Repository getDbRepository(){
        // Each call goes to the factory again, since nothing is cached here. Long.valueOf throws
        // NumberFormatException, which is not caught, when the id is not a decimal number: "42"
        // restores record 42, but "abc" fails before the factory is reached.
        try {
            log.debug("Getting Repository object from database with ID: " + this.repositoryId);
            return RepositoryFactory.getInstance().restore(Long.valueOf(repositoryId));
        }
        catch (PersistenceException e) {
            // The checked PersistenceException is rethrown unchecked, with the id in the message
            // and the original exception as the cause.
            throw new PersistenceRuntimeException("Unable to restore repository with ID: " 
                + this.repositoryId, e);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        
        if (obj instanceof Repository) {
            Repository rep = (Repository) obj;
            // Only ids are compared, so two repositories with the same id but different names or
            // types count as equal.
            if (rep.getRepositoryId().equals(this.getRepositoryId())) {
                result = true;
            }
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        // Only the id is used, matching equals. Name and type are ignored.
        return repositoryId == null ? 0 : 
               repositoryId.hashCode();
    }
    
    @Override
    public String toString() {
        return "Repository[" + repositoryId + ", " + repositoryName + "]";
    }
}
