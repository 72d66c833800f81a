/*
 * Turns a server event into the variables a notification script sees, and fills the thread's
 * current LookupContext with the same domain objects. buildContext always binds properties,
 * recipients, reports and the default scripting bindings. It then takes the first matching event
 * type in its if-else chain and adds wrappers for that event's agent, build life, request, project
 * or workflow case. It also stores the event's build request, or null, in a thread-local that
 * getBuildRequest reads, so that value only reflects an event after buildContext has run on the
 * same thread.
 */
package com.torrotix.ubuild.scripting.notifications;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeDeletedEvent;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusAppliedEvent;
import com.torrotix.ubuild.domain.buildlife.DeletedBuildLifeInfo;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestEvent;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.scripting.ScriptPropertyAccess;
import com.torrotix.ubuild.scripting.Scripting;
import com.torrotix.ubuild.scripting.notifications.recipients.NotificationRecipientCreator;
import com.torrotix.ubuild.scripting.reporting.ScriptReportAccess;
import com.torrotix.ubuild.scripting.wrappers.AgentWrapper;
import com.torrotix.ubuild.scripting.wrappers.BuildLifeWrapper;
import com.torrotix.ubuild.scripting.wrappers.BuildRequestWrapper;
import com.torrotix.ubuild.scripting.wrappers.JobTraceWrapper;
import com.torrotix.ubuild.scripting.wrappers.ProcessWrapper;
import com.torrotix.ubuild.scripting.wrappers.ProjectWrapper;
import com.torrotix.ubuild.scripting.wrappers.StatusWrapper;
import com.torrotix.ubuild.scripting.wrappers.UserWrapper;
import com.torrotix.ubuild.scripting.wrappers.WorkflowCaseWrapper;
import com.torrotix.ubuild.services.agent.events.AgentStatusChangeEvent;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class NotificationEventContextBuilder {

    /**
     * Request bound by the latest buildContext call on this thread, or null if that call bound none.
     */
    private static final ThreadLocal<BuildRequest> currentRequest = new ThreadLocal<BuildRequest>();

    /**
     * Reads the thread-local without clearing it. Before any buildContext call on this thread it
     * returns null, since the ThreadLocal has no initial value.
     */
    public static BuildRequest getBuildRequest() {
        return currentRequest.get();
    }

    /**
     * Each call returns a new map, so callers can add or replace entries. Only the first matching
     * branch contributes. An event of none of these types gets just the common bindings, leaves
     * the lookup context untouched and records a null request.
     */
    public static Map<String, Object> buildContext(EventObject event) {
        Map<String, Object> objectMap = new HashMap<String, Object>();
        BuildRequest request = null;

        objectMap.put("properties", new ScriptPropertyAccess());

        objectMap.put("recipients", new NotificationRecipientCreator());
        objectMap.put("reports", new ScriptReportAccess());

        // The event entries are put after this call, so a key they share with a default binding
        // ends up holding the event's value.
        Scripting.addDefaultScriptingBindings(objectMap);

        // Fetched once and filled by every branch except the agent one, so code reading the lookup
        // context while the script runs sees the same objects as the bindings.
        LookupContext context = LookupContext.getCurrent();

        if (event instanceof AgentStatusChangeEvent) {
            AgentStatusChangeEvent agentEvent = (AgentStatusChangeEvent) event;
            // Only "agent" is bound, pairing the agent with its new status; the context is not
            // touched and no request is recorded.
            AgentWrapper agent = new AgentWrapper(agentEvent.getSource(), agentEvent.getNewStatus());
            objectMap.put("agent", agent);
        }
        else if (event instanceof BuildLifeDeletedEvent) {
            BuildLifeDeletedEvent deletedEvent = (BuildLifeDeletedEvent) event;
            DeletedBuildLifeInfo info = deletedEvent.getDeletedBuildLifeInfo();

            // Everything here comes from DeletedBuildLifeInfo. The build life is bound by id only,
            // and the context receives the project and originating workflow but no build life.
            Project project = info.getProject();
            Workflow workflow = info.getOriginatingWorkflow();
            context.setWorkflow(workflow);
            context.setProject(project);
            objectMap.put("buildLifeId", info.getBuildLifeId());
            objectMap.put("user", new UserWrapper(info.getUser()));
            objectMap.put("project", new ProjectWrapper(info.getProject()));

            ProcessWrapper processWrapper = new ProcessWrapper(info.getOriginatingWorkflow());

            // The same wrapper is bound under both keys, so here "workflow" is a process wrapper,
            // unlike the status and workflow-end branches where it wraps the workflow case.
            objectMap.put("workflow", processWrapper);
            objectMap.put("process", processWrapper);
        }
        else if (event instanceof BuildLifeStatusAppliedEvent) {
            BuildLifeStatusAppliedEvent statusEvent = (BuildLifeStatusAppliedEvent) event;

            Status status = statusEvent.getStatus();
            Date date = statusEvent.getDate();
            BuildLife buildLife = statusEvent.getBuildLife();
            BuildLifeJobTrace jobTrace = statusEvent.getBuildLifeJobTrace();
            WorkflowCase processInstance = statusEvent.getWorkflowCase();

            context.setBuildLife(buildLife);
            context.setProject(buildLife.getProject());
            context.setJobTrace(jobTrace);

            objectMap.put("date", date);
            objectMap.put("trace", new JobTraceWrapper(jobTrace));
            objectMap.put("buildLife", new BuildLifeWrapper(buildLife));

            objectMap.put("status", new StatusWrapper(status));

            objectMap.put("project", new ProjectWrapper(buildLife.getProject()));

            // Without a workflow case, "request", "process" and "workflow" stay unbound, and no
            // request is recorded for this call.
            if (processInstance != null) {
                request = processInstance.getRequest();

                context.setWorkflowCase(processInstance);
                context.setBuildRequest(request);
                objectMap.put("request", new BuildRequestWrapper(request));

                objectMap.put("process", new ProcessWrapper(processInstance.getWorkflow()));
                objectMap.put("workflow", new WorkflowCaseWrapper(processInstance));
            }
        }
        else if (event instanceof BuildRequestEvent) {
            BuildRequestEvent requestEvent = (BuildRequestEvent) event;

            // Recorded as this call's request, which getBuildRequest() then returns.
            request = requestEvent.getBuildRequest();

            // The request may have no build life, so "buildLife" is bound only when one exists.
            // This branch binds neither "project" nor "workflow" and leaves the context's project
            // unset.
            BuildLife buildLife = request.getBuildLife();
            if (buildLife != null) {
                context.setBuildLife(buildLife);
                objectMap.put("buildLife", new BuildLifeWrapper(buildLife));
            }
            context.setBuildRequest(request);

            objectMap.put("process", new ProcessWrapper(request.getWorkflow()));
            objectMap.put("request", new BuildRequestWrapper(request));
        }
        else if (event instanceof WorkflowEndEvent) {
            WorkflowEndEvent endEvent = (WorkflowEndEvent) event;

            // The event's source is the workflow case itself, and the project comes from the case
            // rather than from the request.
            WorkflowCase processInstance = endEvent.getSource();

            // Records this call's request. The request is dereferenced on the next lines, so a case
            // whose getRequest() returns null throws NullPointerException here.
            request = processInstance.getRequest();
            Project project = processInstance.getProject();

            BuildLife buildLife = request.getBuildLife();
            if (buildLife != null) {
                context.setBuildLife(buildLife);
                objectMap.put("buildLife", new BuildLifeWrapper(buildLife));
            }
            context.setBuildRequest(request);

            context.setWorkflowCase(processInstance);

            context.setProject(project);
            objectMap.put("project", new ProjectWrapper(project));

            objectMap.put("process", new ProcessWrapper(processInstance.getWorkflow()));
            objectMap.put("request", new BuildRequestWrapper(request));
            objectMap.put("workflow", new WorkflowCaseWrapper(processInstance));
        }

        // Runs for every event type, so a null here overwrites the previous call's request; if an
        // earlier line throws, the previous value stays.
        currentRequest.set(request);
        return objectMap;
    }
}
