/*
 * Holds one rule of a notification scheme: three recipient generators for to, cc and bcc, a case
 * selector for when the rule fires, and an ordered list of medium-template pairs. Each reference
 * is kept both as a cached object and as a Handle. The handle is the stored form, and the object
 * is filled lazily by dereferencing it on the first get. Setters mark the record dirty so the
 * change is saved, and each medium-template pair that is added gets this record as its owner.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;

public class NotificationSchemeWhoWhen extends AbstractPersistentDependent {

    /*
     * Persistent fields and related
     */
    private static final long serialVersionUID = -6262477115708003357L;

    // who
    private NotificationRecipientGenerator who = null;
    /**
     * Stored reference to the to-generator; a null handle means this rule has no to-generator.
     */
    Handle whoHandle = null;
    
    // who cc
    private NotificationRecipientGenerator whoCc = null;
    Handle whoCcHandle = null;
    
    // who bcc
    private NotificationRecipientGenerator whoBcc = null;
    Handle whoBccHandle = null;
    
    // when
    private WorkflowCaseSelector when = null;
    Handle whenHandle = null;
    
    // pairs
    PersistentList<NotificationSchemeWhoWhenMedium> mediumTemplateList =
        new PersistentArrayList<NotificationSchemeWhoWhenMedium>();

    
    /*
     * Methods
     */
    
    public NotificationRecipientGenerator getWhoGenerator() {
        // Dereferences at most once; later calls return the cached object until a Handle setter
        // clears it.
        if (who == null && whoHandle != null) {
            who = (NotificationRecipientGenerator) whoHandle.dereference();
        }
        return who;
    }
    public void setWhoGenerator(NotificationRecipientGenerator who) {
        setDirty();
        this.who = who;
        // Keeps the handle and the cache in step; passing null clears both.
        whoHandle = (who != null) ? Handle.valueOf(who) : null;
    }
    public void setWhoGenerator(Handle whoHandle) {
        // A null handle is allowed and clears the generator; a handle to any other type is
        // rejected before anything is changed.
        if ((whoHandle != null) && 
            (!NotificationRecipientGenerator.class.isAssignableFrom(whoHandle.getTargetClass()))) {
            throw new IllegalArgumentException("Handle was not assignable to NotificationRecipientGenerator!");
        }
        setDirty();
        // Clearing the cache forces the next get to dereference the new handle instead of
        // returning the old object.
        this.who = null;
        this.whoHandle = whoHandle;
    }
    

    public NotificationRecipientGenerator getWhoCcGenerator() {
        // Same lazy pattern as the to-generator, and the setters below mirror its two forms.
        if (whoCc == null && whoCcHandle != null) {
            whoCc = (NotificationRecipientGenerator) whoCcHandle.dereference();
        }
        return whoCc;
    }
    public void setWhoCcGenerator(NotificationRecipientGenerator whoCc) {
        setDirty();
        this.whoCc = whoCc;
        whoCcHandle = (whoCc != null) ? Handle.valueOf(whoCc) : null;
    }
    public void setWhoCcGenerator(Handle whoCcHandle) {
        if ((whoCcHandle != null) && 
            (!NotificationRecipientGenerator.class.isAssignableFrom(whoCcHandle.getTargetClass()))) {
            throw new IllegalArgumentException("Handle was not assignable to NotificationRecipientGenerator!");
        }
        setDirty();
        this.whoCc = null;
        this.whoCcHandle = whoCcHandle;
    }
    

    public NotificationRecipientGenerator getWhoBccGenerator() {
        if (whoBcc == null && whoBccHandle != null) {
            whoBcc = (NotificationRecipientGenerator) whoBccHandle.dereference();
        }
        return whoBcc;
    }
    public void setWhoBccGenerator(NotificationRecipientGenerator whoBcc) {
        setDirty();
        this.whoBcc = whoBcc;
        whoBccHandle = (whoBcc != null) ? Handle.valueOf(whoBcc) : null;
    }
    public void setWhoBccGenerator(Handle whoBccHandle) {
        if ((whoBccHandle != null) && 
            (!NotificationRecipientGenerator.class.isAssignableFrom(whoBccHandle.getTargetClass()))) {
            throw new IllegalArgumentException("Handle was not assignable to NotificationRecipientGenerator!");
        }
        setDirty();
        this.whoBcc = null;
        this.whoBccHandle = whoBccHandle;
    }
    

    public WorkflowCaseSelector getWhenSelector() {
        if (when == null && whenHandle != null) {
            when = (WorkflowCaseSelector) whenHandle.dereference();
        }
        return when;
    }
    public void setWhenSelector(WorkflowCaseSelector when) {
        setDirty();
        this.when = when;
        // Unlike the recipient setters, this has no null branch; the handle comes straight from
        // Handle.valueOf.
        whenHandle = Handle.valueOf(when);
    }
    public void setWhenSelector(Handle whenHandle) {
        // No null check comes first, so the handle argument must not be null.
        if (!WorkflowCaseSelector.class.isAssignableFrom(whenHandle.getTargetClass())) {
            throw new IllegalArgumentException("Handle was not to a WorkflowCaseSelector");
        }
        setDirty();
        this.when = null;
        this.whenHandle = whenHandle;
    }
    
    
    public NotificationSchemeWhoWhenMedium[] getMediumTemplateArray() {
        NotificationSchemeWhoWhenMedium[] result = null;
        // Builds a new array sized to the list, so callers may change it without affecting this
        // record; an empty list gives a zero-length array.
        result = new NotificationSchemeWhoWhenMedium[mediumTemplateList.size()];
        mediumTemplateList.toArray(result);
        return result;
    }
    
    public boolean containsMediumTemplate(NotificationSchemeWhoWhenMedium mediumTemplate) {
        return mediumTemplateList.contains(mediumTemplate);
    }
    
    public NotificationSchemeWhoWhenMedium getMediumTemplate(int seq) {
        NotificationSchemeWhoWhenMedium result = null;
        // An index outside 0 to size-1 returns null instead of throwing; with three pairs, seq 3
        // or -1 gives null.
        if (0 <= seq && seq < mediumTemplateList.size()) {
            result = mediumTemplateList.get(seq);
        }
        return result;
    }
    
    public void addMediumTemplate(NotificationSchemeWhoWhenMedium mediumTemplate) {
        // contains uses equals, so adding a pair that is already present does nothing and leaves
        // the record clean.
        if (!mediumTemplateList.contains(mediumTemplate)) {
            this.setDirty();
            mediumTemplateList.add(mediumTemplate);
            // The owner is set only when the pair is actually added.
            mediumTemplate.setOwner(this);
        }
    }
    
    public void removeMediumTemplate(NotificationSchemeWhoWhenMedium mediumTemplate) {
        // The record is marked dirty only when the pair was actually present.
        if (mediumTemplateList.remove(mediumTemplate)) {
            this.setDirty();
        }
    }
    
    public void removeMediumTemplate(int seq) {
        // Out-of-range indices are ignored instead of throwing.
        if (0 <= seq && seq < mediumTemplateList.size()) {
            if (mediumTemplateList.remove(seq) != null) {
                this.setDirty();
            }
        }        
    }
}
