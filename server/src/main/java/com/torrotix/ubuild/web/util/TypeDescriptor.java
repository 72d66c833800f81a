package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.domain.persistent.Named;

/**
 * Describes a kind of step the UI offers: its display name, its step configuration class (or the
 * interface its configurations share) and a description.
 */
public class TypeDescriptor implements Named {
    private String name;
    private final Class<?> type;
    private final String description;

    public TypeDescriptor(String name, Class<?> type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SuppressWarnings("rawtypes")
    public Class getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
