/*
 * Runs one job many times, as iterations of a single WorkflowDefinitionJobConfigActivity child.
 * execute restores the job's definition config and works out how many iterations to run and how
 * many may run at once. It creates a child execution context for every iteration up front and
 * starts only the first batch. Each time a child closes, childClosed counts it, starts the next
 * waiting iteration and closes this activity once all children are closed. The iteration, started
 * and completed counts live in string properties on the activity, so execute and the later
 * childClosed calls share them.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.AgentPoolJobIterationPlan;
import com.torrotix.ubuild.domain.workflow.JobIterationPlan;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfigFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.services.agent.RequiredAgentOfflineException;
import com.torrotix.ubuild.services.jobs.AgentSelector;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JobIterationActivity
extends AbstractWorkflowActivity {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(JobIterationActivity.class);

    public JobIterationActivity(String name, UBuildWorkflowExecutionContextFactory contextFactory, WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        super(name, contextFactory);
        this.setProperty("workflow.definition.job.config.id", String.valueOf(workflowDefinitionJobConfig.getId()));
    }

    /**
     * Binds a LookupContext for the case and job config around the iteration, and unbinds it in
     * the finally block so the binding never outlives this call. Any exception from the iteration
     * is turned into a status by handleExecuteException instead of escaping.
     */
    public synchronized ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext) throws Exception {
        ExecutionStatus status = ExecutionStatus.EXECUTING;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            WorkflowCase workflowCase = workflowContext.getWorkflowCase();
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig = this.getWorkflowDefinitionJobConfig();
            LoggingContext logContext = workflowContext.createWorkflowLoggingContext();
            LookupContext context = new LookupContext(workflowCase, workflowDefinitionJobConfig);
            LookupContext.bind(context);
            try {
                status = this.executeJobIteration(workflowContext, workflowDefinitionJobConfig);
            }
            catch (Exception e) {
                status = this.handleExecuteException(workflowContext, workflowDefinitionJobConfig, e);
            }
            finally {
                LookupContext.unbind();
                logContext.close();
            }
        }
        finally {
            uow.close();
        }
        return status;
    }

    /**
     * Only a required agent being offline can be retried. If the context allows rescheduling, the
     * activity is rescheduled under an event name such as "Workflow [12], Job [7]" and stays
     * EXECUTING. Otherwise, and for every other exception, the job is recorded as failing to
     * initialize and the activity closes.
     */
    protected ExecutionStatus handleExecuteException(UBuildWorkflowExecutionContext workflowContext, WorkflowDefinitionJobConfig workflowDefinitionJobConfig, Exception e) throws Exception {
        ExecutionStatus status;
        if (e instanceof RequiredAgentOfflineException) {
            if (workflowContext.isReschedulable()) {
                String eventName = "Workflow [" + workflowContext.getWorkflowCaseId() + "], Job [" + workflowDefinitionJobConfig.getId() + "]";
                workflowContext.rescheduleActivity(eventName);
                status = ExecutionStatus.EXECUTING;
            } else {
                workflowContext.handleJobInitializationFailure(workflowDefinitionJobConfig, e);
                status = ExecutionStatus.CLOSED;
            }
        } else {
            workflowContext.handleJobInitializationFailure(workflowDefinitionJobConfig, e);
            status = ExecutionStatus.CLOSED;
        }
        return status;
    }

    protected ExecutionStatus executeJobIteration(UBuildWorkflowExecutionContext workflowContext, WorkflowDefinitionJobConfig workflowDefinitionJobConfig) throws RequiredAgentOfflineException, Exception {
        JobIterationPlan iterationPlan = workflowDefinitionJobConfig.getJobIterationPlan();
        if (iterationPlan == null) {
            throw new Exception("ParallelJobIterationActivity only executes iterated jobs.");
        }
        int iterations = iterationPlan.getIterations();
        // A sequential plan gets a limit of 1, so its iterations run one after another, each
        // started by the close of the one before.
        int maxInParallel = iterationPlan.isParallelIteration() ? iterationPlan.getMaxParallelJobs() : 1;
        Agent[] agents = null;
        // For an agent-pool plan the number of iterations is the number of selected agents, one
        // iteration per agent, and the plan's own count is ignored. A null agent array gives 0
        // iterations.
        if (iterationPlan instanceof AgentPoolJobIterationPlan) {
            agents = this.getAgentsForDynamicIteration(workflowContext, workflowDefinitionJobConfig);
            iterations = agents == null ? 0 : agents.length;
        }
        // Stored before any child starts, since childClosed compares the started count against it.
        this.setIterations(iterations);
        return this.executeJobIterationWithAgents(workflowContext, workflowDefinitionJobConfig, iterations, maxInParallel, agents);
    }

    protected Agent[] getAgentsForDynamicIteration(UBuildWorkflowExecutionContext workflowContext, WorkflowDefinitionJobConfig workflowDefinitionJobConfig) throws Exception {
        AgentSelector agentSelector = workflowContext.getAgentSelectorForJobIteration(workflowDefinitionJobConfig, null, 1);
        // Any error while reading the selected agents is rethrown as a plain Exception carrying
        // only the formatted class and message.
        try {
            Agent[] agents = agentSelector.getSelectedAgents();
            return agents;
        }
        catch (Exception e) {
            throw new Exception("Agent filter for dynamic iteration had a error: " + ExceptionFormatter.format(e));
        }
    }

    protected ExecutionStatus executeJobIterationWithAgents(UBuildWorkflowExecutionContext workflowContext, WorkflowDefinitionJobConfig workflowDefinitionJobConfig, int iterations, int maxInParallel, Agent[] agents) throws RequiredAgentOfflineException, Exception {
        ExecutionStatus status = null;
        // Zero iterations, for example an agent pool with no matching agents, close the activity
        // at once without creating children.
        if (iterations == 0) {
            status = ExecutionStatus.CLOSED;
        } else {
            WorkflowDefinitionJobConfigActivity childActivity = this.getChildActivity();
            ExecutionContext executionContext = workflowContext.getExecutionContext();
            int iterationsStarted = 0;
            List<ExecutionContext> contextsToStart = new ArrayList<ExecutionContext>();
            // Contexts are created for every iteration, started or not, so that
            // executeNextIteration can later find a waiting one by its number. With 5 iterations
            // and a limit of 2, contexts 1 to 5 are created but only 1 and 2 are started, which
            // leaves 3 to 5 for childClosed.
            for (int iteration = 1; iteration <= iterations; ++iteration) {
                Long agentId = null;
                if (agents != null) {
                    // Iteration n runs on agents[n - 1], so the array must hold at least as many
                    // agents as there are iterations.
                    Agent agent = agents[iteration - 1];
                    agentId = agent.getId();
                }
                ExecutionContext childContext = this.createChildIterationExecutionContext(executionContext, childActivity, iteration, agentId);
                // a limit of -1 starts every iteration at once
                if (iteration > maxInParallel && maxInParallel != -1) continue;
                contextsToStart.add(childContext);
                ++iterationsStarted;
            }
            // childClosed reads these counters to decide what to start next, so they are stored
            // before any child starts.
            this.setIterationsStarted(iterationsStarted);
            this.setIterationsCompleted(0);
            for (ExecutionContext contextToStart : contextsToStart) {
                contextToStart.executeActivityAsync();
            }
            status = ExecutionStatus.EXECUTING;
        }
        return status;
    }

    /**
     * Enforces the single-child rule that getChildActivity relies on: a second child, or any other
     * activity type, is rejected.
     */
    public void addChild(Activity activity) {
        if (!this.getChildren().isEmpty()) {
            throw new IllegalArgumentException(this.toString() + " can only have one child.");
        }
        if (!(activity instanceof WorkflowDefinitionJobConfigActivity)) {
            throw new IllegalArgumentException(this.toString() + " must have a JobActivity child.");
        }
        super.addChild(activity);
    }

    /**
     * The agent id, which is null unless iterating over an agent pool, and the 1-based iteration
     * number are set on a workflow context wrapping the new child context.
     */
    protected ExecutionContext createChildIterationExecutionContext(ExecutionContext executionContext, Activity childActivity, int iteration, Long agentId) throws Exception {
        ExecutionContext childContext = executionContext.createChild(childActivity);
        UBuildWorkflowExecutionContext childWorkflowContext = this.createContext(childContext);
        childWorkflowContext.setAgentId(agentId);
        childWorkflowContext.setJobIteration(iteration);
        return childContext;
    }

    /**
     * Called as each child closes. Continuing the 5-and-2 example, the first close makes completed
     * 1 and, since started 2 is below 5, starts iteration 3. Started reaches 5 after the third
     * close, so the later closes only count. The fifth close finds all children closed and closes
     * this activity.
     */
    protected void childClosed(ExecutionContext executionContext, ExecutionContext closedExecutionContext) {
        int iterations = this.getIterations();
        int iterationsStarted = this.getIterationsStarted();
        int iterationsCompleted = this.getIterationsCompleted();
        ++iterationsCompleted;
        this.setIterationsCompleted(iterationsCompleted);
        String completedIteration = closedExecutionContext.getRuntimeProperty("job.iteration");
        log.debug("Iteration " + completedIteration + " complete.");
        log.debug(iterationsCompleted + " iterations of " + iterations + " completed.");
        if (iterationsStarted < iterations) {
            // The started count is raised inside executeNextIteration, and only when a context
            // with that iteration number is found and started.
            this.executeNextIteration(executionContext, iterationsStarted + 1);
        }
        this.closeActivityIfIterationsAreComplete(executionContext);
    }

    protected void executeNextIteration(ExecutionContext executionContext, int iteration) {
        String iterationToExecute = String.valueOf(iteration);
        WorkflowDefinitionJobConfigActivity childActivity = this.getChildActivity();
        List<ExecutionContext> childExecutionContexts = executionContext.getContextsFor(childActivity);
        // Matches the child's "job.iteration" runtime property as a string, so "3" picks the
        // context for iteration 3. At most one context is started per call.
        for (ExecutionContext childExecutionContext : childExecutionContexts) {
            String childIteration = childExecutionContext.getRuntimeProperty("job.iteration");
            if (!iterationToExecute.equals(childIteration)) continue;
            log.trace("Executing iteration " + iterationToExecute);
            try {
                childExecutionContext.executeActivityAsync();
                this.setIterationsStarted(this.getIterationsStarted() + 1);
            }
            catch (Exception e) {
                log.error("Unable to execute job iteration", e);
                // A failed start is logged and rethrown unchecked, and the started count is left
                // unchanged.
                throw new RuntimeException(e);
            }
            break;
        }
    }

    protected void closeActivityIfIterationsAreComplete(ExecutionContext executionContext) {
        // Acts only once all children are closed and this context is not yet CLOSED or FAULTING. A
        // faulted child turns the activity FAULTING before it closes; otherwise its current status
        // is kept.
        if (this.areAllChildrenClosed(executionContext) && !executionContext.getExecutionStatus().equals(ExecutionStatus.CLOSED) && !executionContext.getExecutionStatus().equals(ExecutionStatus.FAULTING)) {
            if (this.areAnyChildrenFaulted(executionContext)) {
                executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
            }
            log.trace("Job iteration activity complete with status " + executionContext.getExecutionStatus());
            executionContext.closeActivity();
        }
    }

    protected WorkflowDefinitionJobConfigActivity getChildActivity() {
        List<Activity> children = this.getChildren();
        if (children.size() != 1) {
            throw new RuntimeException("Unexpected number of children for " + this.toString() + ": " + children.size());
        }
        Activity childActivity = children.get(0);
        if (!(childActivity instanceof WorkflowDefinitionJobConfigActivity)) {
            throw new RuntimeException("Unexpected child activity for " + this.toString() + ": " + childActivity);
        }
        return (WorkflowDefinitionJobConfigActivity)childActivity;
    }

    protected Long getWorkflowDefinitionJobConfigId() {
        return Long.valueOf(this.getProperty("workflow.definition.job.config.id"));
    }

    protected WorkflowDefinitionJobConfig getWorkflowDefinitionJobConfig() throws PersistenceException {
        Long id = this.getWorkflowDefinitionJobConfigId();
        return WorkflowDefinitionJobConfigFactory.getInstance().restore(id);
    }

    /**
     * The counts are held as string properties of the activity, parsed on each read and rewritten
     * on each change.
     */
    protected int getIterations() {
        return Integer.valueOf(this.getProperty("job.iteration.count"));
    }

    protected void setIterations(int iterations) {
        this.setProperty("job.iteration.count", String.valueOf(iterations));
    }

    protected int getIterationsStarted() {
        return Integer.valueOf(this.getProperty("job.iterations.started"));
    }

    protected void setIterationsStarted(int iterationsStarted) {
        this.setProperty("job.iterations.started", String.valueOf(iterationsStarted));
    }

    protected int getIterationsCompleted() {
        return Integer.valueOf(this.getProperty("job.iterations.completed"));
    }

    protected void setIterationsCompleted(int iterationsCompleted) {
        this.setProperty("job.iterations.completed", String.valueOf(iterationsCompleted));
    }
}
