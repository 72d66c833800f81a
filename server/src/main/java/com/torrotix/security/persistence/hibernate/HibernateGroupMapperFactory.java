/*
 * Reads group mappers from the current Hibernate session: either all of them, ordered by name in
 * the query, or one by id, with a null id refused by a NullPointerException before any lookup.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.GroupMapper;
import com.torrotix.security.persistence.GroupMapperFactory;

import java.util.List;

import org.hibernate.criterion.Order;

/**
 * Hibernate-backed store for group mappers.
 */
public class HibernateGroupMapperFactory extends HibernateBaseFactory
        implements GroupMapperFactory {

    @Override
    @SuppressWarnings("unchecked")
    public List<GroupMapper> getAllGroupMappers() {
        return getSession().createCriteria(GroupMapper.class).addOrder(Order.asc("name")).list();
    }

    @Override
    public GroupMapper getGroupMapperById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (GroupMapper) getSession().get(GroupMapper.class, id);
    }
}
