package com.torrotix.ubuild.domain.status;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;

/**
 * A Status represents a named status.
 */
public class Status extends AbstractPersistent {   
    private static final long serialVersionUID = 1448342022664013349L;
    
    /**
     * isSuccess, isFailure, isArchived and the factory's restore methods match these exact,
     * case-sensitive names. A status renamed away from one no longer matches.
     */
    public static final String STATUS_SUCCESS = "Success";
    public static final String STATUS_FAILURE = "Failure";
    public static final String STATUS_ARCHIVED = "Archived";

    // must be unique
    protected String name = null;

    // optional 
    protected String color = null;
    
    // optional
    protected String description = null;
    
    /**
     * lock() sets this flag without calling setDirty, so the flag is saved only if something else
     * marks the status dirty.
     */
    protected boolean locked = false;
    
    // ordering position among statuses
    protected int seq = -1;


    /**
     * Constructor when creating this object with an in-memory state. 
     * The sequence is set to follow the last existing status.
     */
    public Status(String name) {
        // Takes the sequence after the last status restoreAll returns, e.g. last seq 4 gives 5.
        // This reads the store, so a current UnitOfWork is needed.
        setName(name);
        try {
            Status[] statuses = StatusFactory.getInstance().restoreAll();
            if (statuses.length > 0) {
                setSeq(statuses[statuses.length - 1].getSeq() + 1);
            }
            else {
                setSeq(0);
            }
        }
        catch (PersistenceException ex) {
            // Wrapped unchecked because this constructor declares no checked exceptions.
            throw new PersistenceRuntimeException(ex);
        }
    }

    /**
     * Constructor 
     * 
     * @param isNew <code>true</code> if a new object
     */
    Status(boolean isNew) {
        // Sets no name or seq. seq stays -1 until it is restored or assigned.
        super(isNew);
    }

    
    /**
     * @return the value of name
     */
    public String getName() {
        return name;
    }

    
    /**
     * Sets the value of name
     * 
     * @param name New value of property name.
     */
    public void setName(String name) {
        // Like the other setters, this marks the status dirty only on a real change.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }


    /**
     * @return the value of color
     */
    public String getColor() {
        return color;
    }


    /**
     * Sets the value of color
     * 
     * @param color New value of property color.
     */
    public void setColor(String color) {
        if (!ObjectUtil.isEqual(this.color, color)) {
            setDirty();
            this.color = color;
        }
    }


    /**
     * @return the value of description
     */
    public String getDescription() {
        return description;
    }

    
    /**
     * Sets the value of description
     * 
     * @param description New value of property description.
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    
    /**
     * Sets the value of seq
     * 
     * @param seq New value of property seq.
     */
    public void setSeq(int seq) {
        if (this.seq != seq) {
            setDirty();
            this.seq = seq;
        }
    }


    /**
     * @return the value of seq
     */
    public int getSeq() {
        return seq;
    }


    /**
     * @return the value of locked
     */
    public boolean isLocked() {
        return locked;
    }


    /**
     * locks the status
     */
    public void lock() {
        locked = true;
    }


    public boolean isSuccess() {
        return STATUS_SUCCESS.equals(getName());
    }


    public boolean isFailure() {
        return STATUS_FAILURE.equals(getName());
    }


    public boolean isArchived() {
        return STATUS_ARCHIVED.equals(getName());
    }

    
    public String toString() {
        return getName();
    }
}
