package com.torrotix.ubuild.web.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One implementation of a domain type as configured in DomainUtil-conf.xml: its name,
 * description, implementation class, optional Tasks class and named properties (such as the
 * pages that view, create or save it). Ordered by name.
 */
public class DomainImpl implements Comparable<DomainImpl> {
    private String name;
    private String description;
    private Class<?> implClass;
    private Class<?> taskClass;
    private final Map<String, String> properties = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Class<?> getImplClass() {
        return implClass;
    }

    public void setImplClass(Class<?> implClass) {
        this.implClass = implClass;
    }

    public Class<?> getTaskClass() {
        return taskClass;
    }

    public void setTaskClass(Class<?> taskClass) {
        this.taskClass = taskClass;
    }

    public String getProperty(String propName) {
        return properties.get(propName);
    }

    public void setProperty(String propName, String value) {
        properties.put(propName, value);
    }

    /** The properties by name, for pages. */
    public Map<String, String> getProperties() {
        return properties;
    }

    public int compareTo(DomainImpl other) {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
