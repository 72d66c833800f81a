/*
 * Holds a process's two ids, name and description as final values set once in the constructor.
 * equals and hashCode compare them null-safely through Objects, so instances built from the same
 * data match in sets and maps.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model;

import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource.Searchable;

import java.util.Objects;

/**
 * A build process of one server project, as the project's process list gives it. Equal when all
 * fields are equal.
 */
public class Process implements Searchable {
    /**
     * Boxed, so ids may be null, and equals and hashCode treat two nulls as equal.
     */
    private final Long id;
    private final Long projectId;
    private final String name;
    private final String description;

    public Process(Long id, Long projectId, String name, String description) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof Process)) {
            return false;
        }
        Process other = (Process) obj;
        return Objects.equals(id, other.id) && Objects.equals(projectId, other.projectId)
            && Objects.equals(name, other.name) && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal processes get equal hash codes, as
        // hash-based collections require.
        return Objects.hash(id, projectId, name, description);
    }

    /**
     * The search dialog lists items by this text.
     */
    @Override
    public String toString() {
        // Returns null when the process has no name.
        return name;
    }
}
