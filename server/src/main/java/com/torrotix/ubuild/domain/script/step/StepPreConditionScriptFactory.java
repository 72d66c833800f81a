package com.torrotix.ubuild.domain.script.step;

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
 * Singleton. Every lookup goes through the current UnitOfWork rather than calling the DAO
 * directly.
 */
public class StepPreConditionScriptFactory extends Factory {
    
    //singleton instance
    private static final StepPreConditionScriptFactory instance = new StepPreConditionScriptFactory();
    
    public static StepPreConditionScriptFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor. This is protected to force the use of the getInstance() method.
     */
    protected StepPreConditionScriptFactory() {
    }

    /**
     * Gets a step pre-condition script from the data store, using its unique ID.
     * @param id the ID of the step pre-condition script to retrieve.
     * @return The StepPreConditionScript object (do not cast it).
     * @throws PersistenceException 
     */
    public StepPreConditionScript restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(StepPreConditionScript.class, id);
    }

    /**
     * Gets all step pre-condition scripts from the data store and returns them in
     * an array of StepPreConditionScript objects.
     *
     * @return An array of StepPreConditionScript objects in alphabetical order.
     * @throws PersistenceException 
     */
    public StepPreConditionScript[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(StepPreConditionScript.class);
        StepPreConditionScript[] result = new StepPreConditionScript[temp.length];
        // The unit of work returns Persistent[], so the entries are copied into a typed array.
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Sorted by name, as documented.
        Arrays.sort(result, new Persistent.NameComparator());

        // Return the array of step pre-condition scripts.
        return result;
    }

    public StepPreConditionScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(StepPreConditionScript.class, name);

        // Returns null when no script has the name.
        return (StepPreConditionScript) scope.executeDelegate(delegate);
    }
    
    /**
     * Restore the default step pre-condition script.
     */
    public StepPreConditionScript restoreDefault() throws PersistenceException {
        // The default script is always the one with ALL_PRIOR_SUCCESS_ID id.
        return restore(StepPreConditionScript.ALL_PRIOR_SUCCESS_ID);
    }
    
    /**
     * Get a handle to the default step pre-condition script.
     */
    public Handle restoreDefaultHandle() {
        // Constant handle with no database access. Must stay in step with restoreDefault().
        return StepPreConditionScript.ALL_PRIOR_SUCCESS;
    }

    /**
     * Get an array of the names of all projects that are actively
     * using this step pre-condition script in their workflow.
     */
    public String[] getActiveProjectNamesForStepPreConditionScript(StepPreConditionScript target)
        throws PersistenceException {
        return getActiveProjectNamesForStepPreConditionScript(new Handle(target));
    }
    
    /**
     * Get an array of the names of all projects that are actively
     * using this step pre-condition script in their workflow using a handle to the script.
     * @param target The handle for the step pre-condition script
     * @see #getActiveProjectNamesForStepPreConditionScript(StepPreConditionScript)
     */
    public String[] getActiveProjectNamesForStepPreConditionScript(Handle target)
            throws PersistenceException {
        
        // A script that was never stored has no id and cannot be in use, so the database is not
        // queried.
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name and parameter types must match the DAO method
        // getActiveProjectNamesForStepPreConditionScript(Long). A rename only fails at run time.
        Delegate delegate = new GenericNonPersistentDelegate(StepPreConditionScript.class,
            "getActiveProjectNamesForStepPreConditionScript", new Class[] { Long.class }, target.getId());

        return (String[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Get an array of the names of all library jobs that are actively
     * using this step pre-condition script in their workflow.
     */
    public String[] getLibraryJobNamesForStepPreConditionScript(StepPreConditionScript target)
        throws PersistenceException {
        return getLibraryJobNamesForStepPreConditionScript(new Handle(target));
    }
    
    /**
     * Get an array of the names of all library jobs that are actively
     * using this step pre-condition script in their workflow using a handle to the script.
     * @param target The handle for the step pre-condition script
     * @see #getLibraryJobNamesForStepPreConditionScript(StepPreConditionScript)
     */
    public String[] getLibraryJobNamesForStepPreConditionScript(Handle target)
            throws PersistenceException {
        
        // A script without an id has no library job usage.
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Must match the DAO method getLibraryJobNamesForStepPreConditionScript(Long) by name and
        // parameter types.
        Delegate delegate = new GenericNonPersistentDelegate(StepPreConditionScript.class,
            "getLibraryJobNamesForStepPreConditionScript", new Class[] { Long.class }, target.getId());

        return (String[]) scope.executeDelegate(delegate);
    }
}
