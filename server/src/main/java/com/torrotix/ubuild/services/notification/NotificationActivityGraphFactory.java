/*
 * Builds a one-job workflow graph that carries out a notification: a job trace whose only child is
 * a step running the accepting who/when entries against the event. The event's concrete type
 * decides which project the job is attached to and how its display name is formed. The same name
 * is given to both the job trace and its step. The caller receives the graph and is the one that
 * creates and starts it.
 */
package com.torrotix.ubuild.services.notification;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.notification.NotificationBuildProfileEvent;
import com.torrotix.ubuild.domain.notification.NotificationEvent;
import com.torrotix.ubuild.domain.notification.NotificationProjectEvent;
import com.torrotix.ubuild.domain.notification.NotificationSchemeWhoWhen;
import com.torrotix.ubuild.domain.notification.NotificationSchemeWhoWhenStep;
import com.torrotix.ubuild.domain.notification.NotificationWorkflowEvent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.workflow.AgentlessJobTraceActivity;
import com.torrotix.ubuild.workflow.DefaultUBuildWorkflowExecutionContextFactory;
import com.torrotix.ubuild.workflow.JobTraceActivity;
import com.torrotix.ubuild.workflow.StepActivity;
import com.torrotix.ubuild.workflow.UBuildWorkflowExecutionContextFactory;

import java.util.List;

/**
 *
 * A simple notification (JobTraceActivity w/StepActivity) activity
 *   it creates a JobTrace for notification events:
 * JobTrace
 *  |-StepActivity
 *      |-NotificationSchemeWhoWhenStep
 *
 */
public class NotificationActivityGraphFactory {

    /**
     * One execution-context factory is shared by every job trace and step this instance builds.
     */
    private final UBuildWorkflowExecutionContextFactory contextFactory =
                        new DefaultUBuildWorkflowExecutionContextFactory();

    public NotificationActivityGraphFactory() {
    }

    /**
     * The who/when list is handed unchanged to the step, so the caller decides which entries are
     * included. For a workflow event with project "Core" and workflow "Nightly", the job name
     * becomes "Notification for Core - Nightly".
     */
    public ActivityGraph createActivityGraphForNotificationEvent(Persistent requester,
            List<NotificationSchemeWhoWhen> whoWhenList, NotificationEvent event) {
        Object eventSource = event.getSource();
        // This stays null unless the event is a workflow, build-profile or project event, so other
        // events produce a job tied to no project.
        Handle projectHandle = null;
        String jobName = "Notification for ";
        if (event instanceof NotificationWorkflowEvent) {
            Workflow workflow = ((NotificationWorkflowEvent) event).getWorkflow();
            Project project = workflow.getProject();
            projectHandle = Handle.valueOf(project);
            jobName += String.format("%s - %s", project.getName(), workflow.getName());
        }
        else if (event instanceof NotificationBuildProfileEvent) {
            // A build-profile event takes its project handle from the profile's project, but its
            // name from the profile alone.
            BuildProfile buildProfile = ((NotificationBuildProfileEvent) event).getBuildProfile();
            projectHandle = Handle.valueOf(buildProfile.getProject());
            jobName += buildProfile.getName();
        }
        else if (event instanceof NotificationProjectEvent) {
            Project project = ((NotificationProjectEvent) event).getProject();
            projectHandle = Handle.valueOf(project);
            jobName += project.getName();
        }
        else {
            // Any other event is named from its source: a Named source gives its name, anything
            // else its string form, which is "null" for a null source.
            Object source = event.getSource();
            String name;
            if (eventSource instanceof Named) {
                name = ((Named) eventSource).getName();
            }
            else {
                name = String.valueOf(source);
            }
            jobName += name;
        }

        // A job that needs no agent is built, with the event as its request source and the
        // requester converted to a handle.
        JobTraceActivity jobTraceActivity = new AgentlessJobTraceActivity(
                jobName, contextFactory, null, projectHandle, Handle.valueOf(requester), RequestSourceEnum.Event);

        // The step receives both the accepting entries and the event, so at run time it works on
        // exactly what was matched here.
        NotificationSchemeWhoWhenStep step = new NotificationSchemeWhoWhenStep(whoWhenList, event);
        StepActivity stepActivity = new StepActivity(jobName, contextFactory, step);
        jobTraceActivity.addChild(stepActivity);
        return new ActivityGraph(jobTraceActivity);
    }
}
