package com.torrotix.ubuild.domain.label;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;

/**
 * Domain object for a build label
 */
public class Label extends AbstractPersistent {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    String name;
    String description;

    /**
     * Constructs a new instance.
     */
    public Label(String name) {
        // Created as new, and the name goes through setName so the object is marked dirty.
        super(true);
        setName(name);
    }

    /**
     * Constructs a new instance.
     * @param isNew
     * True if the associated object is intended as a new object, whose
     * identifier is not known.
     * False if the associated object is not intended to be a new object,
     * whose identifier is known.
     */
    Label(boolean isNew) {
        super(isNew);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // Marks dirty only on a real change, so setting an equal name causes no update.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    @Override
    public String toString() {
        // Returns the name as is, which may be null.
        return getName();
    }
}
