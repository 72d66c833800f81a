package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.property.Property;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for the support logic required by jobs to iterate N times with different properties.
 */
public interface JobIterationPlan extends Serializable {
    /**
     * Name of the top-level fragment iteration property.
     */
    public final static String JOB_ITERATION_PROPERTY = "ubuild.job.iteration";

    /**
     * Name of the iteration name property.
     */
    public final static String JOB_ITERATION_NAME_PROPERTY = "ubuild.job.iteration.name";

    /**
     * Indicates if iterations must be run an the unique agents.
     * If true, enforces that the iterations must be run on unique agents
     * @return <b>true</b> iterations must be run on unique agents
     */
    public boolean isRunningOnUniqueAgents();

    /**
     * Sets if iterations must be run an the unique agents.
     * If true, enforces that the iterations must be run on unique agents
     * @param runningOnUniqueAgents <b>true</b> iterations must be run on unique agents
     */
    public void setRunningOnUniqueAgents(boolean runningOnUniqueAgents);

    /**
     * Retrieves the number of planned iterations.
     *
     * @return the int number of iterations
     */
    public int getIterations();

    /**
     * Rules whether this job can be iterated over to run parallel instances.  If false, only one
     * job is allowed to run at a time.
     *
     * @return <b>true</b>  if more than one iteration is allowed to be run at a time.
     */
    public boolean isParallelIteration();

    /**
     * Specifies if this job can be iterated over to run parallel instances.  If false, only one
     * job is allowed to run at a time.
     *
     * @param parallelIteration <b>true</b> if more than one iteration is allowed to be run at a time.
     */
    public void setParallelIteration(boolean parallelIteration);

    /**
     * Retrieves the max number of iterations parallel-ized at any given time.
     *
     * @return the int max number of parallel jobs
     */
    public int getMaxParallelJobs();

    /**
     * Sets the max number of iterations parallel-ized at any given time.
     *
     * @param maxParallelJobs int number of max parallel jobs
     */
    public void setMaxParallelJobs(int maxParallelJobs);

    /**
     * Retrieves the name associated with the iteration.
     *
     * @param iteration int iteration serial number
     * @return the String name of the iteration
     */
    public String getIterationName(int iteration);

    /**
     * Retrieves the properties associated with the iteration.
     *
     * @param iteration index of iteration
     * @return List of Properties assigned to the iteration
     */
    public List<Property> getIterationProperties(int iteration);

    /**
     * Retrieves the iteration property's value for the property name and iteration.
     *
     * @param iteration id of the iterative instance to get the property
     * @param propertyName property name to get the value from
     * @return Property for the provided name and iteration id
     */
    public Property getIterationProperty(int iteration, String propertyName);

    /**
     * Retrieves the max iteration number with either a name or a unique set of properties.
     *
     * @return the int max iteration number
     */
    public int getMaxIterationWithNameOrProperties();

    /**
     * Sets the iteration name for an iteration.
     *
     * @param iteration int the index of the iterative instance to set the name for
     * @param iterationName String name for the iteration
     */
    public void setIterationName(int iteration, String iterationName);

    /**
     * Sets the properties for the iteration.
     *
     * @param iteration the int iteration id to look for
     * @param properties the List of Property objects for the instance
     */
    public void setIterationProperties(int iteration, List<Property> properties);
}
