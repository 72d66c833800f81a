package com.torrotix.persistence;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;

/**
 * Stores, changes and removes entities in the current persistence session.
 */
public interface PersistenceService extends Serializable {

    void delete(AbstractEntity<? extends Serializable> entity);

    void evict(AbstractEntity<? extends Serializable> entity);

    /**
     * @return the persistent instance holding the entity's state.
     */
    AbstractEntity<Serializable> merge(AbstractEntity<? extends Serializable> entity);

    /**
     * @return the identifier given to the entity.
     */
    Serializable save(AbstractEntity<? extends Serializable> entity);

    void saveOrUpdate(AbstractEntity<? extends Serializable> entity);

    void update(AbstractEntity<? extends Serializable> entity);

    void refresh(AbstractEntity<? extends Serializable> entity);

    /**
     * @return the entity read again by its class and id.
     */
    AbstractEntity<? extends Serializable> reload(AbstractEntity<? extends Serializable> entity);
}
