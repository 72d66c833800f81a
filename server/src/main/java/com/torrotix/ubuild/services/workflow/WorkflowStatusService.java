/*
 * Keeps an in-memory graph of projects and their workflows, with the latest known status of each
 * vertex, and answers status queries from it. On construction it restores the projects and adds
 * each one as a vertex with arcs to its workflows. Each workflow vertex is seeded with the status
 * of its most recent build-life summary, and the project's status is then folded from its
 * children. It also registers a listener for WorkflowEndEvent: each event records the case's
 * status on its workflow vertex, and the parents are re-evaluated when that status is new or flips
 * between success and failure. Event updates and reads both lock on the graph.
 */
package com.torrotix.ubuild.services.workflow;

import com.torrotix.commons.graph.Vertex;
import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class WorkflowStatusService {
    private static final Logger log = Logger.getLogger(WorkflowStatusService.class.getName());
    
    /**
     * The single instance is built when the class is initialised, so the database reads and
     * listener registration in the constructor happen on first use of the class.
     */
    private static final WorkflowStatusService instance = new WorkflowStatusService();
    public static WorkflowStatusService getInstance() {
        return instance;
    }
    
    /**
     * Synchronized on the listener, so events are handled one at a time. A failure is logged and
     * not rethrown, commit is skipped, and the unit of work is still closed.
     */
    protected static class WorkflowEndEventListener implements EventListener {
        public synchronized void handleEvent(EventObject eventObject) {
            if (eventObject instanceof WorkflowEndEvent) {
                UnitOfWork uow = null;
                try {
                    // The handler runs inside a system unit of work that is committed only if it
                    // returns normally.
                    uow = UnitOfWork.createSystemUnitOfWork();
                    WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent) eventObject;
                    WorkflowStatusService.getInstance().handleWorkflowEndEvent(workflowEndEvent);
                    uow.commit();
                }
                catch (Exception exception) {
                    log.error("Error handling WorkflowEndEvent event", exception);
                }
                finally {
                    if (uow != null) {
                        uow.close();
                    }
                }
            }
        }
        
        public Class getEventClass() {
            return WorkflowEndEvent.class;
        }
        
        public Criteria[] getCriteria() {
            return null;
        }
    }
    
    /**
     * Arcs run from a project vertex to its workflow vertices. The graph also serves as the lock
     * for event updates and status reads.
     */
    private WorkflowStatusGraph graph = new WorkflowStatusGraph();
    private WorkflowEndEventListener listener = new WorkflowEndEventListener();
    /**
     * Maps each Vertex to its WorkflowStatusEnum. A vertex with no entry has no known status and
     * reads as null.
     */
    private Map vertex2statusMap = new HashMap();
    private Integer one = Integer.valueOf(1);
    
    /**
     * A PersistenceException while restoring projects is rethrown unchecked, which makes building
     * the singleton fail. The listener is registered only after every restored project is in the
     * graph.
     */
    private WorkflowStatusService() {
        try {
            for (Project proj : ProjectFactory.getInstance().restoreAll()) {
                addProject(proj);
            }
        }
        catch (PersistenceException exception) {
            throw new PersistenceRuntimeException(exception);
        }
        EventService.getInstance().registerEventListener(listener);
    }

    /**
     * Evaluated without escalation because the project vertex has only just been created here.
     */
    private Vertex addProject(Project project) throws PersistenceException {
        Vertex vertex = graph.createVertex(new Handle(project));
        Workflow[] workflows = project.getBuildProcessArray(); 
        for (int i = 0; i < workflows.length; i++) {
            // Add and connect to project
            Vertex childVertex = graph.createVertex(new Handle(workflows[i]));
            graph.addArc(vertex, childVertex);
            // Get the latest workflow status if there is one
            BuildLifeWorkflowCaseSummary [] summary =
                DashboardFactory.getInstance().getBuildLifeWorkflowSummariesByWorkflow(
                    workflows[i].getId(), one, one);
            // With no summary, the workflow vertex stays unmapped and counts as a null child when
            // its project is evaluated.
            if (summary.length > 0) {
                log.trace("Found status " + summary[0].getStatus().getName() + 
                    " for " + workflows[i].getName());
                vertex2statusMap.put(childVertex, summary[0].getStatus());
            }
        }
        evaluateVertex(vertex, false);
        return vertex;
    }
    
    /**
     * Events whose case has a null status are ignored. The vertex lookup happens before the lock
     * is taken; the null check and the add happen inside it.
     */
    private void handleWorkflowEndEvent(WorkflowEndEvent workflowEndEvent) {

        WorkflowStatusEnum status = workflowEndEvent.getCase().getStatus();
        
        if (status != null) {
            Workflow workflow = workflowEndEvent.getCase().getWorkflow();
            Handle handle = new Handle(workflow);
            Vertex vertex = graph.getVertex(handle);
            synchronized(graph) {
                if (vertex == null) {
                    // A workflow made after the start joins the graph under its project.
                    graph.addArc(new Handle(workflow.getProject()), handle);
                    vertex = graph.getVertex(handle);
                }
                WorkflowStatusEnum existingStatus =
                    (WorkflowStatusEnum) vertex2statusMap.get(vertex);
                // A repeated status leaves everything unchanged.
                if (!status.equals(existingStatus)) {
                    vertex2statusMap.put(vertex, status);
                    // A change between two statuses with the same isSuccess value updates only
                    // this vertex. Parents are re-evaluated only when the workflow gets its first
                    // status or flips between success and failure.
                    if (existingStatus == null || 
                        status.isSuccess() != existingStatus.isSuccess()) {
                        Vertex[] parents = vertex.getIncomingArcsVertexArray();
                        for (int i = 0; i < parents.length; i++) {
                            evaluateVertex(parents[i]);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Used for parents, so a change keeps climbing as long as each level's result is new or flips
     * its success value.
     */
    private void evaluateVertex(Vertex vertex) {
        evaluateVertex(vertex, true);
    }
    
    /**
     * Folds every child's status using compare. A null running
     * value takes the child's status. Nothing is stored when the result is null or unchanged. With
     * escalate, a new or success-flipped result is pushed up to the parents recursively.
     */
    private void evaluateVertex(Vertex vertex, boolean escalate) {
        Handle handle = (Handle) vertex.getData();
        WorkflowStatusEnum existingStatus = (WorkflowStatusEnum) vertex2statusMap.get(vertex);
        WorkflowStatusEnum status = null;
        Vertex [] children = vertex.getOutgoingArcsVertexArray();
        for (int i = 0; i < children.length; i++) {
            WorkflowStatusEnum childStatus = (WorkflowStatusEnum) vertex2statusMap.get(children[i]);
            if (status == null) {
                status = childStatus;
            }
            else {
                status = status.compare(childStatus);
            }
        }
        log.trace("Status of " + handle + " is " + status);
        // Re-evaluation therefore never removes a mapped status; it can only replace it with a
        // different non-null one.
        if (status != null && !status.equals(existingStatus)) {
            vertex2statusMap.put(vertex, status);
            log.trace("Mapping status " + status);
            if (escalate && (existingStatus == null || 
                    status.isSuccess() != existingStatus.isSuccess())) {
                // Propagate status changes from failed to successful or 
                // vice-versa to parent vertices
                Vertex [] parents = vertex.getIncomingArcsVertexArray();
                for (int i = 0; i < parents.length; i++) {
                    evaluateVertex(parents[i]);
                }
            }
        }
    }
    public WorkflowStatusEnum getStatus(Workflow workflow) {
        return getStatus(new Handle(workflow));
    }
    
    public WorkflowStatusEnum getStatus(Project project) {
        return getStatus(new Handle(project));
    }
    
    /**
     * Each overload builds a fresh Handle, so finding the vertex depends on Handle equality rather
     * than identity. Returns null for an unknown handle or a vertex with no status.
     */
    public WorkflowStatusEnum getStatus(Handle handle) {
        WorkflowStatusEnum status = null;
        synchronized (graph) {
            status = (WorkflowStatusEnum) vertex2statusMap.get(graph.getVertex(handle));
        }
        return status;
    }
}
