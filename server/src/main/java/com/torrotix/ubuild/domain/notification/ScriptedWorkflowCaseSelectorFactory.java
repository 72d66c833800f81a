package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Singleton; every lookup goes through the current UnitOfWork.
 */
public class ScriptedWorkflowCaseSelectorFactory
extends Factory {
    
    /** Singleton instance */
    private static ScriptedWorkflowCaseSelectorFactory instance =
        new ScriptedWorkflowCaseSelectorFactory();
    
    /**
     * Use this method to obtain the singleton instance of the factory.
     * @return The instance of this factory.
     */
    public static ScriptedWorkflowCaseSelectorFactory getInstance() {
        return ScriptedWorkflowCaseSelectorFactory.instance;
    }

    /**
     * Instantiate factory with getInstance(). 
     */
    protected ScriptedWorkflowCaseSelectorFactory() {}

    /**
     * Restore a persistent object from the store.
     * 
     * @param id the id of the persistent object.
     * @return Persistent the restored object.
     * @throws PersistenceException 
     */
    public ScriptedWorkflowCaseSelector restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(ScriptedWorkflowCaseSelector.class, id);
    }

    /**
     * Restore all ScriptedWorkflowCaseSelector instances, sorted by name.
     * @return an array of the ScriptedWorkflowCaseSelector objects.
     */
    public ScriptedWorkflowCaseSelector[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        ScriptedWorkflowCaseSelector[] result = null;
        Persistent[] temp = scope.restoreAll(ScriptedWorkflowCaseSelector.class);
        result = new ScriptedWorkflowCaseSelector[temp.length];
        // restoreAll returns Persistent[], so the elements are copied into a typed array before
        // sorting.
        System.arraycopy(temp, 0, result, 0, temp.length);
        // Sorting uses Persistent.NameComparator, so callers get name order rather than store
        // order.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore a persistent object from the given name.
     * 
     * @param name the name to restore from.
     * @return ScriptedWorkflowCaseSelector the restored object.
     * @throws PersistenceException 
     */
    public ScriptedWorkflowCaseSelector restoreForName(String name)
        throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(
            ScriptedWorkflowCaseSelector.class, name);
        return (ScriptedWorkflowCaseSelector) uow.executeDelegate(delegate);
    }
    
    
    /**
     * Gets the notification scheme names that are using the given case selector.
     * 
     * @param target the target case selector to look for.
     * @return String[] list of names of schemes that use the case selector.
     */
    public String[] getNotificationSchemeNamesForCaseSelector(ScriptedWorkflowCaseSelector target)
    throws PersistenceException { 
        // The handle takes its id from the target, so an unsaved target falls into the empty-array
        // case.
        return getNotificationSchemeNamesForCaseSelector(new Handle(target));
    }
    
    /**
     * Gets the notification scheme names that are using the given case selector handle's
     * id (if set).  If the handle's id is not set, an empty array is returned.
     * 
     * @param handle the target case selector to look for.
     * @return String[] list of names of schemes that use the case selector.
     */
    public String[] getNotificationSchemeNamesForCaseSelector(Handle handle)
    throws PersistenceException {
        // A handle without an id belongs to an unsaved selector, so no scheme can use it yet.
        if (handle.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork uow = UnitOfWork.getCurrent();
       
        // The method is found at run time by this name and a single Long parameter. Renaming the
        // DAO method or changing its parameter type is not caught by the compiler.
        Delegate delegate = 
            new GenericNonPersistentDelegate(ScriptedWorkflowCaseSelector.class, "getNotificationSchemeNamesForCaseSelector" , 
                                             new Class[] { Long.class }, handle.getId());

        return (String[]) uow.executeDelegate(delegate);
    }
}
