package com.torrotix.air.property.persistence;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.vc.Handle;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Session;

/**
 * Base of the property store's factories: finds entities (which embed their
 * {@link PersistenceData} as "persistenceData") in the configured Hibernate session.
 * Deleted versioned entities are not found by id or path.
 */
public abstract class AbstractPropertyFactory<T extends AbstractEntity<UUID>> {

    /**
     * @return the session unversioned entities are stored in
     */
    protected Session getDBSession() {
        return PropertyConfiguration.getInstance().getSessionLookup().getSession();
    }

    /**
     * @return the session versioned entities are stored in; they live in the same database,
     *         marked by the path of their persistence data
     */
    protected Session getVCSession() {
        return getDBSession();
    }

    /**
     * @throws IllegalArgumentException if the id is null
     */
    protected T getEntityForId(Class<T> entityClass, UUID id, String entityName) {
        if (id == null) {
            throw new IllegalArgumentException("No " + entityName + " id given");
        }
        Object result = getDBSession()
            .createQuery("from " + entityName + " e where e.id = :id and e.persistenceData.deleted = :deleted")
            .setParameter("id", id)
            .setParameter("deleted", Boolean.FALSE)
            .uniqueResult();
        return entityClass.cast(result);
    }

    protected Map<UUID, T> getEntitiesForIds(Class<T> entityClass, List<UUID> ids, String entityName) {
        Map<UUID, T> result = new LinkedHashMap<UUID, T>();
        if (ids != null && !ids.isEmpty()) {
            List<?> found = getDBSession()
                .createQuery("from " + entityName + " e where e.id in (:ids) and e.persistenceData.deleted = :deleted")
                .setParameterList("ids", ids)
                .setParameter("deleted", Boolean.FALSE)
                .list();
            for (Object entity : found) {
                T typed = entityClass.cast(entity);
                result.put(typed.getId(), typed);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected T restore(Handle handle) {
        return (T) getDBSession().get(handle.getTargetClass(), handle.getId());
    }

    /**
     * @param ignoreMissing leave out handles whose entity does not exist, instead of failing
     * @throws IllegalStateException if an entity is missing and ignoreMissing is false
     */
    protected Map<Handle, T> restoreWithHandlesIntoMap(Collection<Handle> handles, boolean ignoreMissing) {
        Map<Handle, T> result = new HashMap<Handle, T>();
        for (Handle handle : handles) {
            T entity = restore(handle);
            if (entity != null) {
                result.put(handle, entity);
            }
            else if (!ignoreMissing) {
                throw new IllegalStateException("Nothing found for " + handle);
            }
        }
        return result;
    }

    /**
     * @param skipVersionCount whether counting the versions can be skipped; only the latest
     *        version is stored, so there are none to count
     * @return the entities not deleted at the given paths
     */
    @SuppressWarnings("unchecked")
    protected List<T> restoreLatestWithPaths(List<String> paths, boolean skipVersionCount) {
        if (paths == null || paths.isEmpty()) {
            return new ArrayList<T>();
        }
        Class<?> entityClass = getEntityClass();
        return getVCSession()
            .createQuery("from " + entityClass.getName()
                    + " e where e.persistenceData.path in (:paths) and e.persistenceData.deleted = :deleted")
            .setParameterList("paths", paths)
            .setParameter("deleted", Boolean.FALSE)
            .list();
    }

    /**
     * @return the class of the entities this factory makes, from its type argument
     */
    private Class<?> getEntityClass() {
        Type type = getClass().getGenericSuperclass();
        while (!(type instanceof ParameterizedType)) {
            type = ((Class<?>) type).getGenericSuperclass();
        }
        return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
    }
}
