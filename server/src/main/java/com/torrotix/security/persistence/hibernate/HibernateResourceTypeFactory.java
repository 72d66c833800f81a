/*
 * Reads resource types from the current Hibernate session: all of them, sorted in memory with
 * NamedComparator; one by id, with a null id refused; or one by name.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.NamedComparator;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.ResourceTypeFactory;

import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed store for resource types.
 */
public class HibernateResourceTypeFactory extends HibernateBaseFactory
        implements ResourceTypeFactory {

    @Override
    @SuppressWarnings("unchecked")
    public List<SecurityResourceType> getAllResourceTypes() {
        List<SecurityResourceType> result =
                getSession().createCriteria(SecurityResourceType.class).list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    @Override
    public SecurityResourceType getResourceTypeById(String id) {
        // A null id is rejected with a NullPointerException naming the parameter, before the
        // session is used.
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (SecurityResourceType) getSession().get(SecurityResourceType.class, id);
    }

    @Override
    public SecurityResourceType getResourceTypeByName(String name) {
        Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
        criteria.add(Restrictions.eq("name", name));
        // With at most one row fetched, uniqueResult does not throw when several types share a
        // name.
        criteria.setMaxResults(1);
        return (SecurityResourceType) criteria.uniqueResult();
    }
}
