package com.torrotix.ubuild.domain.db;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;

import java.io.Serializable;
import java.util.Date;

/**
 * A POJO representing a database operation
 */
public class DatabaseHistory extends AbstractPersistent implements Serializable {
    
    private static final long serialVersionUID = 1L;

    
    // The description of the database operation
    private String description;

    // The username of the person who ran the database operation
    private String username;

    // The date the database operation was ran
    private Date date;

    
    /**
     * Used on restore. The DAO injects the fields directly so that restoring does not mark the
     * object dirty.
     */
    protected DatabaseHistory() {
    }
    

    /**
     * Creates a new DatabaseHistory object
     * 
     * @param isNew 'true' if this is a new DatabaseHistory, 'false' otherwise
     */
    public DatabaseHistory(boolean isNew) {
        super(isNew);
    }

    
    public String getDescription() {
        return description;
    }
    
    
    public void setDescription(String description) {
        // Every setter marks the object dirty, even when the value is unchanged.
        setDirty();
        this.description = description;
    }


    public String getUsername() {
        return username;
    }
    
    
    public void setUsername(String username) {
        setDirty();
        this.username = username;
    }

    
    public Date getDate() {
        // Date is mutable, so callers get a copy and cannot alter the stored value.
        return (date == null) ? null : (Date) date.clone();
    }
    
    
    public void setDate(Date date) {
        setDirty();
        // Stores a copy so later changes to the caller's Date do not reach this object.
        this.date = (date == null) ? null : (Date) date.clone();
    }
       
}
