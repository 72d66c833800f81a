package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model;

import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource.Searchable;

import java.util.Objects;

/**
 * A server project as the project list gives it. Equal when all fields are equal, so a
 * configuration loaded again with the same project fires no change.
 */
public class Project implements Searchable {
    private final Long id;
    private final String name;
    private final String description;

    public Project(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Project)) {
            return false;
        }
        Project other = (Project) obj;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
            && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description);
    }

    /**
     * The search dialog lists items by this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
