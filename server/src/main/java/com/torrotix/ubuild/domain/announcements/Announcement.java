/*
 * Holds one announcement's message, priority and creation time as a persistent object. Each setter
 * calls setDirty before changing its field, which marks the object as needing to be written back.
 */
package com.torrotix.ubuild.domain.announcements;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;

import java.util.Date;

public class Announcement extends AbstractPersistent {

    private static final long serialVersionUID = 1305090808091402773L;
    
    /**
     * An announcement keeps NORMAL priority until setPriority is called.
     */
    private Priority priority = Priority.NORMAL;
    private String message;
    private Date createdTime;

    public Announcement() {
        super();
    }

    public Announcement(boolean isNew) {
        super(isNew);
    }
    
    public void setPriority(Priority priority) {
        setDirty();
        this.priority  = priority;
    }
    
    public Priority getPriority() {
        return priority;
    }

    public void setMessage(String message) {
        setDirty();
        this.message = message;
    }
    
    public String getMessage() {
        return message;
    }
    
    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        setDirty();
        // The incoming Date is cloned, so later changes to the caller's Date do not alter this
        // object. A null value is stored as null.
        this.createdTime = (createdTime == null) ? null : (Date) createdTime.clone();
    }
}
