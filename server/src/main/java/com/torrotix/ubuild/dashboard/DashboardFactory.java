package com.torrotix.ubuild.dashboard;

import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Stateless facade for dashboard queries. Each query method builds a GenericNonPersistentDelegate
 * for Dashboard.class, giving a method name, a Class array and the arguments. It then runs the
 * delegate through the caller's current UnitOfWork and casts the result. The name, the Class array
 * and the argument list must stay in step in count, order and type. A result of another type fails
 * the cast with ClassCastException.
 */
public class DashboardFactory  {
    public static DashboardFactory getInstance() {
        return instance;
    }

    /**
     * Created eagerly during class initialisation, so getInstance never returns null even though
     * this field is declared after it.
     */
    private static final DashboardFactory instance = new DashboardFactory();

    /**
     * Private, so getInstance is the only source of an instance.
     */
    private DashboardFactory() {
        super();
    }

    /**
     * @param project Optional
     * @param statusFilter Optional
     * @return StatusSummary[]
     * @throws PersistenceException On error
     */
    public StatusSummary[] getRecentStatusSummaryHistory(
            Project project, Status statusFilter) throws PersistenceException {
        // Leaves the start row null and uses the user's dashboard row count, converted to Integer,
        // as the row count.
        return getStatusSummaryHistory(
                project, statusFilter, null,
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }

    /**
     * @param project Optional
     * @param statusFilter Optional
     * @return StatusSummary[]
     * @throws PersistenceException On error
     */
    public StatusSummary[] getStatusSummaryHistory(
            Project project, Status statusFilter)
        throws PersistenceException {
        // Sends null for both the start row and the row count.
        return getStatusSummaryHistory(project, statusFilter, null, null);
    }

    /**
     * @param project Optional
     * @param statusFilter Optional
     * @param startRow
     * @param rowCount
     * @return StatusSummary[]
     * @throws PersistenceException On error
     */
    public StatusSummary[] getStatusSummaryHistory(
            Project project, Status statusFilter,
            Integer startRow, Integer rowCount)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getStatusSummaryHistory", new Class[] {
                    Project.class, Status.class,
                    Integer.class, Integer.class
                },
                project, statusFilter, startRow, rowCount);
        final StatusSummary[] result =
            (StatusSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * @param projectId
     * @param statusId
     * @return Integer count
     * @throws PersistenceException On error
     */
    public Integer getStatusSummaryHistoryCount(
            Long projectId, Long statusId) throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getStatusSummaryHistoryCount", new Class[] {
                    Long.class, Long.class
                },
                projectId, statusId);
        final Integer result = (Integer) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * Get the current status for a project, for each status type.
     * 
     * @param project Optional, may be null
     * @return StatusSummary[]
     * @throws PersistenceException On error
     */
    public StatusSummary[] getMostRecentSummaryForEachStatus(
            Project project)
        throws PersistenceException {
        // A bare null argument is ambiguous between this overload and the Workflow one and will
        // not compile. Callers with no project must cast, for example (Project) null.
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getMostRecentSummaryForEachStatus", 
                new Class[] { Project.class }, project);
        final StatusSummary[] result =
            (StatusSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the current status for a project, for each status type.
     * 
     * @param project Optional, may be null
     * @return StatusSummary[]
     * @throws PersistenceException On error
     */
    public StatusSummary[] getMostRecentSummaryWithActiveWorkflowForEachStatus(
            Project project)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getMostRecentSummaryWithActiveWorkflowForEachStatus", 
                new Class[] { Project.class }, project);
        final StatusSummary[] result =
            (StatusSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * @param workflow
     * @return StatusSummary[]
     * @throws PersistenceException On error
     */
    public StatusSummary[] getMostRecentSummaryForEachStatus(
            Workflow workflow)
        throws PersistenceException {
        // Shares its target name with the Project overload; only the Workflow.class entry tells
        // them apart.
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getMostRecentSummaryForEachStatus", 
                new Class[] { Workflow.class }, workflow);
        final StatusSummary[] result =
            (StatusSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * @param buildLifeFilter
     * @param project
     * @return QueryResults for BuildLifeWorkflowCaseSummary objects
     * @throws PersistenceException for storage errors
     */
    public QueryResult<BuildLifeWorkflowCaseSummary> restoreForBuildLifeFilterAndProject(Project project, QueryFilter buildLifeFilter) throws PersistenceException {

        UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, "restoreForBuildLifeFilterAndProject", 
                new Class[] { Project.class, QueryFilter.class }, 
                project, buildLifeFilter);

        // The raw QueryResult cast is unchecked, so the element type is not verified here. A wrong
        // element type only shows up when items are read.
        @SuppressWarnings("unchecked")
        QueryResult<BuildLifeWorkflowCaseSummary> result =
            (QueryResult) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    /**
     * @param buildLifeFilter
     * @param workflow
     * @return QueryResults for BuildLifeWorkflowCaseSummary objects
     * @throws PersistenceException for storage errors
     */
    public QueryResult<BuildLifeWorkflowCaseSummary> restoreForBuildLifeFilterAndWorkflow(Workflow workflow, QueryFilter buildLifeFilter) throws PersistenceException {
        UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dashboard.class, "restoreForBuildLifeFilterAndWorkflow", 
                new Class[] { Workflow.class, QueryFilter.class }, 
                workflow, buildLifeFilter);
        
        // Same unchecked cast as restoreForBuildLifeFilterAndProject.
        @SuppressWarnings("unchecked")
        QueryResult<BuildLifeWorkflowCaseSummary> result =
            (QueryResult) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }

    /**
     * @param status
     * @param limit
     * @return ActiveJobDetail[]
     */
    public ActiveJobDetail[] getActiveJobsByStatus(JobStatusEnum status, Integer limit) 
        throws PersistenceException {
        // A null status becomes a one-element array holding null, not a null array. A literal null
        // argument is ambiguous between the two overloads and needs a cast.
        return getActiveJobsByStatus(new JobStatusEnum[] { status }, limit);
    }

    /**
     * @param status
     * @param limit
     * @return ActiveJobDetail[]
     */
    public ActiveJobDetail[] getActiveJobsByStatus(JobStatusEnum[] status, Integer limit)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // JobStatusEnum[] is one argument among two here, so varargs does not spread it.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveJobsByStatus", 
                new Class[] { JobStatusEnum[].class, Integer.class }, status, limit);
        final ActiveJobDetail[] result = 
            (ActiveJobDetail[]) uow.executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Gather only the most recent N buildLife requests.
     * 
     * @return BuildLifeRequestSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeRequestSummary[] getRecentBuildLifeRequestSummaries()
            throws PersistenceException {
        // No project, status or requester filter; only the dashboard row count limits the result.
        return getBuildLifeRequestSummaries(null, null, null, 
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }
    
    /**
     * Gather only the most recent N buildLife requests for a given
     * project ID.
     * 
     * @param projectId
     * @return BuildLifeRequestSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeRequestSummary[] getRecentBuildLifeRequestSummariesForProject(
            Long projectId)
            throws PersistenceException {
        return getBuildLifeRequestSummaries(projectId, null, null,
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }
    
    /**
     * @param projectId
     * @param statusName
     * @param startRow
     * @param rowCount
     * @return BuildLifeRequestSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(
            Long projectId, String statusName, Integer startRow,
            Integer rowCount)
        throws PersistenceException {
        // Delegates with a null requester.
        return getBuildLifeRequestSummaries(projectId, statusName, null, startRow, rowCount);
    }
    
    /**
     * @param projectId
     * @param statusName
     * @param requester
     * @param startRow
     * @param rowCount
     * @return BuildLifeRequestSummary[]
     * @throws PersistenceException
     */
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(
            Long projectId, String statusName, Handle requester, Integer startRow,
            Integer rowCount)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeRequestSummaries", new Class[] { 
                    Long.class, String.class, Handle.class, 
                    Integer.class, Integer.class },
                projectId, statusName, requester, startRow, rowCount);
        final BuildLifeRequestSummary[] result =
            (BuildLifeRequestSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the total number of requests available.
     * 
     * @return Integer count
     * @throws PersistenceException
     */
    public Integer getBuildLifeRequestSummariesCount() 
            throws PersistenceException {
        // All three filters null.
        return getBuildLifeRequestSummariesCount(null, null, null);
    }
    
    /**
     * Get the total number of requests available for this project.
     * 
     * @param projectId
     * @param statusName
     * @return Integer count
     * @throws PersistenceException
     */
    public Integer getBuildLifeRequestSummariesCount(
            Long projectId, String statusName)
            throws PersistenceException {
        // Delegates with a null requester.
        return getBuildLifeRequestSummariesCount(projectId, statusName, null);
    }
    
    /**
     * @param projectFilter
     * @param statusName
     * @param requester
     * @return Integer count
     * @throws PersistenceException
     */
    public Integer getBuildLifeRequestSummariesCount(
            Long projectFilter, String statusName, Handle requester)
            throws PersistenceException {
        // The initial null is always replaced by the delegate result before return.
        Integer result = null;

        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                    Dashboard.class,
                    "getBuildLifeRequestSummariesCount",
                    new Class[] { Long.class, String.class, Handle.class },
                    projectFilter, statusName, requester);
        
        result = (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the buildLife requests for this project.
     * 
     * @param projectId
     * @param workflowId
     * @param statusName
     * @param requester
     * @param stamp
     * @param beforeDate
     * @param afterDate
     * @param propertyFilter
     * @param startRow
     * @param rowCount
     * @return BuildLifeRequestSummary[]
     * @throws PersistenceException
     */
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(
            Long projectId, Long workflowId, String statusName, 
            Handle requester, String stamp, Date beforeDate, Date afterDate, Map<String, String> propertyFilter, 
            Integer startRow, Integer rowCount)
        throws PersistenceException {
        // The check runs before the unit of work is fetched, so a reversed range fails without
        // building a delegate. beforeDate is treated as the early end and afterDate as the late
        // end.
        validateDateRange(beforeDate, afterDate);
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeRequestSummaries", new Class[] { 
                    Long.class, Long.class, String.class,
                    Handle.class, String.class, Date.class, Date.class, Map.class, 
                    Integer.class, Integer.class },
                projectId, workflowId, statusName, requester, stamp, beforeDate, afterDate, 
                propertyFilter,
                startRow, rowCount);
        final BuildLifeRequestSummary[] result =
            (BuildLifeRequestSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get a report of all builds for a given buildLife.
     * 
     * @param buildLifeId
     * @return BuildLifeSummary
     * @throws PersistenceException
     */
    public BuildLifeSummary getBuildLifeSummary(Long buildLifeId)
    throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class, "getBuildLifeSummary", 
                new Class[] { Long.class }, 
                buildLifeId);
    final BuildLifeSummary result =
        (BuildLifeSummary) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get a report of all builds for each buildLife in this project.
     * 
     * @param project Optional
     * @param workflow Optional
     * @param propertyFilter stamp filter
     * @param start
     * @param rowCount
     * @return List of BuildLifeSummary objects
     * @throws PersistenceException
     */
    public BuildLifeSummary[] getBuildLifeSummariesForProjectWithStamp(
            Project project, Workflow workflow, String propertyFilter,
            Integer start, Integer rowCount)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // The target name is shared with getBuildLifeSummariesForProjectWithStampAndStatus and
        // getBuildLifeSummariesWithProperties. Only their Class arrays, with 5, 6 and 7 entries,
        // tell them apart, so adding or reordering a type changes which target is used.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeSummaries", 
                new Class[] {
                        Project.class, Workflow.class, String.class,
                        Integer.class, Integer.class
                    },
                project, workflow, propertyFilter,
                start, rowCount);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get a report of all builds for each buildLife in this project, filtered
     * only by the latest status.
     * 
     * @param project Optional
     * @param workflow Optional
     * @param propertyFilter stamp filter
     * @param statusFilter Filters on the latest status of the build life
     * @param start
     * @param rowCount
     * @return List of BuildLifeSummary objects
     * @throws PersistenceException
     */
    public BuildLifeSummary[] getBuildLifeSummariesForProjectWithStampAndStatus(
            Project project, Workflow workflow, String propertyFilter, 
            Status statusFilter,
            Integer start, Integer rowCount)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // The Status filter sits between the stamp filter and the paging arguments, matching the
        // six-entry Class array.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeSummaries", 
                new Class[] {
                        Project.class, Workflow.class, String.class,
                        Status.class, Integer.class, Integer.class
                    },
                project, workflow, propertyFilter,
                statusFilter, start, rowCount);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get a report of all active builds for each buildLife in this project.
     * 
     * @param project Optional
     * @param workflow Optional
     * @param propertyFilter stamp filter
     * @param start
     * @param rowCount
     * @return List of BuildLifeSummary objects
     * @throws PersistenceException
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesForProjectWithStamp(
            Project project, Workflow workflow, String propertyFilter,
            Integer start, Integer rowCount)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // Shares "getActiveBuildLifeSummaries" with the StampAndStatus and WithProperties
        // variants; the Class array arity selects among them.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveBuildLifeSummaries", 
                new Class[] {
                        Project.class, Workflow.class, String.class,
                        Integer.class, Integer.class
                    },
                project, workflow, propertyFilter,
                start, rowCount);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get a report of all active builds for each buildLife in this project.
     * 
     * @param project Optional
     * @param workflow Optional
     * @param propertyFilter stamp filter
     * @param statusFilter Filters on the latest status of the build life
     * @param start
     * @param rowCount
     * @return List of BuildLifeSummary objects
     * @throws PersistenceException
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesForProjectWithStampAndStatus(
            Project project, Workflow workflow, String propertyFilter, 
            Status statusFilter,
            Integer start, Integer rowCount)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveBuildLifeSummaries", 
                new Class[] {
                        Project.class, Workflow.class, String.class,
                        Status.class, Integer.class, Integer.class
                    },
                project, workflow, propertyFilter,
                statusFilter, start, rowCount);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * Get active build stamps, optionally filtered by name, status, or property values
     * @param project Optional
     * @param workflow Optional
     * @param beforeDate earlier end of the date range
     * @param afterDate later end of the date range
     * @param stamp
     * @param statusFilter
     * @param propertyFilter
     * @param start
     * @param rowCount
     * @return BuildLifeSummary[]
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesWithDates(
            Project project, Workflow workflow, Date beforeDate, Date afterDate, String stamp,
            String statusFilter, Map<String, String> propertyFilter,
            Integer start, Integer rowCount)
        throws PersistenceException {
        // beforeDate is checked as the earlier end and afterDate as the later end, matching the
        // Javadoc.
        validateDateRange(beforeDate, afterDate);
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveBuildLifeSummariesByDates", 
                new Class[] {
                        Project.class, Workflow.class, Date.class, Date.class,
                        String.class, String.class, Map.class,
                        Integer.class, Integer.class
                    },
                project, workflow, beforeDate, afterDate, stamp, 
                statusFilter, propertyFilter, start, rowCount);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * Find all build results, optionally filtered by name, status, or property values
     * @param project Optional
     * @param workflow Optional
     * @param beforeDate earlier end of the date range
     * @param afterDate later end of the date range
     * @param stamp
     * @param statusFilter
     * @param propertyFilter
     * @param start
     * @param rowCount
     * @return BuildLifeSummary[]
     */
    public BuildLifeSummary[] getBuildLifeSummariesWithDates(
            Project project, Workflow workflow, Date beforeDate, Date afterDate, String stamp,
            String statusFilter, Map<String, String> propertyFilter,
            Integer start, Integer rowCount)
        throws PersistenceException {
        // Same date check as getActiveBuildLifeSummariesWithDates.
        validateDateRange(beforeDate, afterDate);
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeSummariesByDates", 
                new Class[] {
                        Project.class, Workflow.class, Date.class, Date.class,
                        String.class, String.class, Map.class,
                        Integer.class, Integer.class
                    },
                project, workflow, beforeDate, afterDate, stamp, 
                statusFilter, propertyFilter, start, rowCount);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Query the database for all preflight build lives in the system.
     * Extra filtering can be performed using parameters of any value.
     * @param projectFilter Optional
     * @param workflowFilter Optional
     * @param statusFilter Optional
     * @param stampFilter Optional
     * @param beforeDate Optional
     * @param afterDate Optional
     * @return BuildLifeSummary[]
     * @throws PersistenceException
     */
    public BuildLifeSummary[] getPreflightBuildLifeSummariesWithDates(
            Project projectFilter, Workflow workflowFilter, Status statusFilter,
            String stampFilter, Date beforeDate, Date afterDate)
        throws PersistenceException {
        // Either date may be null; the range is checked only when both are set.
        validateDateRange(beforeDate, afterDate);
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getPreflightBuildLifeSummariesWithDates", 
                new Class[] {
                        Project.class, Workflow.class, Status.class, String.class,
                        Date.class, Date.class
                    },
                projectFilter, workflowFilter, statusFilter, stampFilter,
                beforeDate, afterDate);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * Get a report of all builds for each buildLife in this project.
     * Filter for build parameter values.
     * 
     * @param project Optional
     * @param workflow Optional
     * @param stamp
     * @param status
     * @param propertyFilter filtering on property values
     * @param start
     * @param rowCount
     * @return List of BuildLifeSummary objects
     * @throws PersistenceException
     */
    public BuildLifeSummary[] getBuildLifeSummariesWithProperties(
            Project project, Workflow workflow, String stamp, Status status,
            Map<String, String> propertyFilter, Integer start, Integer rowCount)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeSummaries", 
                new Class[] { 
                    Project.class, Workflow.class, String.class, Status.class,
                    Map.class, Integer.class, Integer.class }, 
                project, workflow, stamp, status, propertyFilter, start, rowCount);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get a report of all active builds for each buildLife in this project.
     * Filter for build parameter values.
     * 
     * @param project Optional
     * @param workflow Optional
     * @param stamp
     * @param status
     * @param propertyFilter filtering on property values
     * @param start
     * @param rowCount
     * @return List of BuildLifeSummary objects
     * @throws PersistenceException
     */
    public BuildLifeSummary[] getActiveBuildLifeSummariesWithProperties(
            Project project, Workflow workflow, String stamp, Status status,
            Map<String, String> propertyFilter, Integer start, Integer rowCount)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveBuildLifeSummaries", 
                new Class[] { 
                    Project.class, Workflow.class, String.class, Status.class,
                    Map.class, Integer.class, Integer.class }, 
                project, workflow, stamp, status, propertyFilter, start, rowCount);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the total number of buildLives for this provided
     * project.
     * 
     * @param projectId Optional
     * @param workflowId Optional
     * @param buildLifePropFilter stamp filter
     * @return Integer
     * @throws PersistenceException
     */
    public Integer getBuildLifeSummariesCount(
            Long projectId, Long workflowId, String buildLifePropFilter)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // The three count overloads share this target name and differ only by arity. Status is
        // sent as an id here, while the list queries take Status objects.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeSummariesCount", 
                new Class[] {
                        Long.class, Long.class, String.class
                    },
                projectId, workflowId, buildLifePropFilter);
        final Integer result =
            (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the total number of buildLives for this provided
     * project.
     * 
     * @param projectId Optional
     * @param workflowId Optional
     * @param propertyFilter stamp filter
     * @param statusId filter on the most recent status
     * @return Integer
     * @throws PersistenceException
     */
    public Integer getBuildLifeSummariesCount(
            Long projectId, Long workflowId, String propertyFilter,
            Long statusId)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeSummariesCount", 
                new Class[] {
                        Long.class, Long.class, String.class, Long.class
                    },
                projectId, workflowId, propertyFilter, statusId);
        final Integer result =
            (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the total number of buildLives for this provided
     * project.
     * 
     * @param projectId Optional
     * @param workflowId Optional
     * @param propertyFilter stamp filter
     * @param statusId filter on the most recent status
     * @param adicFilter filter on property values
     * @return Integer
     * @throws PersistenceException
     */
    public Integer getBuildLifeSummariesCount(
            Long projectId, Long workflowId, String propertyFilter, Long statusId,
            Map<String, String> adicFilter)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeSummariesCount", 
                new Class[] {
                        Long.class, Long.class, String.class, Long.class, Map.class
                    },
                projectId, workflowId, propertyFilter, statusId, adicFilter);
        final Integer result =
            (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the total number of active buildLives for this provided
     * project.
     * 
     * @param projectId Optional
     * @param workflowId Optional
     * @param buildLifePropFilter stamp filter
     * @return Integer
     * @throws PersistenceException
     */
    public Integer getActiveBuildLifeSummariesCount(
            Long projectId, Long workflowId, String buildLifePropFilter)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // Same arity-based overloading as getBuildLifeSummariesCount, on the active target.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveBuildLifeSummariesCount", 
                new Class[] {
                        Long.class, Long.class, String.class
                    },
                projectId, workflowId, buildLifePropFilter);
        final Integer result =
            (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the total number of active buildLives for this provided
     * project.
     * 
     * @param projectId Optional
     * @param workflowId Optional
     * @param propertyFilter stamp filter
     * @param statusId filter on the most recent status
     * @return Integer
     * @throws PersistenceException
     */
    public Integer getActiveBuildLifeSummariesCount(
            Long projectId, Long workflowId, String propertyFilter,
            Long statusId)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveBuildLifeSummariesCount", 
                new Class[] {
                        Long.class, Long.class, String.class, Long.class
                    },
                projectId, workflowId, propertyFilter, statusId);
        final Integer result =
            (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the total number of active buildLives for this provided
     * project.
     * 
     * @param projectId Optional
     * @param workflowId Optional
     * @param propertyFilter stamp filter
     * @param statusId filter on the most recent status
     * @param adicFilter filter on property values
     * @return Integer
     * @throws PersistenceException
     */
    public Integer getActiveBuildLifeSummariesCount(
            Long projectId, Long workflowId, String propertyFilter, 
            Long statusId, Map<String, String> adicFilter)
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getActiveBuildLifeSummariesCount",
                new Class[] {
                    Long.class, Long.class, String.class, Long.class, Map.class
                },
                projectId, workflowId, propertyFilter, statusId, adicFilter);
        final Integer result =
            (Integer) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * @return BuildLifeActivitySummary[]
     * @throws PersistenceException On error
     * @deprecated
     */
    @Deprecated
    public BuildLifeActivitySummary[] restoreRunningBuildLifeActivitySummaries()
        throws PersistenceException {
        // Chains through restoreActiveBuildLifeActivitySummaries to
        // getActiveBuildLifeActivitySummaries. It therefore returns the active summaries, not the
        // ones from getRunningBuildLifeActivitySummaries.
        return restoreActiveBuildLifeActivitySummaries();
    }
    
    /**
     * @return BuildLifeActivitySummary[]
     * @throws PersistenceException On error
     * @deprecated
     */
    @Deprecated
    public BuildLifeActivitySummary[] restoreActiveBuildLifeActivitySummaries()
        throws PersistenceException {
        return getActiveBuildLifeActivitySummaries();
    }
    
    /**
     * @return BuildLifeActivitySummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeActivitySummary[] getRunningBuildLifeActivitySummaries()
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                    Dashboard.class,
                    "getRunningBuildLifeActivitySummaries",
                    new Class[] {});
        final BuildLifeActivitySummary[] result =
            (BuildLifeActivitySummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * @return BuildLifeActivitySummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeActivitySummary[] getActiveBuildLifeActivitySummaries()
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                    Dashboard.class,
                    "getActiveBuildLifeActivitySummaries",
                    new Class[] {});
        final BuildLifeActivitySummary[] result =
            (BuildLifeActivitySummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Gather only the most recent N builds.
     * 
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries()
            throws PersistenceException {
        // No project or start row; the dashboard row count is the limit.
        return getBuildLifeWorkflowSummaries(null, null,
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }

    /**
     * Gather only the most recent N builds for a given
     * project ID.
     * 
     * @param projectId
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesForProject(
            Long projectId)
            throws PersistenceException {
        return getBuildLifeWorkflowSummaries(projectId, null,
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }
    
    /**
     * Get the most recent build summary (excludes PREFLIGHT in result set).
     * 
     * @param projectId Optional
     * @param start
     * @param rowCount
     * @return BuildLifeWorkflowCaseSummary[]
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries(
            Long projectId, Integer start, Integer rowCount) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // The last slot is declared as boolean.class but carries a boxed Boolean. FALSE is what
        // sets this apart from getAllBuildLifeWorkflowSummaries, which sends TRUE to the same
        // target so that PREFLIGHT results are included. A null status fills the String slot so
        // both share the five-argument signature. A call with a literal null for both start and
        // rowCount is ambiguous with the Date overload and needs a cast.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummaries", 
                new Class[] {
                        Long.class, String.class, 
                        Integer.class, Integer.class, boolean.class },
                projectId, null, start, rowCount, Boolean.FALSE);
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the most recent build summary (excludes PREFLIGHT in result set).  Used when start/row paging is not used.
     * 
     * @param projectId Optional
     * @param startDate 
     * @param endDate
     * @return BuildLifeWorkflowCaseSummary[]
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries(
            Long projectId, Date startDate, Date endDate) 
        throws PersistenceException {
        validateDateRange(startDate, endDate);
        // Four arguments select a different target signature from the paged overload, even though
        // the name is the same.
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummaries", 
                new Class[] {
                        Long.class, Date.class, Date.class, boolean.class },
                projectId, startDate, endDate, Boolean.FALSE);
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * @param workflowId
     * @param start
     * @param rowCount
     * @return BuildLifeWorkflowCaseSummary[]
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesByWorkflow(
            Long workflowId, Integer start, Integer rowCount) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummariesByWorkflow", 
                new Class[] {
                        Long.class, Integer.class, Integer.class, boolean.class },
                workflowId, start, rowCount, Boolean.FALSE);
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * @param workflowId
     * @param start
     * @param rowCount
     * @return BuildLifeWorkflowCaseSummary[]
     */
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesByOriginatingWorkflow(
            Long workflowId, Integer start, Integer rowCount) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummariesByOriginatingWorkflow", 
                new Class[] {
                        Long.class, Integer.class, Integer.class, boolean.class },
                workflowId, start, rowCount, Boolean.FALSE);
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get a total count of BuildLives.
     * @param projectId
     * @return Integer
     * @throws PersistenceException On error
     */
    public Integer getBuildLifeWorkflowSummaryCount(
            Long projectId) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // Excludes PREFLIGHT and has no status slot, so its signature differs from the one used by
        // getAllBuildLifeWorkflowSummaryCount.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummariesCount", 
                new Class[] { Long.class, boolean.class },
                projectId, Boolean.FALSE);
        final Integer result = (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Gather only the most recent N builds.
     * 
     * <p>This is for including PREFLIGHT in search results</p>
     * 
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummaries()
            throws PersistenceException {
        // All filters and the start row are null; only the dashboard row count limits the result.
        return getAllBuildLifeWorkflowSummaries(null, null, null,
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }

    /**
     * Gather only the most recent N builds for the given status.
     * 
     * <p>This is for including PREFLIGHT in search results</p>
     * 
     * @param statusFilter
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummariesForStatus(
            String statusFilter)
            throws PersistenceException {
        // Only the status filter and the dashboard row count are set.
        return getAllBuildLifeWorkflowSummaries(null, statusFilter, null,
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }

    /**
     * Gather only the most recent N builds for a given
     * project ID.
     * 
     * <p>This is for including PREFLIGHT in search results</p>
     * 
     * @param projectId
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummariesForProject(
            Long projectId)
            throws PersistenceException {
        return getAllBuildLifeWorkflowSummaries(projectId, null, null,
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }

    /**
     * Gather only the most recent N builds for a given
     * project ID and status.
     * 
     * <p>This is for including PREFLIGHT in search results</p>
     * 
     * @param projectId
     * @param status
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummariesForProjectAndStatus(
            Long projectId, String status)
            throws PersistenceException {
        // Project and status filters, with the dashboard row count as the limit.
        return getAllBuildLifeWorkflowSummaries(projectId, status, null,
                Integer.valueOf(UBuildUserFactory.getNumDashRows()));
    }

    /**
     * Gather builds for a given project ID.
     * 
     * <p>This is for including PREFLIGHT in search results</p>
     * 
     * @param projectId
     * @param status
     * @param start
     * @param rowCount
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException On error
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummaries(
            Long projectId, String status, Integer start, Integer rowCount) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummaries", 
                new Class[] {
                        Long.class, String.class, 
                        Integer.class, Integer.class, boolean.class },
                projectId, status, start, rowCount, Boolean.TRUE);
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Get the most recent build summary by date for preflight included
     * results.
     * 
     * <p>This is for including PREFLIGHT in search results</p>
     * 
     * @param projectId Optional
     * @param startDate 
     * @param endDate
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummaries(
            Long projectId, Date startDate, Date endDate) 
        throws PersistenceException {
        // Same date check and signature as the preflight-excluding Date overload; only the TRUE
        // flag differs.
        validateDateRange(startDate, endDate);
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummaries", 
                new Class[] {
                        Long.class, Date.class, Date.class, boolean.class },
                projectId, startDate, endDate, Boolean.TRUE);
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * Get the workflow summaries for a given workflow ID, 
     * include PREFLIGHT data.
     * 
     * <p>This is for including PREFLIGHT in search results</p>
     * 
     * @param workflowId
     * @param start
     * @param rowCount
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummariesByWorkflow(
            Long workflowId, Integer start, Integer rowCount) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // TRUE includes PREFLIGHT; getBuildLifeWorkflowSummariesByWorkflow sends FALSE to the same
        // target.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummariesByWorkflow", 
                new Class[] {
                        Long.class, Integer.class, Integer.class, boolean.class },
                workflowId, start, rowCount, Boolean.TRUE);
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Find the summary for the provided buildLife
     * 
     * @param buildLife
     * @return BuildLifeWorkflowCaseSummary
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary getBuildLifeWorkflowSummaryByBuildLife(
            BuildLife buildLife) 
        throws PersistenceException {
        // buildLife must not be null; its id is read here, so a null argument throws
        // NullPointerException before any delegate exists.
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class, "getBuildLifeWorkflowSummaryForBuildLife", 
                new Class[] { Long.class }, buildLife.getId());
        final BuildLifeWorkflowCaseSummary result =
            (BuildLifeWorkflowCaseSummary) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Count the summaries for the provided workflow
     * 
     * @param workflowId
     * @param status
     * @return Integer count
     * @throws PersistenceException
     */
    public Integer getAllBuildLifeWorkflowSummaryByWorkflowCount(
            Long workflowId, String status) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class, "getBuildLifeWorkflowSummariesByWorkflowCount", 
                new Class[] { Long.class }, workflowId);
        final Integer result =
            (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * @param workflowId
     * @param start
     * @param rowCount
     * @return BuildLifeWorkflowCaseSummary[]
     * @throws PersistenceException On error
     * 
     * <p>This is for including PREFLIGHT in search results</p>
     */
    public BuildLifeWorkflowCaseSummary[] getAllBuildLifeWorkflowSummariesByOriginatingWorkflow(
            Long workflowId, Integer start, Integer rowCount) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        // TRUE includes PREFLIGHT; getBuildLifeWorkflowSummariesByOriginatingWorkflow sends FALSE
        // to the same target.
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummariesByOriginatingWorkflow", 
                new Class[] {
                        Long.class, Integer.class, Integer.class, boolean.class },
                workflowId, start, rowCount, Boolean.TRUE);
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * <p>This is for including PREFLIGHT in search results</p>
     * 
     * @param projectId
     * @param status
     * @return Integer count
     * @throws PersistenceException On error
     */
    public Integer getAllBuildLifeWorkflowSummaryCount(
            Long projectId, String status) 
        throws PersistenceException {
        // Includes PREFLIGHT and also takes a status string, a three-argument signature on the
        // same target name as getBuildLifeWorkflowSummaryCount.
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getBuildLifeWorkflowSummariesCount", 
                new Class[] {
                        Long.class, String.class, boolean.class },
                projectId, status, Boolean.TRUE);
        final Integer result =
            (Integer) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Find all stamp summaries for a given buildLife.
     * 
     * @param buildLifeId
     * @return StampSummary[]
     * @throws PersistenceException On error
     */
    public StampSummary[] getStampSummariesForBuildLife(
            Long buildLifeId) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getStampSummariesForBuildLife", 
                new Class[] { Long.class }, buildLifeId);
        final StampSummary[] result =
            (StampSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Find all artifact summaries for a given job trace.
     * 
     * @param jobTrace
     * @return ReportSummary[]
     * @throws PersistenceException On error
     */
    public ReportSummary[] getArtifactSummariesForJobTrace(
            JobTrace jobTrace) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getArtifactSummariesForJobTrace", 
                new Class[] { JobTrace.class }, jobTrace);
        final ReportSummary[] result =
            (ReportSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * Find the workflow build life summary.
     * @param project
     * @return BuildLifeSummary[]
     * @throws PersistenceException
     */
    public BuildLifeSummary[] restoreProjectWorkflowBuildLifeSummary(Project project) 
        throws PersistenceException {
        // Unlike the project parameters marked Optional elsewhere, project must not be null here,
        // because its id is read directly.
        return restoreProjectWorkflowBuildLifeSummary(project.getId());
    }
    
    /**
     * Find the workflow build life summary.
     * @param projectId
     * @return BuildLifeSummary[]
     * @throws PersistenceException
     */
    public BuildLifeSummary[] restoreProjectWorkflowBuildLifeSummary(
            Long projectId) 
        throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "restoreProjectWorkflowBuildLifeSummary", 
                new Class[] { Long.class }, projectId);
        final BuildLifeSummary[] result =
            (BuildLifeSummary[]) uow.executeDelegate(delegate);

        return result;
    }
    
    /**
     * @param workflowIds
     * @return BuildLifeWorkflowCaseSummary[] Array of build life summaries
     * @throws PersistenceException
     */
    public BuildLifeWorkflowCaseSummary[] getLatestBuildLifeWorkflowSummaryByWorkflows(
        Long[] workflowIds)
            throws PersistenceException {
        final UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericNonPersistentDelegate delegate =
            new GenericNonPersistentDelegate(
                Dashboard.class,
                "getLatestBuildLifeWorkflowSummaryByWorkflows", 
                new Class[] { Long[].class }, new Object[] { workflowIds });
        final BuildLifeWorkflowCaseSummary[] result =
            (BuildLifeWorkflowCaseSummary[]) uow.executeDelegate(delegate);

        return result;
    }

    /**
     * Rejects a range only when both ends are given and the late end falls strictly before the
     * early one. A null on either side skips the check, and equal instants pass because before()
     * is strict. For example, early 10:00 and late 09:00 fail, while 10:00 and 10:00 pass. A
     * failure is an IllegalArgumentException from Validate.isTrue.
     */
    private void validateDateRange(Date early, Date late) {
        if (early != null && late != null) {
            Validate.isTrue(!late.before(early),
                "Invalide date range, date endpoints are likely reveresed");    
        }
    }
    
}
