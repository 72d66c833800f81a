package com.torrotix.ubuild.domain.workflow;

/**
 * Represents an iteration that is run on all of the available agents from 
 * an agent pool.
 * 
 */
public class AgentPoolJobIterationPlan 
extends AbstractJobIterationPlan {

    private static final long serialVersionUID = 1L;
    
    /**
     * Defaults to true, so unless it is changed the plan requires every agent of the pool.
     */
    protected boolean isRequiringAllAgents = true;
    
    public AgentPoolJobIterationPlan() {
        super();
    }

    /**
     * Gets whether this iteration will use different agents for each iteration.
     * 
     * @return True if each iteration will run on a different agent
     */
    @Override
    public boolean isRunningOnUniqueAgents() {
        // Fixed at true. setRunningOnUniqueAgents ignores its argument, so this cannot be changed.
        return true;
    }

    /**
     * Sets whether this iteration will use different agents for each iteration.
     * 
     * @param runningOnUniqueAgents True if this iteration should use different agents
     */
    @Override
    public void setRunningOnUniqueAgents(boolean runningOnUniqueAgents) {
        // ignored
    }

    /**
     * Gets the number of iterations this job will run.
     * 
     * @return -1 as this is a special case iteration
     */
    @Override
    public int getIterations() {
        // -1 is not a count. The exporter writes iterations up to
        // getMaxIterationWithNameOrProperties instead, and an import without a type maps
        // iterations -1 to this class.
        return -1;
    }
    
    /**
     * Gets whether this iteration requires all agents of the agent pool.
     */
    public boolean isRequiringAllAgents() {
        return isRequiringAllAgents;
    }

    /**
     * Sets whether this iteration requires all agents of the agent pool.
     */
    public void setRequiringAllAgents(boolean isRequiringAllAgents) {
        this.isRequiringAllAgents = isRequiringAllAgents;
    }
    
}
