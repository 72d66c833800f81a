/*
 * Builds activity graphs from Step leaves, asynchronous sequences and parallel branches, runs each
 * on the workflow runtime, waits for its completion event and returns the root context's result.
 * Each Step records its name in the shared list when it starts and again with done when its
 * continuation finishes, so the list shows the order the runtime kept. A step named fail throws in
 * its continuation, which the second test expects to end the workflow as faulted and stop the root
 * sequence.
 */
package com.torrotix.air.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.workflow.persistence.InMemoryCleanupWorkflowEventListener;
import com.torrotix.ubuild.services.workflow.ServiceRegistryWorkflowRuntimeLookup;
import com.torrotix.ubuild.services.workflow.WorkflowService;
import com.torrotix.ubuild.workflow.ContinuationRunnable;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs graphs shaped as ActivityGraphFactory shapes them (a root sequence of asynchronous children,
 * a parallel activity with a sequence per branch) on the runtime the workflow service creates,
 * started as WorkflowServiceServer starts a workflow.
 */
public class ActivityGraphRunTest {
    /**
     * Shared by every Step and the test thread; copy-on-write so steps running on runtime threads
     * can add while the test reads. Cleared before each test.
     */
    private static final List<String> ran = new CopyOnWriteArrayList<String>();

    /** A step that resumes through a continuation, as the step services resume theirs; "fail" throws then. */
    public static class Step extends Activity {
        public Step(String name) {
            super(name);
        }

        @Override
        public ExecutionStatus execute(ExecutionContext context) throws Exception {
            ran.add(getName());
            // Queues a continuation to finish for after the current work commits; returning
            // EXECUTING keeps the step open until finish returns CLOSED.
            context.queuePostCommitWork(new ContinuationRunnable(context.continueAt("finish")));
            return ExecutionStatus.EXECUTING;
        }

        public ExecutionStatus finish(ExecutionContext context) {
            // The fail step throws instead of closing, so its done entry is never added.
            if (getName().equals("fail")) {
                throw new IllegalStateException("the step failed");
            }
            ran.add(getName() + " done");
            return ExecutionStatus.CLOSED;
        }
    }

    @Before
    public void clear() {
        ran.clear();
    }

    private static SequenceActivity sequence(String name, Activity... children) {
        SequenceActivity sequence = new SequenceActivity(name);
        // Every sequence runs its children asynchronously, as the factory's sequences do.
        sequence.setAsynchronousChildExecution(true);
        for (Activity child : children) {
            sequence.addChild(child);
        }
        return sequence;
    }

    private static ParallelActivity parallel(String... steps) {
        ParallelActivity parallel = new ParallelActivity("Parallel Activity");
        for (String step : steps) {
            // Each branch is its own sequence wrapping one step, all named alike as in the
            // factory's graphs.
            parallel.addChild(sequence("Sequence Activity", new Step(step)));
        }
        return parallel;
    }

    /**
     * @return how the root execution ended
     */
    private static ExecutionResult run(Activity root) throws Exception {
        // Called only for its side effect before the runtime is looked up; its result is not kept.
        WorkflowService.getInstance();
        WorkflowRuntime runtime = new ServiceRegistryWorkflowRuntimeLookup().getWorkflowRuntime();
        ActivityGraph graph = new ActivityGraph(root);
        UUID id = runtime.createWorkflow(graph, new Properties()).get();
        // The cleanup listener removes the ended workflow from the runtime, which the null check
        // after the wait expects.
        runtime.addWorkflowEventListener(id,
                new InMemoryCleanupWorkflowEventListener(new ServiceRegistryWorkflowRuntimeLookup(), graph));
        final CountDownLatch ended = new CountDownLatch(1);
        runtime.addWorkflowEventListener(id, new WorkflowEventListener() {
            @Override
            public void onCompleted(EventObject event) {
                ended.countDown();
            }
        });
        // Loaded before the start because the record is gone once the workflow ends; its root
        // context holds the result read at the end.
        WorkflowRecord record = runtime.getPersistenceService().loadWorkflowRecord(id);
        runtime.startWorkflow(id);
        // Waits at most ten seconds for the completion event, so a stuck workflow fails the test
        // instead of hanging it.
        assertTrue("the workflow did not end", ended.await(10, TimeUnit.SECONDS));
        assertNull("the ended workflow stays in the runtime", runtime.getPersistenceService().loadWorkflowRecord(id));
        return record.getRootContext().getExecutionResult();
    }

    @Test
    public void aSequenceAndAParallelGraphRunToCompletion() throws Exception {
        // Root runs lock, then a and b in parallel, then end: 8 entries, since each of the four
        // steps adds its name and its done entry.
        assertEquals(ExecutionResult.SUCCEEDED, run(sequence("Root", new Step("lock"), parallel("a", "b"), new Step("end"))));
        assertEquals(ran.toString(), 8, ran.size());
        assertEquals(Arrays.asList("lock", "lock done"), ran.subList(0, 2));
        // a and b run in parallel, so entries 2 to 5 are checked as a set, not in order.
        assertTrue(ran.toString(), ran.subList(2, 6).containsAll(Arrays.asList("a", "b", "a done", "b done")));
        assertEquals(Arrays.asList("end", "end done"), ran.subList(6, 8));
    }

    @Test
    public void aFailingActivityEndsTheWorkflowAsFaulted() throws Exception {
        assertEquals(ExecutionResult.FAULTED, run(sequence("Root", parallel("a", "fail"), new Step("end"))));
        // a still finishes although its sibling branch failed.
        assertTrue(ran.toString(), ran.contains("a done"));
        assertFalse("the root sequence went on after the fault", ran.contains("end"));
    }
}
