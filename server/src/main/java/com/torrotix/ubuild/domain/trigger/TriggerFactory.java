/*
 * Restores stored Trigger objects through the current UnitOfWork and relays trigger store and
 * delete notifications to registered listeners. One shared instance serves all callers. Lookups by
 * id, for all triggers, for a project or for a workflow each fetch the current unit of work and
 * let it do the restore. The project and workflow overloads that take domain objects return an
 * empty array for objects with no id, and otherwise wrap the object in a Handle and run a delegate
 * query in the unit of work. Listener registration and the fire methods are forwarded to one
 * PersistentFactoryEventSupport owned by the factory.
 */
package com.torrotix.ubuild.domain.trigger;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * TriggerFactory Factory for restoring Trigger values.
 * 
 */
public class TriggerFactory 
extends Factory 
implements PersistentFactoryEventSource {
    /**
     * Created eagerly when the class loads; because the constructor is protected, callers outside
     * the package reach the factory through getInstance.
     */
    private static TriggerFactory instance = new TriggerFactory();
    public static TriggerFactory getInstance() {
        return TriggerFactory.instance;
    }

    /**
     * Holds the listener registrations for this factory, which is passed in as the event source so
     * listeners see where notifications came from.
     */
    private PersistentFactoryEventSupport eventSupport = 
        new PersistentFactoryEventSupport(this);
    
    protected TriggerFactory() {
    }
    
    /**
     * Restores a Trigger for the specified id.
     */
    public Trigger restore(Long id) 
        throws PersistenceException {
        // A current unit of work must exist; the restore runs in its scope, so the returned object
        // belongs to that unit of work.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Trigger.class, id);
    }
    
    /**
     * Restores all the Triggers.
     */
    public Trigger[] restoreAll() 
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Trigger[] result = null;
        // The unit of work hands back a Persistent[], so each element is cast into a new Trigger[]
        // of the same length; an empty result gives an empty array.
        Persistent[] temp = scope.restoreAll(Trigger.class);
        Trigger trigger = null;
        result = new Trigger[temp.length];
        for (int i=0; i<temp.length; i++) {
            trigger = (Trigger)temp[i];
            result[i] = trigger;
        }
        return result;
    } 
    
    /**
     * Restores all the triggers for the project.
     */
    public Trigger[] restoreAllForProject(Project project) 
        throws PersistenceException {
        Trigger[] result = null;
        // A project with no id has never been stored, so no stored trigger can point at it; an
        // empty array is returned without touching the unit of work.
        if (project.getId() == null) {
            result = new Trigger[0];
        }
        else {
            result = restoreAllForProject(new Handle(project));
        }
        return result;
    }

    /**
     * Restores all the triggers for the project with the supplied handle.
     */
    public Trigger[] restoreAllForProject(Handle handle) 
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Trigger[] result = null;
        // The query is packaged as a delegate keyed by the project handle and run by the unit of
        // work, whose untyped result is cast to Trigger[].
        RestoreAllForProjectDelegate delegate = 
            new RestoreAllForProjectDelegate(handle);
        result = (Trigger[])scope.executeDelegate(delegate);
        return result;
    }

    /**
     * Restores all the triggers for the workflow.
     */
    public Trigger[] restoreAllForWorkflow(Workflow workflow) 
        throws PersistenceException {
        Trigger[] result = null;
        // Same rule as for projects: an unsaved workflow (null id) yields an empty array rather
        // than a query.
        if (workflow.getId() == null) {
            result = new Trigger[0];
        }
        else {
            result = restoreAllForWorkflow(new Handle(workflow));
        }
        return result;
    }

    /**
     * Restores all the triggers for the workflow with the supplied handle.
     */
    public Trigger[] restoreAllForWorkflow(Handle handle) 
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Describes the lookup by target class, method name, parameter types and argument; the
        // single Handle.class entry lines up with the single handle argument, so both must change
        // together.
        Delegate delegate = 
            new GenericDelegate(Trigger.class, 
                "restoreAllForWorkflow", 
                new Class[] {Handle.class}, 
                handle);
        return (Trigger[])scope.executeDelegate(delegate);
    }

    /**
     * <p>
     *   @see com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource#addPersistentFactoryEventListener(com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener)
     * </p>
     * 
     *   @param listener
     */
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    /**
     * <p>
     *   @see com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource#removePersistentFactoryEventListener(com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener)
     * </p>
     * 
     *   @param listener
     */
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }
    /**
     * <p>
     *   @see com.torrotix.ubuild.domain.persistent.Factory#firePersistentDeleted(com.torrotix.ubuild.domain.persistent.Persistent)
     * </p>
     * 
     *   @param persistent
     */
    public void firePersistentDeleted(Persistent persistent) {
        // Invoked when a trigger has been deleted; every listener added through
        // addPersistentFactoryEventListener is told through the shared event support.
        eventSupport.firePersistentDeleted(persistent);
    }

    /**
     * <p>
     *   @see com.torrotix.ubuild.domain.persistent.Factory#firePersistentStored(com.torrotix.ubuild.domain.persistent.Persistent)
     * </p>
     * 
     *   @param persistent
     */
    public void firePersistentStored(Persistent persistent) {
        // Store counterpart of firePersistentDeleted, sent to the same set of listeners.
        eventSupport.firePersistentStored(persistent);
    }

}
