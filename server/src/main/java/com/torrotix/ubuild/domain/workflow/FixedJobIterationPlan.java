package com.torrotix.ubuild.domain.workflow;

/**
 * Represents an iteration based on an explicit number of 
 * times to run the job.
 * 
 */
public class FixedJobIterationPlan 
extends AbstractJobIterationPlan {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Defaults to false, so iterations may share an agent unless this is set.
     */
    protected boolean runningOnUniqueAgents = false;
    protected int iterations;
    
    /**
     * Creates an instance for a specific number of iterations.
     * 
     * @param iterations The number of iterations to use.
     */
    public FixedJobIterationPlan(int iterations) {
        super();
        // The constructor accepts only counts of 1 or more. setIterations does no such check.
        if (iterations <= 0) {
            throw new IllegalArgumentException("Iterations must be > 0");
        }
        this.iterations = iterations;
    }

    /**
     * @return the runningOnUniqueAgents
     */
    @Override
    public boolean isRunningOnUniqueAgents() {
        return runningOnUniqueAgents;
    }

    /**
     * @param runningOnUniqueAgents the runningOnUniqueAgents to set
     */
    @Override
    public void setRunningOnUniqueAgents(boolean runningOnUniqueAgents) {
        // Refuses to turn unique agents off for a count of -1. Given the constructor check, that
        // count can only come from setIterations.
        if (iterations == -1 && !runningOnUniqueAgents) {
            throw new IllegalArgumentException(
                "An iteration of -1 must by set to run on unique agents");
        }
        this.runningOnUniqueAgents = runningOnUniqueAgents;
    }

    /**
     * @return the iterations for this plan
     */
    @Override
    public int getIterations() {
        return iterations;
    }
    
    /**
     * @param iterations The iterations to set
     */
    public void setIterations(int iterations) {
        this.iterations = iterations;
    }
    
}
