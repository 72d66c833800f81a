/*
 * Stores one subscription record, which ties one user to one subscribed object together with the
 * event kind chosen for notifications. The user and the subscribed object are each kept as a
 * handle, which is what gets persisted, plus an object that is resolved from the handle on first
 * use. New subscriptions come from the public constructors. Restored ones come from the protected
 * constructor, after which the DAO in this package assigns the fields directly. Changing the event
 * through setEvent marks the record dirty only when the value really changes.
 */
package com.torrotix.ubuild.domain.subscription;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.security.UBuildUser;

/**
 * A subscription defines the criteria for when a notification message should
 * be sent to a user. 
 * The NotificationSubscription has handles to a UBuildUser and to a Project or
 * Process to which the user is subscribed.
 */
public class NotificationSubscription 
    extends AbstractPersistent {

    /**
     * The handle is the persisted reference, and user is a cache that getUser fills from it on
     * demand.
     */
    Handle userHandle = null;
    UBuildUser user = null;
    
    SubscriptionEventEnum event = null;
    
    Handle subscribedObjectHandle = null;
    Persistent subscribedObject = null;

    /**
     * Used by NotificationSubscriptionDaoSql.restore, which then sets id, version, event and both
     * handles directly; passes false to the superclass, unlike the public constructors.
     */
    protected NotificationSubscription() {
        super(false);
    }
    public NotificationSubscription(Handle subscribedObjectHandle, UBuildUser user,
            SubscriptionEventEnum event) {
        super(true);
        this.subscribedObjectHandle = subscribedObjectHandle;
        
        this.userHandle = Handle.valueOf(user);
        this.user = user;
        
        // Goes through setEvent because the field starts null, so any non-null event marks the new
        // record dirty.
        setEvent(event);
    }
    
    public NotificationSubscription(Persistent subscribedObject, UBuildUser user,
            SubscriptionEventEnum event) {
        // Delegates to the handle constructor and then caches the object, so getSubscribedObject
        // returns it without dereferencing.
        this(Handle.valueOf(subscribedObject), user, event);
        this.subscribedObject = subscribedObject;
    }
    
    public Handle getSubscribedObjectHandle() {
        return subscribedObjectHandle;
    }
    
    public Persistent getSubscribedObject() {
        // Resolved once and cached; a null handle leaves the result null.
        if (subscribedObject == null && subscribedObjectHandle != null) {
            subscribedObject = subscribedObjectHandle.dereference();
        }
        
        return subscribedObject;
    }

    
    public UBuildUser getUser() {
        if (user == null && userHandle != null) {
            // The cast relies on the handle pointing at a user; DAO restore builds it with the
            // UBuildUser class name.
            user = (UBuildUser) userHandle.dereference();
        }
        
        return user;
    }
    
    
    public void setEvent(SubscriptionEventEnum event) {
        // Identity comparison is enough for enum constants; setting the same event again leaves
        // the dirty flag alone.
        if (this.event != event) {
            this.event = event;
            setDirty();
        }
    }
    
    public SubscriptionEventEnum getEvent() {
        return event;
    }
}
