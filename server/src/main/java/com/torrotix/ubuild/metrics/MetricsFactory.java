/*
 * Single entry point for reading build metrics, where each public method packs a request into a
 * GenericNonPersistentDelegate and runs it through the UnitOfWork returned by
 * UnitOfWork.getCurrent(). A request names Metrics.class, a method-name string and an array of
 * parameter types, followed by the arguments, and the method casts whatever executeDelegate
 * returns to its own result type. The class keeps no state of its own apart from the shared
 * instance, so its methods can be called in any order; a PersistenceException passes straight to
 * the caller.
 */
package com.torrotix.ubuild.metrics;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Calendar;

public class MetricsFactory {
	
	/**
	 * Created eagerly during class initialisation, so getInstance always returns this same object
	 * and needs no locking.
	 */
	private static final MetricsFactory instance = new MetricsFactory();
	
	public static MetricsFactory getInstance(){
		return instance;
	}
	
	private MetricsFactory(){
	}
	
	/**
	 * No-argument metric, so the Class array is empty. The cast fails with ClassCastException if
	 * the result is not an AgentTotalUsage array.
	 */
	public AgentTotalUsage[] getAgentTotalUsage() throws PersistenceException{
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
        		"getAgentTotalUsage", new Class[] {});
        return (AgentTotalUsage[]) uow.executeDelegate(delegate);
	}
	
	public JobsPerDayPerAgent[] getJobsPerDayPerAgent() throws PersistenceException{
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
        		"getJobsPerDayPerAgent", new Class[] {});
        return (JobsPerDayPerAgent[]) uow.executeDelegate(delegate);
	}

	/**
	 * The project Handle is forwarded unchanged; Handle.class in the type array sits at the same
	 * position as the projectHandle argument that follows it.
	 */
	public WorkflowRunTime[] getWorkflowRunTimesForProject(Handle projectHandle) throws PersistenceException{
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
        		"getWorkflowRunTimesForProject", new Class[] { Handle.class }, projectHandle);
        return (WorkflowRunTime[]) uow.executeDelegate(delegate);
	}
	
	/**
	 * Build times come back as WorkflowRunTime records too, under the delegate name
	 * getBuildTimesForProject.
	 */
	public WorkflowRunTime[] getBuildTimesForProject(Handle projectHandle) throws PersistenceException{
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
        		"getBuildTimesForProject", new Class[] { Handle.class }, projectHandle);
        return (WorkflowRunTime[]) uow.executeDelegate(delegate);
	}
	
	public WorkflowRunTime[] getWorkflowRunTimesForWorkflow(Handle wfHandle) throws PersistenceException{
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
        		"getWorkflowRunTimesForWorkflow", new Class[] { Handle.class }, wfHandle);
        return (WorkflowRunTime[]) uow.executeDelegate(delegate);
	}
	
	/**
	 * Builds a start instant from a Calendar in the default time zone with year 1970,
	 * Calendar.MONTH 1, day 1 and time 0:00:00, then hands its millisecond value to the
	 * two-argument overload. Fields not set here, such as MILLISECOND, keep their values from
	 * Calendar.getInstance().
	 */
	public WorkflowResultSummary getWorkflowResultSummaryForWorkflow(Handle wfHandle) throws PersistenceException{
	    Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.YEAR, 1970);
	    cal.set(Calendar.MONTH, 1);
	    cal.set(Calendar.DAY_OF_MONTH, 1);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    return getWorkflowResultSummaryForWorkflow(wfHandle, cal.getTimeInMillis());
	}
	
	/**
	 * Two parameters, so the type array lists Handle.class then long.class, matching wfHandle and
	 * startTimeInMillis in order; the result is a single summary, not an array.
	 */
	public WorkflowResultSummary getWorkflowResultSummaryForWorkflow(Handle wfHandle, long startTimeInMillis) throws PersistenceException{
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
                "getWorkflowResultSummaryForWorkflow", new Class[] { Handle.class, long.class }, wfHandle, startTimeInMillis);
        return (WorkflowResultSummary) uow.executeDelegate(delegate);
	}

	/**
	 * The delegate is given the name getBuildPerDay, which differs from this method's own name;
	 * only that string travels with the request.
	 */
	public SeriesDataPoint[] getBuildsPerDay() throws PersistenceException{
		UnitOfWork uow = UnitOfWork.getCurrent();
		GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
				"getBuildPerDay", new Class[] {});
        return (SeriesDataPoint[]) uow.executeDelegate(delegate);
	}
	
	public SeriesDataPoint[] getBuildsPerDayForProject(Handle projectHandle) throws PersistenceException{
		UnitOfWork uow = UnitOfWork.getCurrent();
		GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
				"getBuildPerDayForProject", new Class[] { Handle.class }, projectHandle);
        return (SeriesDataPoint[]) uow.executeDelegate(delegate);
	}
	
	public SeriesDataPoint[] getBuildsPerDayForWorkflow(Handle wfHandle) throws PersistenceException{
		UnitOfWork uow = UnitOfWork.getCurrent();
		GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
				"getBuildPerDayForWorkflow", new Class[] { Handle.class }, wfHandle);
        return (SeriesDataPoint[]) uow.executeDelegate(delegate);
	}
	
	public IssuesPerDay[] getIssuesPerDayForProject(Handle projectHandle) throws PersistenceException {
		UnitOfWork uow = UnitOfWork.getCurrent();
		GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
				"getIssuesPerDayForProject", new Class[] { Handle.class }, projectHandle);
        return (IssuesPerDay[]) uow.executeDelegate(delegate);
	}
	
	/**
	 * Averages come back as SeriesDataPoint arrays, like the build counts above; the three
	 * variants differ only in their scope argument and delegate name.
	 */
	public SeriesDataPoint[] getAvgBuildTimesPerDay() throws PersistenceException {
		UnitOfWork uow = UnitOfWork.getCurrent();
		GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
				"getAvgBuildTimesPerDay", new Class[] { });
        return (SeriesDataPoint[]) uow.executeDelegate(delegate);
	}
	
	public SeriesDataPoint[] getAvgBuildTimesPerDayForProject(Handle project) throws PersistenceException {
		UnitOfWork uow = UnitOfWork.getCurrent();
		GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
				"getAvgBuildTimesPerDayForProject", new Class[] { Handle.class }, project);
        return (SeriesDataPoint[]) uow.executeDelegate(delegate);
	}
	
	public SeriesDataPoint[] getAvgBuildTimesPerDayForWorkflow(Handle workflow) throws PersistenceException {
		UnitOfWork uow = UnitOfWork.getCurrent();
		GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Metrics.class,
				"getAvgBuildTimesPerDayForWorkflow", new Class[] { Handle.class }, workflow);
        return (SeriesDataPoint[]) uow.executeDelegate(delegate);
	}
	
}
