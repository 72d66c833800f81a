/*
 * A status applied to a build life, with the origin that applied it and when, kept as a dependent
 * persistent object owned by that build life. The public constructors funnel into the handle-based
 * one: the two-argument form supplies the current time, and the three-argument form converts the
 * status to a handle and then caches the status object. Otherwise the status is resolved lazily
 * from the handle when the cache is empty.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.status.Status;

import java.util.Date;

import org.apache.commons.lang3.Validate;

public class BuildLifeStatus extends AbstractPersistentDependent {
    private static final long serialVersionUID = 4272406632845321197L;

    private transient Status status = null;
    protected Handle statusHandle = null;
    protected BuildLifeStatusOrigin origin = null;
    protected Date dateAssigned = null;
    
    /**
     * Constructor.
     * @param status Status to apply to this BuildLife,
     * @param origin originator of the status applied to the BuildLife.
     */
    public BuildLifeStatus(Status status, BuildLifeStatusOrigin origin) {
        this(status, origin, new Date());
    }
    
    /**
     * Constructor.
     * @param status Status to apply to this BuildLife,
     * @param origin originator of the status applied to the BuildLife,
     * @param dateAssigned Date of status assignment.
     */
    public BuildLifeStatus(Status status, BuildLifeStatusOrigin origin, Date dateAssigned) {
        this(Handle.valueOf(status), origin, dateAssigned);
        this.status = status;
    }
    
    protected BuildLifeStatus(Handle statusHandle, BuildLifeStatusOrigin origin, Date dateAssigned) {
        // Validate.notNull throws NullPointerException with the translated message, so a status
        // cannot be built without a status handle, origin or date.
        Validate.notNull(statusHandle, TranslateMessage.translate("StatusNullException"));
        Validate.notNull(origin, TranslateMessage.translate("StatusOriginNullException"));
        Validate.notNull(dateAssigned, TranslateMessage.translate("DateNullException"));
        
        this.statusHandle = statusHandle;
        this.origin = origin;
        // The given Date is stored without copying; only getDateAssigned hands out copies.
        this.dateAssigned = dateAssigned;
    }
    
    protected BuildLifeStatus() {
        super();
    }
    
    public Status getStatus() {
        if (status == null && statusHandle != null) {
            this.status = (Status) statusHandle.dereference();
        }
        return this.status;
    }
    
    public Date getDateAssigned() {
        return this.dateAssigned == null ? null : (Date) this.dateAssigned.clone();
    }
    
    public BuildLifeStatusOrigin getOrigin() {
        return origin;
    }
    
    @Override
    public BuildLife getOwner() {
        // The owner is cast to BuildLife, so it must be one for this and getBuildLife to work.
        return (BuildLife) super.getOwner();
    }
    
    public BuildLife getBuildLife() {
        return getOwner();
    }
}
