package com.torrotix.air.property.persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Storage state shared by the property entities. An entity with a path is versioned: it is
 * found by its path, and deleting it only marks it deleted. The dirty flag records unsaved
 * changes of the entity's values in this session.
 */
@Embeddable
public class PersistenceData implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "path")
    private String path;

    @Column(name = "deleted")
    @Type(type = "yes_no")
    private Boolean deleted = false;

    @Transient
    private boolean dirty;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDeleted() {
        return Boolean.TRUE.equals(deleted);
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
