package com.torrotix.ubuild.domain.persistent;

/**
 * Base unit of work that looks up DAOs for persistent objects.
 * 
 */
public abstract class AbstractUnitOfWork
implements PersistentRegistrar {

    /**
     * Obtain a DAO for the specific Persistent.
     * @param <T> the instance that represents the desired type of DAO
     * @param object the Persistent requiring a DAO.
     * @return the appropriate DAO.
     */
    protected <T extends Persistent> Dao<T> getDao(T object) {
        // DAO lookup is left to Dao.getDao; subclasses may override it to supply other DAOs.
        return Dao.getDao(object);
    }
    
    /**
     * Obtain a DAO for the specific class of object.
     * @param targetClass the class of the Persistent requiring a DAO.
     * @return the appropriate DAO.
     */
    protected <T extends Persistent> Dao<T> getDao(Class<T> targetClass) {
        return Dao.getDao(targetClass);
    }

}
