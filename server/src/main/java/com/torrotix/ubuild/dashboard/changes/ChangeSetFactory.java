/*
 * Serves the dashboard's build and change-set pages through one shared instance. The build
 * queries, over all projects, one project or one workflow, fill in defaults through overloads and
 * then wrap the call in a delegate run by the current unit of work, naming methods whose names and
 * parameter types match those of ChangeSetDaoSql. The change queries instead gather change sets
 * directly from the source-change reporting factory, either for all source changes or for the
 * build lives of one project or of one workflow's build profile. Every entry point rejects a null
 * page before doing any work.
 */
package com.torrotix.ubuild.dashboard.changes;

import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;

import java.util.ArrayList;
import java.util.List;

public class ChangeSetFactory {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final ChangeSetFactory instance = new ChangeSetFactory();
    
    public static ChangeSetFactory getInstance() {
        return instance;
    }
    
    private ChangeSetFactory() {
    }
    
    public PageQueryResult getBuilds(Page page) throws PersistenceException {
        // Defaults to leaving out builds with no changes; the next overload then defaults to
        // excluding inactive ones.
        return getBuilds(page, true);
    }
    
    public PageQueryResult getBuilds(Page page, boolean ignoreBuildsWithNoChanges) throws PersistenceException {
        return getBuilds(page, ignoreBuildsWithNoChanges, false);
    }
    
    public PageQueryResult getBuilds(Page page, boolean ignoreBuildsWithNoChanges, boolean includeInactive) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        // Uses the unit of work bound to the calling context; the delegate records the target
        // method by name and by a signature of primitive classes, with the arguments boxed in the
        // same order, so the name, the Class array and the argument list must change together.
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(ChangeSet.class,
            "getBuilds",
            new Class[] { Page.class, boolean.class, boolean.class },
            page,
            Boolean.valueOf(ignoreBuildsWithNoChanges),
            Boolean.valueOf(includeInactive));
        // The delegate's result is cast to PageQueryResult, so the named method must return one.
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    public PageQueryResult getBuildsForProject(long projectId, Page page) throws PersistenceException {
        return getBuildsForProject(projectId, page, true);
    }
    
    public PageQueryResult getBuildsForProject(long projectId, Page page, boolean ignoreBuildsWithNoChanges) throws PersistenceException {
        return getBuildsForProject(projectId, page, ignoreBuildsWithNoChanges, false);
    }
    
    public PageQueryResult getBuildsForProject(long projectId, Page page, boolean ignoreBuildsWithNoChanges, boolean includeInactive) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The id comes first here, matching the long-first signature declared in the Class array.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(ChangeSet.class,
            "getBuildsForProject",
            new Class[] { long.class, Page.class, boolean.class, boolean.class },
            Long.valueOf(projectId),
            page,
            Boolean.valueOf(ignoreBuildsWithNoChanges),
            Boolean.valueOf(includeInactive));
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    public PageQueryResult getBuildsForWorkflow(long workflowId, Page page) throws PersistenceException {
        return getBuildsForWorkflow(workflowId, page, true);
    }
    
    public PageQueryResult getBuildsForWorkflow(long workflowId, Page page, boolean ignoreBuildsWithNoChanges) throws PersistenceException {
        return getBuildsForWorkflow(workflowId, page, ignoreBuildsWithNoChanges, false);
    }
    
    public PageQueryResult getBuildsForWorkflow(long workflowId, Page page, boolean ignoreBuildsWithNoChanges, boolean includeInactive) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(ChangeSet.class,
            "getBuildsForWorkflow",
            new Class[] { long.class, Page.class, boolean.class, boolean.class },
            Long.valueOf(workflowId),
            page,
            Boolean.valueOf(ignoreBuildsWithNoChanges),
            Boolean.valueOf(includeInactive));
        return (PageQueryResult) uow.executeDelegate(delegate);
    }
    
    public PageQueryResult<ChangeSet> getChanges(Page page) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        // Each known source change is turned into its change set, one per source change in the
        // order returned, so the total equals the number of source changes. The whole list is
        // handed to the result along with the page rather than a page-sized slice.
        List<SourceChange> sourceChanges = SourceChangeReportingFactory.getInstance().getAllSourceChanges();
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>(sourceChanges.size());
        for (SourceChange sourceChange : sourceChanges) {
            changeSets.add(sourceChange.getChangeSet());
        }
        return new PageQueryResult<ChangeSet>(changeSets.size(), page, changeSets);
    }
    
    public PageQueryResult<ChangeSet> getChangesForProject(long projectId, Page page) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        // Collects every build life of the project, turns their ids into strings, and fetches the
        // source changes for all of them in one call.
        Project project = ProjectFactory.getInstance().restore(projectId);
        BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAllForProject(project);
        List<String> buildLifeIds = new ArrayList<String>();
        for (BuildLife buildLife : buildLives) {
            buildLifeIds.add(buildLife.getId().toString());
        }
        List<SourceChange> sourceChanges = SourceChangeReportingFactory.getInstance().getSourceChangesForBuildLifeIds(buildLifeIds);
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>(sourceChanges.size());
        for (SourceChange sourceChange : sourceChanges) {
            changeSets.add(sourceChange.getChangeSet());
        }
        return new PageQueryResult<ChangeSet>(changeSets.size(), page, changeSets);
    }
    
    public PageQueryResult<ChangeSet> getChangesForWorkflow(long workflowId, Page page) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }
        
        Workflow workflow = WorkflowFactory.getInstance().restore(workflowId);
        // Build lives are found through the workflow's build profile rather than the workflow
        // itself; the rest mirrors the project variant.
        BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAllForProfile(workflow.getBuildProfile());
        List<String> buildLifeIds = new ArrayList<String>();
        for (BuildLife buildLife : buildLives) {
            buildLifeIds.add(buildLife.getId().toString());
        }
        List<SourceChange> sourceChanges = SourceChangeReportingFactory.getInstance().getSourceChangesForBuildLifeIds(buildLifeIds);
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>(sourceChanges.size());
        for (SourceChange sourceChange : sourceChanges) {
            changeSets.add(sourceChange.getChangeSet());
        }
        return new PageQueryResult<ChangeSet>(changeSets.size(), page, changeSets);
    }
}
