package com.torrotix.persistence.hibernate;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Base of the Hibernate entities, identified by an id of type T.
 */
@MappedSuperclass
public abstract class AbstractEntity<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Reads an entity by class and id in the current session.
     *
     * @return the entity, or null when there is none with that id.
     */
    @SuppressWarnings("unchecked")
    public static AbstractEntity<? extends Serializable> getById(Class<?> entityClass, Serializable id) {
        return (AbstractEntity<? extends Serializable>) HibernateUtil.getCurrentSession().get(entityClass, id);
    }

    public abstract T getId();
}
