/*
 * Maps each entity operation onto the same call on the Hibernate session that HibernateUtil
 * returns for the current context. Every method catches any Exception, including Hibernate's own
 * and any raised by HibernateUtil, and rethrows it wrapped in PersistenceException, so callers
 * deal with one exception type. Delete alone runs a lifecycle hook first, and reload alone goes
 * through AbstractEntity.getById instead of a direct session call.
 */
package com.torrotix.persistence.hibernate;

import com.torrotix.persistence.PersistenceException;
import com.torrotix.persistence.PersistenceLifecycleHooks;
import com.torrotix.persistence.PersistenceService;

import java.io.Serializable;

import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * A {@link PersistenceService} implementation which delegates to Hibernate.
 */
public class HibernatePersistenceService implements PersistenceService {

    private static final long serialVersionUID = -2224692028138909067L;

    @Override
    public void delete(AbstractEntity<? extends Serializable> entity) {
        try {
            // The onDelete hook runs before the session delete, so an exception from the hook
            // stops the delete and reaches the caller wrapped in PersistenceException.
            if ((entity != null) && (entity instanceof PersistenceLifecycleHooks)) {
                ((PersistenceLifecycleHooks) entity).onDelete();
            }
            Session session = HibernateUtil.getCurrentSession();
            session.delete(entity);
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
	public void evict(AbstractEntity<? extends Serializable> entity) {
    	try {
        Session session = HibernateUtil.getCurrentSession();
        session.evict(entity);
    	}
    	 catch (Exception e) {
     		throw new PersistenceException(e);
     	}
	}

    @Override
	public AbstractEntity<Serializable> merge(AbstractEntity<? extends Serializable> entity) {
        try {
            Session session = HibernateUtil.getCurrentSession();
            // Session.merge copies the argument's state onto the instance the session manages and
            // returns that instance, which can be a different object from the argument; callers
            // should keep using the returned value.
            @SuppressWarnings("unchecked")
            AbstractEntity<Serializable> result = (AbstractEntity<Serializable>) session.merge(entity);
            return result;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
	}

    @Override
    public Serializable save(AbstractEntity<? extends Serializable> entity) {
        Serializable result;

        try {
            Session session = HibernateUtil.getCurrentSession();
            // Session.save returns the identifier assigned to the entity; it is handed back only
            // when save completes, otherwise the catch below throws.
            result = session.save(entity);
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }

        return result;
    }

    @Override
    public void saveOrUpdate(AbstractEntity<? extends Serializable> entity) {
        try {
            Session session = HibernateUtil.getCurrentSession();
            session.saveOrUpdate(entity);
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void update(AbstractEntity<? extends Serializable> entity) {
        try {
            Session session = HibernateUtil.getCurrentSession();
            session.update(entity);
        }
        catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    public void lock(AbstractEntity<? extends Serializable> entity, LockMode lockMode) {
        try {
            Session session = HibernateUtil.getCurrentSession();
            session.lock(entity, lockMode);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void refresh(AbstractEntity<? extends Serializable> entity) {
        try {
            Session session = HibernateUtil.getCurrentSession();
            session.refresh(entity);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    public void refresh(AbstractEntity<? extends Serializable> entity, LockMode lockMode) {
        try {
            Session session = HibernateUtil.getCurrentSession();
            session.refresh(entity, lockMode);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public AbstractEntity<? extends Serializable> reload(AbstractEntity<? extends Serializable> entity) {
        try {
            // Reload looks the row up again by the entity's runtime class and id instead of
            // refreshing the given instance; a null entity fails on getClass and comes out as
            // PersistenceException.
            return AbstractEntity.getById(entity.getClass(), entity.getId());
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
}
