/*
 * Lists the event kinds a notification can be tied to, each pairing a display name with the
 * EventObject subclass it stands for. The enum holds no lookup logic; getName and getEventClass
 * just return the two constructor arguments.
 */
package com.torrotix.ubuild.scripting.notifications.events;

import com.torrotix.ubuild.domain.buildlife.BuildLifeDeletedEvent;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusAppliedEvent;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestBuildNotNeededEvent;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestEvent;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFailedEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.services.agent.events.AgentStatusChangeEvent;

import java.util.EventObject;

public enum NotificationEventEnum {
    AGENT_STATUS_CHANGE_EVENT(
            "Agent Status Changed",
            AgentStatusChangeEvent.class),
    BUILD_LIFE_DELETED_EVENT(
            "Build Life Deleted",
            BuildLifeDeletedEvent.class),
    BUILD_LIFE_STATUS_APPLIED_EVENT(
            "Build Life Status Applied",
            BuildLifeStatusAppliedEvent.class),
    /**
     * This constant maps to BuildRequestEvent, the type NotificationEventContextBuilder checks.
     * The two constants after it name BuildRequestBuildNotNeededEvent and BuildRequestFailedEvent,
     * which that if-else chain does not name. Those events get request bindings only if they are
     * instances of BuildRequestEvent.
     */
    BUILD_REQUEST_EVENT(
            "Build Request Failed or Build Not Needed",
            BuildRequestEvent.class),
    BUILD_LIFE_NOT_NEEDED_EVENT(
            "Build Not Needed",
            BuildRequestBuildNotNeededEvent.class),
    BUILD_REQUEST_FAILED_EVENT(
            "Build Request Failed",
            BuildRequestFailedEvent.class),
    WORKFLOW_END_EVENT(
            "Workflow End",
            WorkflowEndEvent.class);

    /**
     * Display text, kept apart from the constant's own name() inherited from Enum.
     */
    private final String name;
    private final Class<? extends EventObject> eventClass;

    private NotificationEventEnum(String name, Class<? extends EventObject> eventClass) {
        this.name = name;
        this.eventClass = eventClass;
    }

    public String getName() {
        return name;
    }

    public Class<? extends EventObject> getEventClass() {
        return eventClass;
    }
}
