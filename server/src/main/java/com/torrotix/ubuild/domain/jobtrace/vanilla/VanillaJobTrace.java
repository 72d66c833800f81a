package com.torrotix.ubuild.domain.jobtrace.vanilla;

import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;

//======================================================================================================================
public class VanillaJobTrace extends JobTrace {
    //**************************************************************************************************************
    // CONSTANTS
    //**************************************************************************************************************
    private static final long serialVersionUID = -521665629925775737L;

    //**************************************************************************************************************
    // INSTANCE FIELDS
    //**************************************************************************************************************
    protected Handle projectHandle = null;
    protected Handle requesterHandle = null;
    /**
     * These are set only through the six-argument constructor, and this class has no setter for
     * them.
     */
    protected RequestSourceEnum requesterType = null;

    //**************************************************************************************************************
    // CONSTRUCTORS
    //**************************************************************************************************************

    /**
     * Creates empty job trace.  This constructor should only be used by factorys to rehydrate JobTraces from persistence.
     * @param isNew is it a new jobtrace - this will be false for jobtraces created from persistence
     */
    public VanillaJobTrace(boolean isNew) {
        // This leaves projectHandle, requesterHandle and requesterType null. getProject copes with
        // that, but getRequester does not.
        super(isNew);
    }

    /**
     * Creates a JobTrace proxy for a job.
     *
     * @param buildProfileHandle the BuildProfile for which this JobTrace is created
     * @param agentHandle the agent handle for which this JobTrace is created
     * @param requesterHandle the requester handle for which this JobTrace is created (cannot be null)
     * @param requesterType the requester type for which this JobTrace is created
     */
    public VanillaJobTrace(Handle buildProfileHandle,
                    Handle agentHandle,
                    Handle projectHandle,
                    Handle requesterHandle,
                    RequestSourceEnum requesterType,
                    String name)
    {
        // JobTrace keeps the build profile and agent handles, and only the project and requester
        // data live in this class.
        super(buildProfileHandle, agentHandle);
        this.projectHandle = projectHandle;
        this.requesterHandle = requesterHandle;
        this.requesterType = requesterType;
        setName(name);
    }

    @Override
    public Project getProject() {
        Project project = null;
        // An explicit project handle takes precedence. Otherwise the project comes from the build
        // profile, and with neither the result is null.
        if (projectHandle != null) {
            project = (Project) projectHandle.dereference();
        }
        else if (getBuildProfile() != null) {
            project = getBuildProfile().getProject();
        }
        return project;
    }

    /**
     * Gets the requester instance.
     * @return the requester
     */
    public Persistent getRequester() {
        // The one-argument constructor leaves requesterHandle null, and a null handle here throws
        // NullPointerException.
        return requesterHandle.dereference();
    }

    /**
     * Gets the requester handle.
     * @return the requesterHandle the requester handle
     */
    public Handle getRequesterHandle() {
        return requesterHandle;
    }

    /**
     * Gets the requester type.
     * @return the requesterType the requester type
     */
    public RequestSourceEnum getRequesterType() {
        return requesterType;
    }

    @Override
    public String toString() {
        // Only the class name and id are used, so printing a trace never dereferences a handle.
        return getClass().getName() + " [" + getId() + "]";
    }

    @Override
    protected JobTraceFactory getJobTraceFactory() {
        // This ties the type to VanillaJobTraceFactory rather than BuildLifeJobTraceFactory.
        return VanillaJobTraceFactory.getInstance();
    }
}
