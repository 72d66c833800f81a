/*
 * Implements a unit of work on top of Hibernate: each instance lazily opens one session with a
 * running transaction, and commit0 writes the base class's new, updated and deleted object lists
 * through per-type Dao objects inside it. A commit runs in a fixed order: pre-callbacks, identity
 * assignment, audit record buffering, cache rebuild, inserts, updates, deletes and a commit, then
 * a second commit for the buffered audit rows, then post-callbacks. restore0 checks the inherited
 * object cache before its Dao and caches what it loads, while restoreAll0 loads through the Dao
 * and then swaps in cached instances. Failures other than PersistenceException are wrapped in one,
 * and commit failures roll back the open transaction. cancel and unbindThread close the session
 * and drop the reference so the next commit opens a new one.
 */
package com.torrotix.ubuild.persistence;

import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentAuditor;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolAuditor;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfigurationAuditor;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigAuditor;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGenerator;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGeneratorAuditor;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeAuditor;
import com.torrotix.ubuild.domain.notification.ScriptedWorkflowCaseSelector;
import com.torrotix.ubuild.domain.notification.ScriptedWorkflowCaseSelectorAuditor;
import com.torrotix.ubuild.domain.persistent.Dao;
import com.torrotix.ubuild.domain.persistent.IdentityGenerator;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectAuditor;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateAuditor;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryAuditor;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleAuditor;
import com.torrotix.ubuild.domain.schedule.cron.CronExpressionSchedule;
import com.torrotix.ubuild.domain.schedule.cron.CronExpressionScheduleAuditor;
import com.torrotix.ubuild.domain.schedule.interval.IntervalSchedule;
import com.torrotix.ubuild.domain.schedule.interval.IntervalScheduleAuditor;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.PostProcessScriptAuditor;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptAuditor;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptAuditor;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsAuditor;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateAuditor;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfigAuditor;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigAuditor;
import com.torrotix.ubuild.domain.template.Template;
import com.torrotix.ubuild.domain.template.TemplateAuditor;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.trigger.TriggerAuditor;
import com.torrotix.ubuild.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.ubuild.domain.trigger.scheduled.ScheduledTriggerAuditor;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptAuditor;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowAuditor;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionAuditor;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfigAuditor;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditHelper;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;
import com.torrotix.ureport.ValuesList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;

/**
 * cancel, close and unbindThread are synchronized on the instance, while commit0 and the restore
 * and delegate methods are not synchronized here. The Hibernate session is the only database
 * resource this class holds itself. The audit buffer auditRecordList, the object cache, the Dao
 * lookup, the user and the original-state map are inherited and used without being declared here.
 */
public class UnitOfWorkDefault
extends UnitOfWork {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private final static Logger log = Logger.getLogger(UnitOfWorkDefault.class);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * The session Factory for building database tansaction connections.
     */
    private final SessionFactory sessionFactory;
    
    /**
     * A stack trace of the creation of this object.
     */
    private Exception creationTraceException;
    /**
     * The string dump of the stack trace of the creation of this object.
     */
    private String creationTrace;
    
    /**
     * The Hibernate session used by this UOW.
     */
    private Session hibernateSession;

    /**
     * Constructor.
     */
    protected UnitOfWorkDefault(SessionFactory sessionFactory, UBuildUser user) {
        // The base class keeps the user, and getUser() hands it to every Dao before each insert,
        // update, delete, restore or delegate call in this class.
        super(user);

        // The factory is only stored here and no session is opened, so no database session exists
        // until getOrCreateHibernateSession first runs.
        this.sessionFactory = sessionFactory;
        
        // only record the creation stack trace when debug logging is enabled
        if (log.isDebugEnabled()) {
            // The exception is only created, never thrown, and getCreationTrace renders its stack
            // lazily. If debug logging is off at construction the field stays null, and
            // getCreationTrace returns null for the life of the object even if debug is switched
            // on later.
            creationTraceException = new Exception("UnitOfWork created");
        }
    }

    /**
     * @return a string with the stack trace at the time this object was created
     */    
    public String getCreationTrace() {

        // The rendered text is cached after the first successful call, so the stack is printed
        // into a string at most once.
        if (creationTrace == null) {
            // This is null when debug logging was off at construction, in which case nothing is
            // rendered and the method returns null.
            if (creationTraceException != null) {
                StringWriter writer = new StringWriter();
                try {
                    // printStackTrace writes the exception message and every frame from the
                    // construction point into the in-memory writer, whose text then becomes the
                    // cached trace.
                    creationTraceException.printStackTrace(new PrintWriter(writer));
                    creationTrace = writer.toString();
                }
                finally {
                    try {
                        // Closing a StringWriter has no effect on its buffer, but the IOException
                        // it declares still has to be caught.
                        writer.close();
                    }
                    catch (IOException ignored) {}
                }
            }
        }
        return creationTrace;
    }
    
    /**
     * @return <code>true</code> if there is an open Hibernate Session in this UOW
     */
    public boolean isHibernateSessionOpen() {
        // This is false before the first commit opens a session, after cancel or unbindThread has
        // cleared the field, and after close has closed the session.
        return (hibernateSession != null && hibernateSession.isOpen());
    }
    
    /**
     * Creates a new {@link Session} and transaction if none has been created yet.
     */
    Session getOrCreateHibernateSession() {
        // Creation is lazy. The first call opens a session and starts its transaction, and later
        // calls return that same session, whose transaction commitTransaction keeps renewing. Once
        // cancel or unbindThread has set the field back to null, the next call opens a fresh
        // session.
        if (hibernateSession == null) {
            hibernateSession = sessionFactory.openSession();
            // The transaction begins immediately, so commit0, commitTransaction and
            // rollbackTransaction can always reach an active transaction through getTransaction()
            // on a newly created session.
            hibernateSession.beginTransaction();
        }
        return hibernateSession;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void cancel() throws PersistenceException {
        // Rollback errors are logged and not rethrown, so cancel always finishes. The session
        // is closed, and its reference and the buffered audit records are dropped in every case, so a later commit
        // opens a fresh session through getOrCreateHibernateSession.
        if (hibernateSession != null) {
            try {
                // rollbackTransaction does nothing when the session is already closed or its
                // transaction is not active, so cancelling after a successful commit only rolls
                // back the transaction that commitTransaction began afterwards.
                rollbackTransaction();
            } catch (HibernateException he) {
                log.error("Error on database transaction rollback after an error: "
                    + he.getMessage(), he);
            } finally {
                try {
                    // The isOpen check keeps a session that close() already closed from being
                    // closed a second time.
                    if (hibernateSession.isOpen()) {
                        hibernateSession.close();
                    }
                } catch (HibernateException he) {
                    log.error("Error on closing database session after rollback: "
                        + he.getMessage(), he);
                }
                hibernateSession = null;
                // A commit0 that fails before its audit insert leaves its records in the buffer.
                // Without this clear they would be written by the next successful commit on this
                // object.
                auditRecordList.clear();
            }
        }
        // The base class cancel runs even when no session was ever opened, so its own cleanup
        // never depends on database state.
        super.cancel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close() {
        // Unlike cancel, close does not roll back explicitly and does not clear the field. The
        // field keeps pointing at the closed session, so isHibernateSessionOpen returns false
        // afterwards.
        if (hibernateSession != null) {
            try {
                if (hibernateSession.isOpen()) {
                    hibernateSession.close();
                }
            } catch (HibernateException he) {
                log.error("Error on database transaction rollback after an error: "
                    + he.getMessage(), he);
            }
        }
        // The base class close runs after the session is released, whether or not closing the
        // session failed.
        super.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void commit0(List<Persistent> newObjectList, List<Persistent> updatedObjectList, 
            List<Persistent> deletedObjectList)
    throws PersistenceException {
        
        // The trace level is read once, so every trace check in the method uses the same answer
        // even if the level changes mid-commit.
        final boolean isTraceEnabled = log.isTraceEnabled();
        
        if (isTraceEnabled) {
            log.trace("commit0() start");
        }

        // This opens the session and transaction if no earlier call did. commitTransaction and
        // rollbackTransaction below both dereference hibernateSession and rely on this call having
        // set it.
        getOrCreateHibernateSession();
        
        // iterate through the changed persistent objects
        // and call back to LifecycleStoreRestore objects
        for (Persistent object : newObjectList) {
            // preStore and preDelete run before the try block. An exception from one of them
            // therefore propagates unwrapped, no rollback is attempted, and the remaining
            // callbacks in these loops are skipped.
            if (object instanceof LifecycleStoreRestore) {
                LifecycleStoreRestore lifecycle = (LifecycleStoreRestore) object;
                lifecycle.preStore();
            }
        }
        for (Persistent object : updatedObjectList) {
            if (object instanceof LifecycleStoreRestore) {
                LifecycleStoreRestore lifecycle = (LifecycleStoreRestore) object;
                lifecycle.preStore();
            }
        }
        // Deleted objects get preDelete only when they implement LifecycleDelete.
        // LifecycleStoreRestore is not consulted for them, neither here nor in the post-commit
        // loops.
        for (Persistent object : deletedObjectList) {
            if (object instanceof LifecycleDelete) {
                LifecycleDelete lifecycle = (LifecycleDelete) object;
                lifecycle.preDelete();
            }
        }
        
        if (isTraceEnabled) {
            log.trace("commit0() newObjects["+ 
            newObjectList.size() + 
            "], " +
            "updatedObjects["+ 
            updatedObjectList.size() + 
            "], " +
            "deletedObjects["+ 
            deletedObjectList.size() + 
            "]");
        }
        
        // Everything from identity assignment through the audit insert shares one error path: any
        // failure rolls back the active transaction and reaches the caller as a
        // PersistenceException.
        try {
            // use the identity generator framework to assign identity to the new objects
            for (Persistent object : newObjectList) {
                // Each new object gets its own generator from IdentityGenerator.getGenerator.
                // Identities are assigned before auditing, the cache rebuild and the inserts, so
                // all of those run on objects that already carry their assigned identity.
                IdentityGenerator generator = IdentityGenerator.getGenerator(object);
                if (isTraceEnabled) {
                    log.trace("ActionScope.commit() generator: "+generator);
                }
                generator.assignIdentity(object);
            }
            
            if (isTraceEnabled) {
                log.trace("commit0() identities assigned");
            }
            
            // prepare auditing for the appropriate commit actions
            if (isAuditing()) {
                // The records produced by these three passes are read back from auditRecordList
                // and inserted only after the data transaction has committed.
                auditNewObjects(newObjectList);
                // getOriginalStateMap supplies, per updated object, the field state from before
                // modification, and auditOnEdit receives it as the original state.
                auditUpdatedObjects(updatedObjectList, getOriginalStateMap());
                auditDeletedObjects(deletedObjectList);
            }
            
            // rebuild the cache if any new objects were added
            if (!newObjectList.isEmpty()) {
                // The rebuild is skipped when nothing was added, so a commit that only updates or
                // deletes objects leaves the cache structure as it is.
                rebuildCache();
            }

            // insert all the new objects
            for (Persistent object : newObjectList) {
                // The Dao is used through Dao<Persistent>, so this assignment is an unchecked
                // conversion, hence the suppression on each of the three loops.
                @SuppressWarnings("unchecked")
                Dao<Persistent> dao = getDao(object);
                // The user is set on the Dao before every insert, so each write carries this unit
                // of work's user.
                dao.setUser(getUser());
                dao.insert(object);
            }
            if (isTraceEnabled) {
                log.trace("commit0() new inserted");
            }
            // update all the old objects
            for (Persistent object : updatedObjectList) {
                // Updates run after every insert and before any delete, and all three passes share
                // the single transaction opened by getOrCreateHibernateSession.
                @SuppressWarnings("unchecked")
                Dao<Persistent> dao = getDao(object);
                dao.setUser(getUser());
                dao.update(object);
            }
            if (isTraceEnabled) {
                log.trace("commit0() dirty updated");
            }
            
            // delete all the deleted objects
            for (Persistent object : deletedObjectList) {
                @SuppressWarnings("unchecked")
                Dao<Persistent> dao = getDao(object);
                dao.setUser(getUser());
                if (isTraceEnabled) {
                    log.trace("commit0() deleting object :"+object.toString());
                }
                // If a delete fails, the inserts and updates made earlier in this transaction are
                // still uncommitted, and the catch below rolls all of them back together.
                dao.delete(object);
            }
            if (isTraceEnabled) {
                log.trace("commit0() deleted deleted");
            }

            // commit the transaction and begin another
            commitTransaction();
            
            // At this point the data changes are committed, and commitTransaction has already
            // begun a new transaction in which the audit work below runs.
            if (isTraceEnabled) {
                log.trace("commit0() transaction committed");
            }
            
            // write all the audit records buffered earlier
            if (isAuditing() && (!auditRecordList.isEmpty())) {
                // The second phase is entered only when auditing is on and the passes above
                // produced at least one record.
                if (isTraceEnabled) {
                    log.trace("commit0() inserting auditing...");
                }
                try {
                    // insert the buffered audit records
                    AuditHelper auditHelper = new AuditHelper();
                    
                    // convert all the records to ValuesLists
                    ValuesList valuesList = new ValuesList();
                    // Each record contributes one entry, so N buffered records become an N-element
                    // ValuesList that AuditHelper receives in a single call.
                    for (AuditRecord auditRecord : auditRecordList) {
                        valuesList.add(auditRecord.toValues());
                    }
                    
                    // A failure here happens after the data commit, so the rollback in the catch
                    // below can only undo work in the new transaction. The caller still receives a
                    // PersistenceException even though the data itself was saved.
                    auditHelper.insertAuditRecords(valuesList);
                }
                finally {
                    // The buffer is cleared in finally, so records are never inserted twice, even
                    // when the insert throws.
                    auditRecordList.clear();
                }
                
                // commit the transaction
                commitTransaction();
                
                if (isTraceEnabled) {
                    log.trace("commit0() auditing committed");
                }
            }

        } catch (PersistenceException e) {
            // A PersistenceException is rethrown unchanged after the rollback, so callers see its
            // original type and message.
            rollbackTransaction();
            throw e;
            
        } catch (Throwable e) {
            // Any other failure, Errors included, is wrapped with its message and kept as the
            // cause, after the same rollback.
            rollbackTransaction();
            throw new PersistenceException(e.getMessage(), e);
        }

        // post-commit changes passed on to LifecycleStoreRestore objects
        for (Persistent object : newObjectList) {
            // Post-callbacks run only when both commits succeeded. On any failure the throws above
            // skip them, so a postStore or postDelete call means the data was committed.
            if (object instanceof LifecycleStoreRestore) {
                LifecycleStoreRestore lifecycle = (LifecycleStoreRestore) object;
                lifecycle.postStore();
            }
        }
        for (Persistent object : updatedObjectList) {
            if (object instanceof LifecycleStoreRestore) {
                LifecycleStoreRestore lifecycle = (LifecycleStoreRestore) object;
                lifecycle.postStore();
            }
        }
        for (Persistent object : deletedObjectList) {
            if (object instanceof LifecycleDelete) {
                LifecycleDelete lifecycle = (LifecycleDelete) object;
                lifecycle.postDelete();
            }
        }

    }

    /**
     * Commits the current transaction and immediately begins another, so after a successful
     * commit0 the unit of work still holds an active transaction for later work. If the commit
     * left the session closed, sessionFactory.getCurrentSession() replaces it before the new
     * transaction begins. It requires hibernateSession to be non-null.
     */
    private void commitTransaction() {
        hibernateSession.getTransaction().commit();
        if (!hibernateSession.isOpen()) {
            hibernateSession = sessionFactory.getCurrentSession();
        }
        hibernateSession.beginTransaction();
    }

    /**
     * Rolls back only when the session is open and its transaction active, so calling it on a
     * closed session or with no active transaction does nothing. It requires hibernateSession to
     * be non-null: cancel checks this first, and commit0 guarantees it through
     * getOrCreateHibernateSession.
     */
    private void rollbackTransaction() {
        if (hibernateSession.isOpen()) {
            if (hibernateSession.getTransaction().isActive()) {
                hibernateSession.getTransaction().rollback();
            }
        }
    }

    /**
     * Scans auditable persisted objects, creates and stores audit records.
     * @param newObjectList the new objects list from the UOW
     */
    private void auditNewObjects(List<Persistent> newObjectList) {
        // AUDITOR_CHECKLIST: Add any new Persistent classes here
        for (Persistent persistent : newObjectList) {
            // The if-else chain stops at the first matching type, so an object that is an instance
            // of several listed types is audited only by the first. Objects of unlisted types get
            // no create record, and ServerSettings has no branch here. A new auditor is built for
            // each object, and its auditOnCreate result goes straight to addAuditRecord.
            if (persistent instanceof Agent) {
                addAuditRecord(new AgentAuditor().auditOnCreate((Agent) persistent));
            }
            else if (persistent instanceof AgentPool) {
                addAuditRecord(new AgentPoolAuditor().auditOnCreate((AgentPool) persistent));
            }
            else if (persistent instanceof BuildConfiguration) {
                addAuditRecord(new BuildConfigurationAuditor()
                    .auditOnCreate((BuildConfiguration)persistent));
            }
            else if (persistent instanceof JobConfig) {
                addAuditRecord(new JobConfigAuditor().auditOnCreate((JobConfig) persistent));
            }
            else if (persistent instanceof JobPreConditionScript) {
                addAuditRecord(new JobPreConditionScriptAuditor()
                    .auditOnCreate((JobPreConditionScript) persistent));
            }
            else if (persistent instanceof NotificationRecipientGenerator) {
                addAuditRecord(new NotificationRecipientGeneratorAuditor()
                    .auditOnCreate((NotificationRecipientGenerator) persistent));
            }
            else if (persistent instanceof NotificationScheme) {
                addAuditRecord(new NotificationSchemeAuditor()
                    .auditOnCreate((NotificationScheme) persistent));
            }
            else if (persistent instanceof PostProcessScript) {
                addAuditRecord(new PostProcessScriptAuditor()
                    .auditOnCreate((PostProcessScript) persistent));
            }
            else if (persistent instanceof Project) {
                addAuditRecord(new ProjectAuditor().auditOnCreate((Project) persistent));
            }
            else if (persistent instanceof ProjectTemplate) {
                addAuditRecord(new ProjectTemplateAuditor()
                    .auditOnCreate((ProjectTemplate) persistent));
            }
            else if (persistent instanceof Repository) {
                addAuditRecord(new RepositoryAuditor().auditOnCreate((Repository) persistent));
            }
            else if (persistent instanceof Schedule) {
                // Every kind of schedule uses the base ScheduleAuditor on create, whereas the edit
                // pass picks a subtype auditor.
                addAuditRecord(new ScheduleAuditor().auditOnCreate((Schedule) persistent));
            }
            else if (persistent instanceof ScriptedWorkflowCaseSelector) {
                addAuditRecord(new ScriptedWorkflowCaseSelectorAuditor()
                    .auditOnCreate((ScriptedWorkflowCaseSelector) persistent));
            }
            else if (persistent instanceof SourceConfigTemplate) {
                addAuditRecord(new SourceConfigTemplateAuditor()
                    .auditOnCreate((SourceConfigTemplate) persistent));
            }
            else if (persistent instanceof StepConfig) {
                addAuditRecord(new StepConfigAuditor().auditOnCreate((StepConfig) persistent));
            }
            else if (persistent instanceof StepPreConditionScript) {
                addAuditRecord(new StepPreConditionScriptAuditor()
                    .auditOnCreate((StepPreConditionScript) persistent));
            }
            else if (persistent instanceof Template) {
                addAuditRecord(new TemplateAuditor().auditOnCreate((Template) persistent));
            }
            else if (persistent instanceof TemplatedSourceConfig) {
                addAuditRecord(new TemplatedSourceConfigAuditor()
                    .auditOnCreate((TemplatedSourceConfig) persistent));
            }
            else if (persistent instanceof Trigger) {
                // Every kind of trigger, scheduled ones included, uses the base TriggerAuditor on
                // create.
                addAuditRecord(new TriggerAuditor().auditOnCreate((Trigger) persistent));
            }
            else if (persistent instanceof Workflow) {
                addAuditRecord(new WorkflowAuditor().auditOnCreate((Workflow) persistent));
            }
            else if (persistent instanceof WorkflowDefinition) {
                addAuditRecord(new WorkflowDefinitionAuditor()
                    .auditOnCreate((WorkflowDefinition) persistent));
            }
            else if (persistent instanceof WorkflowDefinitionJobConfig) {
                addAuditRecord(new WorkflowDefinitionJobConfigAuditor()
                    .auditOnCreate((WorkflowDefinitionJobConfig) persistent));
            }
            else if (persistent instanceof WorkDirScript) {
                addAuditRecord(new WorkDirScriptAuditor()
                    .auditOnCreate((WorkDirScript) persistent));
            }
            else if (persistent instanceof WorkflowTemplate) {
                addAuditRecord(new WorkflowTemplateAuditor()
                    .auditOnCreate((WorkflowTemplate) persistent));
            }
        }
    }

    /**
     * Scans auditable persisted objects, creates and stores audit records.
     * @param updatedObjectList the updated objects list from the UOW
     * @param persistentFieldData contains a map with the original values for the objects
     */
    private void auditUpdatedObjects(List<Persistent> updatedObjectList, 
            OriginalPersistentFieldState persistentFieldData) {
        // AUDITOR_CHECKLIST: Add any new Persistent classes here
        ObjectFieldState originalState = null;
        // The original state is looked up for every updated object before the type check,
        // including objects whose type has no branch below and so produce no record.
        for (Persistent persistent : updatedObjectList) {
            originalState = persistentFieldData.get(persistent);
            
            // auditOnEdit returns a collection, so one edited object can yield several records,
            // and each is added individually through super.addAuditRecord.
            if (persistent instanceof Agent) {
                Agent agent = (Agent) persistent;
                for (AuditRecord auditRecord : new AgentAuditor().auditOnEdit(agent, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof AgentPool) {
                AgentPool agentPool = (AgentPool) persistent;
                for (AuditRecord auditRecord : new AgentPoolAuditor()
                        .auditOnEdit(agentPool, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof BuildConfiguration) {
                BuildConfiguration buildConfig = (BuildConfiguration) persistent;
                for (AuditRecord auditRecord : new BuildConfigurationAuditor()
                        .auditOnEdit(buildConfig, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof JobConfig) {
                JobConfig jobConfig = (JobConfig) persistent;
                for (AuditRecord auditRecord : new JobConfigAuditor()
                        .auditOnEdit(jobConfig, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof JobPreConditionScript) {
                JobPreConditionScript script = (JobPreConditionScript) persistent;
                for (AuditRecord auditRecord : new JobPreConditionScriptAuditor()
                        .auditOnEdit(script, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof NotificationRecipientGenerator) {
                NotificationRecipientGenerator generator = (NotificationRecipientGenerator) persistent;
                for (AuditRecord auditRecord : new NotificationRecipientGeneratorAuditor()
                        .auditOnEdit(generator, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof NotificationScheme) {
                NotificationScheme scheme = (NotificationScheme) persistent;
                for (AuditRecord auditRecord : new NotificationSchemeAuditor()
                        .auditOnEdit(scheme, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof PostProcessScript) {
                PostProcessScript script = (PostProcessScript) persistent;
                for (AuditRecord auditRecord : new PostProcessScriptAuditor()
                        .auditOnEdit(script, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof Project) {
                Project project = (Project) persistent;
                for (AuditRecord auditRecord : new ProjectAuditor().auditOnEdit(project, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof ProjectTemplate) {
                ProjectTemplate template = (ProjectTemplate) persistent;
                for (AuditRecord auditRecord : new ProjectTemplateAuditor()
                        .auditOnEdit(template, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof Repository) {
                Repository repository = (Repository) persistent;
                for (AuditRecord auditRecord : new RepositoryAuditor()
                        .auditOnEdit(repository, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof Schedule) {
                Schedule schedule = (Schedule) persistent;
                ScheduleAuditor auditor;
                // The most specific auditor is chosen: a CronExpressionSchedule goes to
                // CronExpressionScheduleAuditor, an IntervalSchedule goes to
                // IntervalScheduleAuditor, and any other Schedule goes to ScheduleAuditor. All
                // three are used through the ScheduleAuditor type.
                if (schedule instanceof CronExpressionSchedule) {
                    auditor = new CronExpressionScheduleAuditor();
                }
                else if (schedule instanceof IntervalSchedule) {
                    auditor = new IntervalScheduleAuditor();
                }
                else {
                    auditor = new ScheduleAuditor();
                }
                for (AuditRecord auditRecord : auditor.auditOnEdit(schedule, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
                
            }
            else if (persistent instanceof ScriptedWorkflowCaseSelector) {
                ScriptedWorkflowCaseSelector selector = (ScriptedWorkflowCaseSelector) persistent;
                for (AuditRecord auditRecord : new ScriptedWorkflowCaseSelectorAuditor()
                        .auditOnEdit(selector, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof ServerSettings) {
                // ServerSettings is audited only on edit, because the create and delete passes
                // have no branch for it.
                ServerSettings settings = (ServerSettings) persistent;
                for (AuditRecord auditRecord : new ServerSettingsAuditor()
                        .auditOnEdit(settings, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
                
            }
            else if (persistent instanceof SourceConfigTemplate) {
                SourceConfigTemplate template = (SourceConfigTemplate) persistent;
                for (AuditRecord auditRecord : new SourceConfigTemplateAuditor()
                        .auditOnEdit(template, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof StepConfig) {
                StepConfig stepConfig = (StepConfig) persistent;
                for (AuditRecord auditRecord : new StepConfigAuditor()
                        .auditOnEdit(stepConfig, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof StepPreConditionScript) {
                StepPreConditionScript script = (StepPreConditionScript) persistent;
                for (AuditRecord auditRecord : new StepPreConditionScriptAuditor()
                        .auditOnEdit(script, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof Template) {
                Template template = (Template) persistent;
                for (AuditRecord auditRecord : new TemplateAuditor().auditOnEdit(template, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof TemplatedSourceConfig) {
                TemplatedSourceConfig sourceConfig = (TemplatedSourceConfig) persistent;
                for (AuditRecord auditRecord : new TemplatedSourceConfigAuditor()
                        .auditOnEdit(sourceConfig, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof Trigger) {
                Trigger trigger = (Trigger) persistent;
                TriggerAuditor auditor;
                // A ScheduledTrigger goes to ScheduledTriggerAuditor and any other trigger to
                // TriggerAuditor, both used through the TriggerAuditor type.
                if (trigger instanceof ScheduledTrigger) {
                    auditor = new ScheduledTriggerAuditor();
                }
                else {
                    auditor = new TriggerAuditor();
                }
                for (AuditRecord auditRecord : auditor.auditOnEdit(trigger, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof Workflow) {
                Workflow projectProcess = (Workflow) persistent;
                for (AuditRecord auditRecord : new WorkflowAuditor()
                        .auditOnEdit(projectProcess, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof WorkflowDefinition) {
                WorkflowDefinition workflow = (WorkflowDefinition) persistent;
                for (AuditRecord auditRecord : new WorkflowDefinitionAuditor()
                        .auditOnEdit(workflow, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof WorkflowDefinitionJobConfig) {
                WorkflowDefinitionJobConfig workflowNode = (WorkflowDefinitionJobConfig) persistent;
                for (AuditRecord auditRecord : new WorkflowDefinitionJobConfigAuditor()
                        .auditOnEdit(workflowNode, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof WorkDirScript) {
                WorkDirScript script = (WorkDirScript) persistent;
                for (AuditRecord auditRecord : new WorkDirScriptAuditor()
                        .auditOnEdit(script, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
            else if (persistent instanceof WorkflowTemplate) {
                WorkflowTemplate template = (WorkflowTemplate) persistent;
                for (AuditRecord auditRecord : new WorkflowTemplateAuditor()
                        .auditOnEdit(template, originalState)) {
                    super.addAuditRecord(auditRecord);
                }
            }
        }
    }

    /**
     * Scans auditable persisted objects, creates and stores audit records.
     * @param deletedObjectList the deleted objects list from the UOW
     */
    private void auditDeletedObjects(List<Persistent> deletedObjectList) {
        // AUDITOR_CHECKLIST: Add any new Persistent classes here
        for (Persistent persistent : deletedObjectList) {
            // This uses the same type order and first-match rule as auditNewObjects, with one
            // auditOnDelete result per object. Objects of unlisted types, ServerSettings among
            // them, get no delete record.
            if (persistent instanceof Agent) {
                addAuditRecord(new AgentAuditor().auditOnDelete((Agent) persistent));
            }
            else if (persistent instanceof AgentPool) {
                addAuditRecord(new AgentPoolAuditor().auditOnDelete((AgentPool) persistent));
            }
            else if (persistent instanceof BuildConfiguration) {
                addAuditRecord(new BuildConfigurationAuditor().auditOnDelete((BuildConfiguration) persistent));
            }
            else if (persistent instanceof JobConfig) {
                addAuditRecord(new JobConfigAuditor().auditOnDelete((JobConfig) persistent));
            }
            else if (persistent instanceof JobPreConditionScript) {
                addAuditRecord(new JobPreConditionScriptAuditor()
                        .auditOnDelete((JobPreConditionScript) persistent));
            }
            else if (persistent instanceof NotificationRecipientGenerator) {
                addAuditRecord(new NotificationRecipientGeneratorAuditor()
                        .auditOnDelete((NotificationRecipientGenerator) persistent));
            }
            else if (persistent instanceof NotificationScheme) {
                addAuditRecord(new NotificationSchemeAuditor()
                        .auditOnDelete((NotificationScheme) persistent));
            }
            else if (persistent instanceof PostProcessScript) {
                addAuditRecord(new PostProcessScriptAuditor()
                        .auditOnDelete((PostProcessScript) persistent));
            }
            else if (persistent instanceof Project) {
                addAuditRecord(new ProjectAuditor().auditOnDelete((Project) persistent));
            }
            else if (persistent instanceof ProjectTemplate) {
                addAuditRecord(new ProjectTemplateAuditor().auditOnDelete((ProjectTemplate) persistent));
            }
            else if (persistent instanceof Repository) {
                addAuditRecord(new RepositoryAuditor().auditOnDelete((Repository) persistent));
            }
            else if (persistent instanceof Schedule) {
                // Every kind of schedule uses the base ScheduleAuditor on delete, as on create.
                addAuditRecord(new ScheduleAuditor().auditOnDelete((Schedule) persistent));
            }
            else if (persistent instanceof ScriptedWorkflowCaseSelector) {
                addAuditRecord(new ScriptedWorkflowCaseSelectorAuditor()
                        .auditOnDelete((ScriptedWorkflowCaseSelector) persistent));
            }
            else if (persistent instanceof SourceConfigTemplate) {
                addAuditRecord(new SourceConfigTemplateAuditor()
                        .auditOnDelete((SourceConfigTemplate) persistent));
            }
            else if (persistent instanceof StepConfig) {
                addAuditRecord(new StepConfigAuditor().auditOnDelete((StepConfig) persistent));
            }
            else if (persistent instanceof StepPreConditionScript) {
                addAuditRecord(new StepPreConditionScriptAuditor()
                        .auditOnDelete((StepPreConditionScript) persistent));
            }
            else if (persistent instanceof Template) {
                addAuditRecord(new TemplateAuditor().auditOnDelete((Template) persistent));
            }
            else if (persistent instanceof TemplatedSourceConfig) {
                addAuditRecord(new TemplatedSourceConfigAuditor()
                        .auditOnDelete((TemplatedSourceConfig) persistent));
            }
            else if (persistent instanceof Trigger) {
                addAuditRecord(new TriggerAuditor().auditOnDelete((Trigger) persistent));
            }
            else if (persistent instanceof Workflow) {
                addAuditRecord(new WorkflowAuditor().auditOnDelete((Workflow) persistent));
            }
            else if (persistent instanceof WorkflowDefinition) {
                addAuditRecord(new WorkflowDefinitionAuditor().auditOnDelete((WorkflowDefinition) persistent));
            }
            else if (persistent instanceof WorkflowDefinitionJobConfig) {
                addAuditRecord(new WorkflowDefinitionJobConfigAuditor()
                        .auditOnDelete((WorkflowDefinitionJobConfig) persistent));
            }
            else if (persistent instanceof WorkDirScript) {
                addAuditRecord(new WorkDirScriptAuditor().auditOnDelete((WorkDirScript) persistent));
            }
            else if (persistent instanceof WorkflowTemplate) {
                addAuditRecord(new WorkflowTemplateAuditor().auditOnDelete((WorkflowTemplate) persistent));
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.UnitOfWork#restore0(java.lang.Class, java.lang.Long)
     */
    @Override
    @SuppressWarnings("unchecked")
    protected <P extends Persistent> P restore0(Class<P> clazz, Long id)
    throws PersistenceException {
        
        // A cached instance is returned as is, with no Dao call and no second postRestore, so
        // repeated restores of one class and id within this unit of work yield the same object.
        P result = (P) getCachedObject(clazz, id);
        if (result != null) {
            return result;
        }

        try {
            Dao dao = getDao(clazz);
            dao.setUser(getUser());
            
            // When the Dao returns null, nothing is cached, postRestore is skipped, and null is
            // returned to the caller.
            result = (P) dao.restore(id);

            if (result != null) {
                // A freshly restored object must be clean. The deleted, dirty and new flags are
                // checked in that order, and the first one set fails the restore before caching,
                // so such an object never enters the cache.
                if (result.isDeleted()) {
                    throw new PersistenceException("Restore of object type " + 
                        clazz.getName() + " is incorrect " + 
                        "and returned object marked as deleted.");
                }
                if (result.isDirty()) {
                    throw new PersistenceException("Restore of object type " + 
                        clazz.getName() + " is incorrect " + 
                        "and returned object marked as modified.");
                }
                if (result.isNew()) {
                    throw new PersistenceException("Restore of object type " + 
                        clazz.getName() + " is incorrect " + 
                        "and returned object marked as new.");
                }
                // The object is cached before postRestore runs, so a restore of the same id issued
                // from inside postRestore gets this instance back from the cache.
                cacheObject(result);
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (RuntimeException e) {
            // Runtime exceptions and other throwables are wrapped in a PersistenceException
            // carrying the same message, with the original kept as the cause.
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (Throwable e) {
            throw new PersistenceException(e.getMessage(), e);
        }

        // postRestore runs outside the try, so its exceptions reach the caller unwrapped.
        // isInstance is false for null, so a null result skips it.
        if (LifecycleStoreRestore.class.isInstance(result)) {
            LifecycleStoreRestore lifecycle = (LifecycleStoreRestore) result;
            lifecycle.postRestore();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NamedHandle restoreNamedHandle0(Class clazz, Long id)
    throws PersistenceException {
        
        // Unlike restore0, this method neither consults nor fills the cache. Each call builds a
        // RestoreNamedHandleDelegate for the class and id, lets the Dao execute it, and casts
        // whatever comes back to NamedHandle.
        NamedHandle result = null;

        try {
            Dao dao = getDao(clazz);
            dao.setUser(getUser());
            
            RestoreNamedHandleDelegate delegate = new RestoreNamedHandleDelegate(
                clazz, id);
            
            result = (NamedHandle) dao.executeDelegate(delegate);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (Throwable e) {
            throw new PersistenceException(e.getMessage(), e);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.UnitOfWork#restoreAll0(java.lang.Class)
     */
    @Override
    protected Persistent[] restoreAll0(Class clazz) throws PersistenceException {
        // The whole class is loaded through the Dao first, and each loaded element is then
        // reconciled with the cache in place in the same array.
        Persistent[] result = null;

        try {
            Dao dao = getDao(clazz);
            dao.setUser(getUser());
            
            // The Dao call happens before any cache lookup, so every stored object is read even
            // when some of them are already cached.
            result = dao.restoreAll();
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (Throwable e) {
            throw new PersistenceException(e.getMessage(), e);
        }

        // locate any cached instances or cache these objects
        Persistent temp = null;
        // For example, the Dao returns objects with ids 5 and 7 while the cache already holds id
        // 5. Slot 0 is replaced by the cached instance and gets no postRestore, while the object
        // with id 7 is cached, gets postRestore and stays in slot 1.
        for (int i = 0; i < result.length; i++) {
            Long id = result[i].getId();
            
            temp = getCachedObject(clazz, id);

            if (temp == null) {
                temp = result[i];
                // The object is cached before postRestore, matching the order in restore0, and
                // only objects new to the cache receive the callback.
                cacheObject(temp);
                if (temp instanceof LifecycleStoreRestore) {
                    LifecycleStoreRestore lifecycle = (LifecycleStoreRestore) temp;
                    lifecycle.postRestore();
                }
            }
            
            result[i] = temp;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.UnitOfWork#executeDelegate0
     */
    @Override
    public Object executeDelegate0(Delegate delegate) throws PersistenceException {
        Object result = null;
        
        try {
            // The Dao is chosen by the delegate's target class, which is cast to a Persistent
            // subclass without a check.
            Dao dao = getDao((Class<? extends Persistent>) delegate.getTargetClass());
            // A missing Dao is reported as a PersistenceException, and the first catch below
            // rethrows it unchanged rather than wrapping it.
            if (dao == null) {
                throw new PersistenceException(
                    "Did not find Dao for class: " + delegate.getTargetClass());
            }
            dao.setUser(getUser());
            // The result is returned exactly as the Dao produced it, with no caching and no
            // lifecycle callbacks.
            result = dao.executeDelegate(delegate);
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
        catch (Throwable e) {
            throw new PersistenceException(e.getMessage(), e);
        }
        
        return result;
    }
    
    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.persistence.UnitOfWork#unbindThread()
     */
    @Override
    public synchronized void unbindThread() {
        // This closes the session and clears the field without an explicit rollback and without
        // touching the audit buffer. The next getOrCreateHibernateSession on this object opens a
        // new session and transaction.
        if (hibernateSession != null) {
            try {
                if (hibernateSession.isOpen()) {
                    hibernateSession.close();
                }
            } catch (HibernateException he) {
                log.error("Error on database transaction rollback after an error: "
                    + he.getMessage(), he);
            }
            hibernateSession = null;
        }

        // The base class finishes unbinding only after the session has been released and the field
        // cleared.
        super.unbindThread();
    }
}
