/*
 * Represents a job trace for a workflow that runs against a build life. The project is reached
 * through the build profile, and the build life through the workflow case. Deleting the trace
 * first strips the build life of every status and stamp this trace produced, then hands over to
 * the inherited delete.
 */
package com.torrotix.ubuild.domain.jobtrace.buildlife;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStamp;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStampOriginJobTrace;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatus;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusOrigin;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusOriginJobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;

public class BuildLifeJobTrace extends WorkflowDefinitionJobTrace {

    private static final long serialVersionUID = -521665629925775737L;

    //*************************************************************************
    // Constructors
    //*************************************************************************

    public BuildLifeJobTrace(boolean isNew) {
        super(isNew);
    }

    public BuildLifeJobTrace(Handle jobConfigHandle, Handle workflowCaseHandle, 
            WorkflowPriorityEnum priority,
            Handle buildProfileHandle, Handle agentHandle, String name) {
        // The parent constructor takes the build profile handle first and the job config handle
        // second, the reverse of this constructor's own parameter order.
        super(buildProfileHandle, jobConfigHandle, agentHandle); 
        setWorkflowCaseHandle(workflowCaseHandle);
        setPriority(priority);
        setName(name);
    }

    //*************************************************************************
    // Methods
    //*************************************************************************

    /**
     * @see com.torrotix.ubuild.domain.jobtrace.JobTrace#getProject()
     */
    @Override
    public Project getProject() {
        return getBuildProfile().getProject();
    }

    public BuildLife getBuildLife() {
        // The build life is the one that owns this trace's workflow case, so the workflow case
        // must be resolvable before this or delete can work.
        return getWorkflowCase().getBuildLife();
    }

    /**
     * @see com.torrotix.ubuild.domain.jobtrace.JobTrace#getJobTraceFactory()
     */
    @Override
    protected JobTraceFactory getJobTraceFactory() {
        return BuildLifeJobTraceFactory.getInstance();
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() {
        // A status is removed only when its origin is a job-trace origin whose trace equals this
        // one; statuses from other origins or other traces stay. The loop walks the array fetched
        // once up front while removals go through the build life.
        BuildLifeStatus blstatus[] = getBuildLife().getStatusArray();
        for (int i = 0; i < blstatus.length; i++) {
            BuildLifeStatusOrigin origin = blstatus[i].getOrigin();
            if (origin instanceof BuildLifeStatusOriginJobTrace) {
                BuildLifeStatusOriginJobTrace originJt = (BuildLifeStatusOriginJobTrace) origin;
                if (this.equals(originJt.getJobTrace())) {
                    getBuildLife().removeStatus(blstatus[i]);
                }
            }
        }
        // Stamps use the same filter: only those whose job-trace origin equals this trace are
        // removed.
        BuildLifeStamp[] blstamp = getBuildLife().getStampArray();
        for (int i = 0; i < blstamp.length; i++) {
            if (blstamp[i].getOrigin() instanceof BuildLifeStampOriginJobTrace) {
                BuildLifeStampOriginJobTrace origin = (BuildLifeStampOriginJobTrace) blstamp[i].getOrigin();
                if (this.equals(origin.getJobTrace())) {
                    getBuildLife().removeStamp(blstamp[i]);
                }
            }
        }
        
        // The inherited delete runs last, after the build life no longer holds a status or stamp
        // linked to this trace.
        super.delete();
    }


}
