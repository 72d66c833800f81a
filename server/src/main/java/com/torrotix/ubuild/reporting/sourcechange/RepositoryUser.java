/*
 * Describes an SCM user for reporting by id and name, bound to the Repository they belong to; all
 * three are required non-null. Identity rests on the user id alone. getDbRepositoryUser loads the
 * persisted user through RepositoryUserFactory by parsing that id as a long.
 */
package com.torrotix.ubuild.reporting.sourcechange;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.repository.RepositoryUserFactory;

/**
 * A repository user.
 *
 */
public class RepositoryUser {
    private String repositoryUserId;
    private String repositoryUserName;
    private Repository repository;

    /**
     * Constructor.
     * 
     * @param userId
     * @param userName
     * @param repository
     */
    public RepositoryUser(String userId, String userName, Repository repository) {
        // Rejecting null here lets equals call getRepositoryUserId().equals without a guard.
        if (userId == null) {
            throw new NullPointerException("userId cannot be null");
        }
        if (userName == null) {
            throw new NullPointerException("userName cannot be null");
        }
        if (repository == null) {
            throw new NullPointerException("repository cannot be null");
        }
        
        this.repositoryUserId = userId;
        this.repositoryUserName = userName;
        this.repository = repository;
    }
    
    /**
     * 
     * @return the id of this repository user.
     */
    public String getRepositoryUserId() {
        return repositoryUserId;
    }
    
    /**
     * 
     * @return the name of this repository user.
     */
    public String getRepositoryUserName() {
        return repositoryUserName;
    }
    
    /**
     * 
     * @return The repository that this user belongs to.
     */
    public Repository getRepository() {
        return repository;
    }
    
    /**
     * 
     * @return a link to the DomainObjects
     */
    public com.torrotix.ubuild.domain.repository.RepositoryUser getDbRepositoryUser(){
        try {
            // No result is cached, so each call reaches the factory. A non-numeric id makes
            // Long.valueOf throw NumberFormatException, which passes through uncaught.
            return RepositoryUserFactory.getInstance().restore(Long.valueOf(repositoryUserId));
        }
        catch (PersistenceException e) {
            // Wraps the checked persistence failure in an unchecked one that carries the user id
            // and the original cause.
            throw new PersistenceRuntimeException("Unable to restore repository user with ID: " 
                + this.repositoryUserId, e);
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
        
        if (obj instanceof RepositoryUser) {
            RepositoryUser user = (RepositoryUser) obj;
            // The repository is not compared, so users with the same id count as equal even when
            // they hold different Repository objects. The name is ignored too.
            if (user.getRepositoryUserId().equals(this.getRepositoryUserId())) {
                result = true;
            }
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        // Only the user id is hashed, matching equals.
        return repositoryUserId == null ? 0 : repositoryUserId.hashCode();
    }
    
    @Override
    public String toString() {
        // Prints the id and name only; the repository is left out.
        return "RepositoryUser[" + repositoryUserId + ", " + repositoryUserName + "]";
    }
}
