/*
 * Records one status that a user assigned to a build life, together with when it was assigned. The
 * status and the user are persisted as handles, while the objects themselves sit in transient
 * fields that the getters fill on first use by dereferencing those handles. The public
 * constructors set both the object and its handle, and the protected restore constructor sets only
 * the handles.
 */
package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.status.Status;

import java.util.Date;

public class CodestationBuildLifeStatus extends AbstractPersistentDependent {
    private static final long serialVersionUID = 4272406632845321197L;


    /**
     * Transient, so it is null after deserialization or a restore, and getStatus reloads it from
     * statusHandle.
     */
    private transient Status status = null;

    protected Handle statusHandle = null;


    private transient UBuildUser user = null;

    protected Handle userHandle = null;


    /**
     * Defaults to the moment this object is created, so the two-argument constructor records the
     * current time.
     */
    protected Date dateAssigned = new Date();


    /**
     * A status assigned by a user for a CodestationBuildLife.
     *
     * @param status
     * @param user
     */
    public CodestationBuildLifeStatus(Status status, UBuildUser user) {
        super();
        this.statusHandle = new Handle(status);
        this.status = status;
        this.userHandle = new Handle(user);
        this.user = user;
    }


    /**
     * A status assigned by a user for a CodestationBuildLife.
     *
     * @param status
     * @param user
     */
    public CodestationBuildLifeStatus(Status status, UBuildUser user, Date dateAssigned) {
        super();
        this.statusHandle = new Handle(status);
        this.status = status;
        this.userHandle = new Handle(user);
        this.user = user;
        this.dateAssigned = dateAssigned;
    }


    /**
     * Restore a CodestationBuildLifeStatus.
     *
     * @param statusHandle
     * @param userHandle
     */
    protected CodestationBuildLifeStatus(Handle statusHandle, Handle userHandle) {
        super();
        this.statusHandle = statusHandle;
        this.userHandle = userHandle;
    }


    public Status getStatus() {
        if ((status == null) && (statusHandle != null)) {
            status = (Status) statusHandle.dereference();
        }

        return status;
    }


    public Date getDateAssigned() {
        // Returns a copy so callers cannot change the stored date; a null passed to the
        // three-argument constructor comes back as null.
        return (dateAssigned == null) ? null : (Date) dateAssigned.clone();
    }


    public UBuildUser getUser() {
        if ((user == null) && (userHandle != null)) {
            user = (UBuildUser) userHandle.dereference();
        }

        return user;
    }

}
