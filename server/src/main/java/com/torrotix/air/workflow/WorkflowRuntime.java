/*
 * Each task runs in one store transaction while a thread-local Run collects the tasks and
 * post-commit work it queues; these are released only after the commit, so a failed task leaves no
 * follow-ups behind. The running set lets at most one pool thread drain a workflow: schedule adds
 * to it, and runTasks removes the workflow and wakes pauseWorkflow's waiters. execute, resume,
 * cancel and fault all pass the activity's returned status to apply, which may close the
 * execution. close reports upward through a CHILD_CLOSED task, or at the root tells the listeners
 * after the commit.
 */
package com.torrotix.air.workflow;

import com.torrotix.air.workflow.persistence.InMemoryActivityGraphPersistenceService;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Runs activity graphs as workflows. Each workflow's work is a queue of tasks (start an execution,
 * resume a continuation, tell a parent that a child closed, cancel) kept in the store; a pool
 * thread takes the tasks of one workflow one at a time, so the activities of a workflow never run
 * concurrently, while different workflows run side by side. Work queued with
 * {@link ExecutionContext#queuePostCommitWork(Runnable)} runs on the pool after its task ended.
 */
public class WorkflowRuntime {
    private static final Logger log = Logger.getLogger(WorkflowRuntime.class);

    /** The task being run on this thread: what it queued, to release when it ends. */
    private static class Run {
        /**
         * Compared with a workflow id in pauseWorkflow, and in runTask, where only queued tasks of
         * other workflows need scheduling.
         */
        final UUID workflowId;
        final List<DispatchedTask> tasks = new ArrayList<DispatchedTask>();
        final List<Runnable> postCommitWork = new ArrayList<Runnable>();

        Run(UUID workflowId) {
            this.workflowId = workflowId;
        }
    }

    private final WorkflowRuntimeStore store;
    private final InMemoryActivityGraphPersistenceService graphStore;
    private final ExecutorService executor;
    /** workflows a pool thread is taking tasks for */
    private final Set<UUID> running = new HashSet<UUID>();
    /**
     * Set by runTask only for the length of one task; dispatch and queuePostCommitWork defer their
     * work while it is set and act at once while it is not.
     */
    private final ThreadLocal<Run> currentRun = new ThreadLocal<Run>();
    private volatile boolean stopped = false;

    public WorkflowRuntime(WorkflowRuntimeStore store, InMemoryActivityGraphPersistenceService graphStore) {
        this.store = store;
        this.graphStore = graphStore;
        final AtomicInteger threadCount = new AtomicInteger();
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Workflow Runtime " + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public WorkflowRuntimeStore getPersistenceService() {
        return store;
    }

    public InMemoryActivityGraphPersistenceService getActivityGraphPersistenceService() {
        return graphStore;
    }

    /**
     * Stores the graph and a new workflow for it; the workflow starts with
     * {@link #startWorkflow(UUID)}, so listeners can be added first.
     * @param properties the workflow's runtime properties, seen by every execution; may be null
     * @return the id of the new workflow
     */
    public Future<UUID> createWorkflow(ActivityGraph activityGraph, Properties properties) {
        // The graph goes to the graph store outside the transaction; only the record is written
        // inside it. The future is already complete, since all of this runs on the caller's
        // thread.
        graphStore.storeActivityGraph(activityGraph);
        WorkflowRecord record = new WorkflowRecord(UUID.randomUUID(), activityGraph.getId(), properties);
        WorkflowRuntimeStore.Tx tx = store.begin();
        store.storeWorkflowRecord(record);
        tx.commit();
        return CompletableFuture.completedFuture(record.getId());
    }

    public void addWorkflowEventListener(UUID workflowId, WorkflowEventListener listener) {
        // loadRecord throws IllegalArgumentException for an unknown workflow; the record is stored
        // again so the store holds the new listener.
        WorkflowRecord record = loadRecord(workflowId);
        record.addListener(listener);
        WorkflowRuntimeStore.Tx tx = store.begin();
        store.storeWorkflowRecord(record);
        tx.commit();
    }

    /**
     * Starts the workflow's root activity.
     */
    public void startWorkflow(UUID workflowId) {
        WorkflowRecord record = loadRecord(workflowId);
        // Locks the loaded record, so two starts holding the same record instance cannot both pass
        // the root check.
        synchronized (record) {
            if (record.getRootContext() != null) {
                throw new IllegalStateException("Workflow " + workflowId + " has already started.");
            }
            ActivityGraph graph = graphStore.loadActivityGraph(record.getActivityGraphId());
            if (graph == null) {
                throw new IllegalStateException("The activity graph of workflow " + workflowId + " is gone.");
            }
            // Copying the workflow properties into the root lets each descendant read them through
            // getRuntimeProperty's fallback to its parents, unless it sets its own value.
            ExecutionContext root = new ExecutionContext(this, workflowId, graph.getRootActivity(), null);
            for (String name : record.getProperties().stringPropertyNames()) {
                root.setRuntimeProperty(name, record.getProperties().getProperty(name));
            }
            // Must come before the dispatch: setRootContext also puts the root in the context map,
            // where the EXECUTE task looks it up by id.
            record.setRootContext(root);
            dispatch(DispatchedTask.execute(root));
        }
    }

    /**
     * Queues a call of the continuation's method on its execution.
     */
    public void continueWorkflow(Continuation continuation) {
        // Outside a task this schedules at once; inside one, the new task waits until the calling
        // task commits.
        dispatch(DispatchedTask.resume(continuation));
    }

    /**
     * Holds the workflow's queued tasks until {@link #resumeWorkflow(UUID)}.
     * @return done once no task of the workflow runs any more
     */
    public Future<?> pauseWorkflow(final UUID workflowId) {
        WorkflowRecord record = store.loadWorkflowRecord(workflowId);
        Run run = currentRun.get();
        // From a task of this same workflow, waiting for the running set to drop the workflow
        // would wait on the caller's own task, so the flag is only set and the future is done at
        // once.
        if (record == null || (run != null && run.workflowId.equals(workflowId))) {
            if (record == null) {
                log.warn("Workflow " + workflowId + " is not in the runtime; there is nothing to pause.");
            }
            else {
                record.setPaused(true);
            }
            return CompletableFuture.completedFuture(null);
        }
        // Stored in its own transaction; nextTask checks the flag before each task, so the
        // draining thread stops after the task it is running.
        record.setPaused(true);
        WorkflowRuntimeStore.Tx tx = store.begin();
        store.storeWorkflowRecord(record);
        tx.commit();
        // The wait runs on a pool thread and loops because notifyAll wakes it whenever any
        // workflow leaves the running set.
        return executor.submit(() -> {
            synchronized (running) {
                while (running.contains(workflowId)) {
                    running.wait();
                }
            }
            return null;
        });
    }

    public void resumeWorkflow(UUID workflowId) {
        WorkflowRecord record = store.loadWorkflowRecord(workflowId);
        if (record == null) {
            log.warn("Workflow " + workflowId + " is not in the runtime; there is nothing to resume.");
            return;
        }
        // Tasks held while paused stayed in the store, and scheduling lets a pool thread drain
        // them. A missing workflow is only logged, unlike loadRecord's exception.
        record.setPaused(false);
        WorkflowRuntimeStore.Tx tx = store.begin();
        store.storeWorkflowRecord(record);
        tx.commit();
        schedule(workflowId);
    }

    /**
     * Cancels every open execution of the workflow, children first; the workflow then ends.
     */
    public void cancelWorkflow(UUID workflowId) {
        WorkflowRecord record = loadRecord(workflowId);
        if (record.getRootContext() != null) {
            dispatch(DispatchedTask.cancel(record.getRootContext()));
        }
    }

    /**
     * Stops taking tasks. Tasks that are running finish; queued ones stay in the store.
     */
    public void stop() {
        // A draining thread sees the flag at its next nextTask and stops; shutdown lets submitted
        // runs end but rejects new ones.
        stopped = true;
        executor.shutdown();
    }

    //------------------------------------------------------------------------------------------------
    // Called by the executions

    void register(ExecutionContext context) {
        // A child context must be in the record's map for later tasks that name it by id to find
        // it.
        loadRecord(context.getWorkflowId()).addContext(context);
    }

    void queuePostCommitWork(Runnable runnable) {
        Run run = currentRun.get();
        // Inside a task the work waits for the commit and is dropped if the task rolls back;
        // outside one it goes to the pool at once.
        if (run != null) {
            run.postCommitWork.add(runnable);
        }
        else {
            runSafely(runnable);
        }
    }

    void dispatch(DispatchedTask task) {
        Run run = currentRun.get();
        // Inside a task the new task is written in that task's transaction as not dispatched and
        // kept in the Run; runTask marks and stores it again on commit, or deletes it on failure.
        // For example, a child started with executeActivityAsync during its parent's EXECUTE task
        // is released only once that parent task commits.
        if (run != null) {
            store.storeDispatchedTask(task);
            run.tasks.add(task);
        }
        else {
            task.setDispatched(true);
            WorkflowRuntimeStore.Tx tx = store.begin();
            store.storeDispatchedTask(task);
            tx.commit();
            schedule(task.getWorkflowId());
        }
    }

    void execute(ExecutionContext context) {
        // A context starts once; a second EXECUTE for it, or one for a context canceled before it
        // started, is only logged.
        if (context.getExecutionStatus() != ExecutionStatus.INITIALIZED) {
            log.warn(context + " has already been started.");
            return;
        }
        // An async child queued before its parent closed, for instance by cancellation, is not
        // started.
        if (context.getParent() != null && context.getParent().getExecutionStatus() == ExecutionStatus.CLOSED) {
            log.debug(context + " is not started: its parent has closed.");
            return;
        }
        // EXECUTING is set before the call, so a plain close during it gives SUCCEEDED.
        context.setExecutionStatus(ExecutionStatus.EXECUTING);
        ExecutionStatus status;
        try {
            status = context.getActivity().execute(context);
        }
        catch (Exception e) {
            fault(context, e);
            return;
        }
        apply(context, status);
    }

    void close(ExecutionContext context) {
        ExecutionStatus status = context.getExecutionStatus();
        // Closing twice does nothing, so an activity may call closeActivity and also return
        // CLOSED.
        if (status == ExecutionStatus.CLOSED) {
            return;
        }
        context.setExecutionResult(status == ExecutionStatus.FAULTING ? ExecutionResult.FAULTED
                : status == ExecutionStatus.CANCELING ? ExecutionResult.CANCELED : ExecutionResult.SUCCEEDED);
        context.setExecutionStatus(ExecutionStatus.CLOSED);
        log.debug("Closed " + context + " with " + context.getExecutionResult());
        if (context.getParent() != null) {
            // The parent learns of the close in a later task of its own, not in the middle of the
            // child's call.
            dispatch(DispatchedTask.childClosed(context.getParent(), context));
        }
        else {
            final UUID workflowId = context.getWorkflowId();
            // The listener list is copied now; the event goes out only after the task commits, and
            // one listener's RuntimeException is logged without stopping the rest.
            final List<WorkflowEventListener> listeners = loadRecord(workflowId).getListeners();
            queuePostCommitWork(() -> {
                EventObject event = new EventObject(workflowId);
                for (WorkflowEventListener listener : listeners) {
                    try {
                        listener.onCompleted(event);
                    }
                    catch (RuntimeException e) {
                        log.error("Workflow listener " + listener + " failed for workflow " + workflowId, e);
                    }
                }
            });
        }
    }

    //------------------------------------------------------------------------------------------------
    // Running tasks

    private WorkflowRecord loadRecord(UUID workflowId) {
        WorkflowRecord record = store.loadWorkflowRecord(workflowId);
        if (record == null) {
            throw new IllegalArgumentException("Workflow " + workflowId + " is not in the runtime.");
        }
        return record;
    }

    private void schedule(final UUID workflowId) {
        synchronized (running) {
            // If the workflow is already in the set, its draining thread takes the new task, in
            // its loop or through the recheck after leaving, unless paused or stopped.
            if (stopped || !running.add(workflowId)) {
                return;
            }
        }
        try {
            executor.execute(() -> runTasks(workflowId));
        }
        catch (RuntimeException e) {
            // When the pool rejects the run, for instance after stop, the workflow leaves the set
            // and pauseWorkflow's waiters are woken so they do not wait forever.
            synchronized (running) {
                running.remove(workflowId);
                running.notifyAll();
            }
            log.error("Unable to run the tasks of workflow " + workflowId, e);
        }
    }

    private DispatchedTask nextTask(UUID workflowId) {
        WorkflowRecord record = store.loadWorkflowRecord(workflowId);
        // A null ends draining: the workflow is gone or paused, or the runtime is stopped.
        return (record == null || record.isPaused() || stopped) ? null : store.loadNextDispatchedTask(workflowId);
    }

    private void runTasks(UUID workflowId) {
        try {
            for (DispatchedTask task = nextTask(workflowId); task != null; task = nextTask(workflowId)) {
                WorkflowRecord record = store.loadWorkflowRecord(workflowId);
                if (record == null) {
                    break;
                }
                runTask(record, task);
            }
        }
        finally {
            // Leaving the set in a finally block keeps a failed run from blocking later scheduling
            // and pause waiters.
            synchronized (running) {
                running.remove(workflowId);
                running.notifyAll();
            }
        }
        // a task dispatched while this thread was leaving found it still running
        if (nextTask(workflowId) != null) {
            schedule(workflowId);
        }
    }

    private void runTask(WorkflowRecord record, DispatchedTask task) {
        Run run = new Run(record.getId());
        currentRun.set(run);
        // One transaction covers the activity call, the task's own deletion, the tasks it queued
        // and the updated record.
        WorkflowRuntimeStore.Tx tx = store.begin();
        boolean done = false;
        try {
            ExecutionContext context = record.getContext(task.getContextId());
            // A task for an unknown context is logged and still deleted in the commit.
            if (context == null) {
                log.warn("No execution " + task.getContextId() + " in workflow " + record.getId() + " for " + task);
            }
            else if (task.getKind() == DispatchedTask.Kind.EXECUTE) {
                execute(context);
            }
            else if (task.getKind() == DispatchedTask.Kind.CONTINUE) {
                resume(context, task.getMethodName());
            }
            else if (task.getKind() == DispatchedTask.Kind.CHILD_CLOSED) {
                childClosed(context, record.getContext(task.getChildContextId()));
            }
            else {
                cancel(context);
            }
            store.deleteDispatchedTask(task.getId());
            for (DispatchedTask queued : run.tasks) {
                queued.setDispatched(true);
                store.storeDispatchedTask(queued);
            }
            // The record is written back only if the store still has it, so a workflow removed
            // meanwhile is not brought back.
            if (store.loadWorkflowRecord(record.getId()) != null) {
                store.storeWorkflowRecord(record);
            }
            tx.commit();
            done = true;
        }
        catch (RuntimeException e) {
            tx.rollback();
            for (DispatchedTask queued : run.tasks) {
                store.deleteDispatchedTask(queued.getId());
            }
            // On a concurrent change the task stays in the store and the loop in runTasks takes it
            // again; any other failure deletes it.
            if (store.isCausedByConcurrentModification(e)) {
                log.warn("Task " + task + " of workflow " + record.getId() + " met a concurrent change; it runs again.", e);
            }
            else {
                log.error("Task " + task + " of workflow " + record.getId() + " failed; it is dropped.", e);
                store.deleteDispatchedTask(task.getId());
            }
        }
        finally {
            // Cleared before the follow-ups, so nothing done later on this thread is collected
            // into a finished Run.
            currentRun.remove();
        }
        if (done) {
            for (DispatchedTask queued : run.tasks) {
                if (!queued.getWorkflowId().equals(run.workflowId)) {
                    schedule(queued.getWorkflowId());
                }
            }
            for (Runnable work : run.postCommitWork) {
                runSafely(work);
            }
        }
    }

    private void runSafely(final Runnable work) {
        try {
            // Work runs on the pool so the caller is not held up; its failure, or its rejection
            // after stop, is only logged.
            executor.execute(() -> {
                try {
                    work.run();
                }
                catch (RuntimeException e) {
                    log.error("Workflow work " + work + " failed.", e);
                }
            });
        }
        catch (RuntimeException e) {
            log.error("Workflow work " + work + " could not be run.", e);
        }
    }

    private void resume(ExecutionContext context, String methodName) {
        // A continuation that arrives after its execution closed is dropped.
        if (context.getExecutionStatus() == ExecutionStatus.CLOSED) {
            log.warn("Continuation " + methodName + " of " + context + " is dropped: the execution has closed.");
            return;
        }
        ExecutionStatus status;
        try {
            Method method = context.getActivity().getClass().getMethod(methodName, ExecutionContext.class);
            // getMethod finds only public methods; setAccessible lets one be called even when the
            // activity's class is not public.
            method.setAccessible(true);
            status = (ExecutionStatus) method.invoke(context.getActivity(), context);
        }
        catch (InvocationTargetException e) {
            // Errors thrown by the method pass through unchanged; any other cause faults the
            // execution.
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            fault(context, (Exception) cause);
            return;
        }
        catch (ReflectiveOperationException e) {
            // A method that is missing or cannot be called faults the execution.
            fault(context, e);
            return;
        }
        apply(context, status);
    }

    private void childClosed(ExecutionContext parent, ExecutionContext child) {
        // Late reports for a parent that has already closed, for example one closed by a fault,
        // are ignored.
        if (parent.getExecutionStatus() == ExecutionStatus.CLOSED) {
            return;
        }
        try {
            parent.getActivity().childClosed(parent, child);
        }
        catch (Exception e) {
            fault(parent, e);
        }
    }

    private void cancel(ExecutionContext context) {
        if (context.getExecutionStatus() == ExecutionStatus.CLOSED) {
            return;
        }
        // Children are canceled first, depth first in creation order, so each child has been
        // handled before the activity's own cancel runs.
        for (ExecutionContext child : context.getChildExecutionContexts()) {
            cancel(child);
        }
        ExecutionStatus status = ExecutionStatus.CLOSED;
        // A context never started is not asked: it is marked CANCELING and closed as CANCELED at
        // once. A started one returns a status: CLOSED closes it as CANCELED, while EXECUTING
        // leaves it open in CANCELING until it closes itself.
        if (context.getExecutionStatus() != ExecutionStatus.INITIALIZED) {
            try {
                status = context.getActivity().cancel(context);
            }
            catch (Exception e) {
                fault(context, e);
                return;
            }
        }
        // The activity's cancel may already have closed the context.
        if (context.getExecutionStatus() != ExecutionStatus.CLOSED) {
            context.setExecutionStatus(ExecutionStatus.CANCELING);
            apply(context, status);
        }
    }

    private void fault(ExecutionContext context, Exception fault) {
        log.error("Activity " + context.getActivity() + " faulted.", fault);
        // FAULTING is set before handleFault, so a close during the handler gives FAULTED.
        context.setExecutionStatus(ExecutionStatus.FAULTING);
        ExecutionStatus status;
        try {
            status = context.getActivity().handleFault(context, fault);
        }
        catch (RuntimeException e) {
            log.error("Fault handling of " + context.getActivity() + " failed.", e);
            // A failing handler still closes the execution, as FAULTED while the status is still
            // FAULTING.
            status = ExecutionStatus.CLOSED;
        }
        apply(context, status);
    }

    /**
     * Acts on the status an activity returned: CLOSED and FAULTING close the execution, CANCELING
     * marks it, EXECUTING leaves it open.
     */
    private void apply(ExecutionContext context, ExecutionStatus status) {
        // If the activity closed the execution itself before returning, the returned status is
        // ignored, so nothing closes twice.
        if (context.getExecutionStatus() == ExecutionStatus.CLOSED) {
            return;
        }
        if (status == ExecutionStatus.FAULTING) {
            context.setExecutionStatus(ExecutionStatus.FAULTING);
            close(context);
        }
        else if (status == ExecutionStatus.CLOSED) {
            close(context);
        }
        else if (status == ExecutionStatus.CANCELING) {
            context.setExecutionStatus(ExecutionStatus.CANCELING);
        }
    }
}
