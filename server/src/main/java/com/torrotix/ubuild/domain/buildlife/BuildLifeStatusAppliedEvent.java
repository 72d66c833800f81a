/*
 * Announces that a status was applied to a build life, with the status origin as event source and
 * handles to the status and build life plus the assignment date captured at construction.
 * Notification lookups go from the origin to a job trace, then to a build life job trace and its
 * workflow case, then to that workflow's notification scheme, and a break anywhere in that chain
 * yields null. The build profile is read from the dereferenced build life.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.notification.NotificationBuildProfileEvent;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.services.event.SerializableSourceEventObject;

import java.util.Date;

public class BuildLifeStatusAppliedEvent 
extends SerializableSourceEventObject 
implements NotificationBuildProfileEvent {
    private static final long serialVersionUID = 1L;
    
    
    private Handle status;
    private Handle buildLife;
    private Date date;
    
    
    public BuildLifeStatusAppliedEvent(BuildLifeStatus status) {
        super(status.getOrigin());
        
        this.status = Handle.valueOf(status.getStatus());
        // The build life is read from the status's owner at this point, so the event stays tied to
        // whatever owned the status at construction.
        this.buildLife = Handle.valueOf(status.getBuildLife());
        this.date = status.getDateAssigned();
    }
    
    
    @Override
    public BuildLifeStatusOrigin getSource() {
        return (BuildLifeStatusOrigin) super.getSource();
    }
    
    public BuildLifeJobTrace getBuildLifeJobTrace() {
        JobTrace jt = getJobTrace();
        return (jt instanceof BuildLifeJobTrace) ? (BuildLifeJobTrace) jt : null;
    }

    public JobTrace getJobTrace() {
        BuildLifeStatusOrigin origin = getSource();
        // Only a job trace origin carries a job trace; any other origin gives null.
        if (origin instanceof BuildLifeStatusOriginJobTrace) {
            return ((BuildLifeStatusOriginJobTrace) origin).getJobTrace();
        }
        return null;
    }
    
    public Status getStatus() {
        // Dereferences on each call; nothing is cached here.
        return (Status) status.dereference();
    }
    
    public WorkflowCase getWorkflowCase() {
        BuildLifeJobTrace bljt = getBuildLifeJobTrace();
        return bljt == null ? null : bljt.getWorkflowCase();
    }
    
    public BuildLife getBuildLife() {
        return (BuildLife) buildLife.dereference();
    }
    
    public Date getDate() {
        return date;
    }
    

    @Override
    public NotificationScheme getNotificationScheme() {
        WorkflowCase wcase = getWorkflowCase();
        if (wcase != null) {
            return wcase.getWorkflow().getNotificationScheme();
        }
        return null;
    }

    @Override
    public BuildProfile getBuildProfile() {
        return getBuildLife().getProfile();
    }
}
