package com.torrotix.persistence.hibernate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An enabled Hibernate filter: its name and the parameter values pushed onto it. Filters are
 * equal when their names are.
 */
public class HibernateFilter {

    private final String name;
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public HibernateFilter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void pushParameter(String parameterName, Object value) {
        parameters.put(parameterName, value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HibernateFilter && name.equals(((HibernateFilter) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
