package com.torrotix.ubuild.domain.status;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.status.AssignStatusStep;

/**
 * A step config for the assign status step
 * 
 */
public class AssignStatusStepConfig extends StepConfig 
        implements WithStatus {
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * The handle is the stored reference. The transient status is only a cache, rebuilt from the
     * handle by getStatus after deserialization.
     */
    Handle statusHandle = null;
    private transient Status status = null;

    /**
     * constructor
     */
    public AssignStatusStepConfig() {
        // The cast picks the Handle constructor. A bare null would be ambiguous between the Status
        // and Handle overloads.
        this((Handle) null);
    }


/**
     * Constructor for new Persistent objects.
     *
     * @param isNew 
     * Boolean denoting whether or not this is a new Persistent.
     */
    protected AssignStatusStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Constructor.
     *
     * @param status 
     * Status to be assigned by this step configuration.
     */
    public AssignStatusStepConfig(Status status) {
        // Keeps the object as well as its handle. getStatus then needs no dereference, and the
        // status can be committed ahead of this config.
        this(Handle.valueOf(status));
        this.status = status;
    }

    /**
     * Constructor.
     *
     * @param status 
     * Handle of the status to be assigned by this step configuration.
     */
    public AssignStatusStepConfig(Handle status) {
        super(null);
        this.statusHandle = status;
    }

    /**
     * Return the Persistents that should be stored and marked as committed
     * before storing and marking this object.
     *
     * @return an array of Persistents.
     */
    public Persistent[] getPreCommitPersistentArray() {
        // Returns only a status already held in memory. A config loaded with just a handle has
        // nothing to commit first.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(status);

        return helper.getArray();
    }

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfig#buildStep()
     */
    public AssignStatusStep buildStep() {
        AssignStatusStep result = new AssignStatusStep(this);

        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @return handle of the status to be assigned
     */
    public Handle getStatusHandle() {
        return statusHandle;
    }

    /**
     * Sets the status to be assigned by this step configuration.
     *
     * @param status 
     * Status to be assigned by this step configuration.
     */
    public void setStatus(Status status) {
        Handle statusHandle = Handle.valueOf(status);

        // Compared by handle. Another instance with the same handle marks nothing dirty and leaves
        // the cached object unchanged.
        if (!ObjectUtil.isEqual(statusHandle, this.statusHandle)) {
            setDirty();
            this.statusHandle = statusHandle;
            this.status = status;
        }
    }
    
    /**
     * @return the status to be assigned, dereferenced from its handle if needed
     */
    public Status getStatus() {
        // Dereferenced once, then cached. A null handle gives null.
        if (status == null && statusHandle != null) {
            status = (Status) statusHandle.dereference();
        }
    
        return status;
    }
    
    /**
     * @see com.torrotix.ubuild.domain.step.StepConfig#getName()
     */
    public String getName() {
        // return super name if it is not null, else return 'Assign Status'
        return super.getName() != null ? super.getName() : "Assign Status";
    }
    
    /**
     * @return a copy of this object
     */
    public AssignStatusStepConfig duplicate() {
        AssignStatusStepConfig result = new AssignStatusStepConfig(getStatus());
        duplicateCommonAttributes(result);

        result.statusHandle = this.statusHandle;
        
        return result;
    }
    
    
}
