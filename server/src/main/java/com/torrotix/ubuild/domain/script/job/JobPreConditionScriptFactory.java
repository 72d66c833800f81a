package com.torrotix.ubuild.domain.script.job;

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
 * Singleton entry point for job pre-condition scripts. All lookups go through the current
 * UnitOfWork.
 */
public class JobPreConditionScriptFactory extends Factory {

    /*============================================================================
     * Fields
     *============================================================================*/
    private static final JobPreConditionScriptFactory instance =
        new JobPreConditionScriptFactory();
    
    /**
     * Built-in scripts are addressed by these fixed negative ids. The restore helpers below wrap
     * them.
     */
    public static final Long PARENTS_SUCCESS_SCRIPT_ID = -1L;
    public static final Long ALL_ANCESTORS_SUCCESS_SCRIPT_ID = -2L;
    public static final Long ALWAYS_SCRIPT_ID = -3L;
    public static final Long NEVER_SCRIPT_ID = -4L;

    /**
     * When no script is chosen, the default is the parents-success script.
     */
    public static final Long DEFAULT_SCRIPT_ID = PARENTS_SUCCESS_SCRIPT_ID;
    
    /*============================================================================
     * Operations
     *============================================================================*/
    public static JobPreConditionScriptFactory getInstance() {
        return instance;
    }
    
    /**
     * Protected so that callers use getInstance. Subclasses can still extend the factory.
     */
    protected JobPreConditionScriptFactory() {
    }
    
    /**
     * Method: restore
     *
     * @param id The id of the job pre-condition script
     * @return The local working copy
     * @throws PersistenceException
     */
    public JobPreConditionScript restore(Long id) throws PersistenceException {
        // The result is a working copy that belongs to the current unit of work.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        JobPreConditionScript result = scope.restore(
                JobPreConditionScript.class, id);
    
        return result;
    }
    
    /**
     * Method: restoreAll
     * 
     * @return An array of all configured job pre conditions scripts.
     * @throws PersistenceException
     */
    public JobPreConditionScript[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // perform the restore all operation
        Persistent[] temp = scope.restoreAll(JobPreConditionScript.class);
        
        // copy into an array of the script type.
        JobPreConditionScript[] result = new JobPreConditionScript[temp.length];
        // Copies into a typed array, which throws ArrayStoreException if any element is not a
        // JobPreConditionScript. The copy is then sorted by name.
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        // sort by name.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Method: restoreForName.
     *
     * @param name the script name
     * @return The found job pre-condition script, null otherwise
     * @throws PersistenceException
     */
    public JobPreConditionScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(
                JobPreConditionScript.class, name);
        
        // Returns null when no script has that name.
        return (JobPreConditionScript)scope.executeDelegate(delegate);
    }
    
    public JobPreConditionScript restoreDefault() throws PersistenceException {
        return restore(DEFAULT_SCRIPT_ID);
    }
    
    public JobPreConditionScript
        restoreParentsSuccessScript() throws PersistenceException {
        return restore(PARENTS_SUCCESS_SCRIPT_ID);
    }
    
    public JobPreConditionScript
        restoreAllAncestorsSuccessScript() throws PersistenceException {
        return restore(ALL_ANCESTORS_SUCCESS_SCRIPT_ID);
    }
    
    public JobPreConditionScript restoreAlwaysScript() throws PersistenceException {
        return restore(ALWAYS_SCRIPT_ID);
    }
    
    public JobPreConditionScript restoreNeverScript() throws PersistenceException {
        return restore(NEVER_SCRIPT_ID);
    }
    
    /**
     * Given a JobPreConditionScript object, return all of the active project names which are
     * using this script.
     * 
     * @param target -- the JobPreConditionScript
     * @return
     */
    public String[] getActiveProjectNamesForJobPreConditionScript(JobPreConditionScript target)
    throws PersistenceException {
        return getActiveProjectNamesForJobPreConditionScript(new Handle(target));
    }
    
    public String[] getActiveProjectNamesForJobPreConditionScript(Handle target)
    throws PersistenceException {
        // A target that has no id yet cannot be referenced, so an empty array is returned without
        // querying.
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The delegate calls the DAO method by name with a Long id. The method name and parameter
        // types must match the JobPreConditionScriptDaoSql signature exactly.
        Delegate delegate = new GenericNonPersistentDelegate(
                JobPreConditionScript.class, "getActiveProjectNamesForJobPreConditionScript",
                new Class[] {Long.class}, target.getId());
        
        return (String[])scope.executeDelegate(delegate);
    }
    
    /**
     * Given a JobPreConditionScript object, return all of the workflow definition in library
     * names which are using this script.
     * 
     * @param target -- the JobPreConditionScript
     * @return
     */
    public String[] getLibararyWorkflowDefinitionNamesForJobPreConditionScript(JobPreConditionScript target)
    throws PersistenceException {
        return getLibararyWorkflowDefinitionNamesForJobPreConditionScript(new Handle(target));
    }
    
    public String[] getLibararyWorkflowDefinitionNamesForJobPreConditionScript(Handle target)
    throws PersistenceException {
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Like the project lookup, this call depends on the DAO method name and its Long parameter
        // matching exactly.
        Delegate delegate = new GenericNonPersistentDelegate(
                JobPreConditionScript.class, "getLibararyWorkflowDefinitionNamesForJobPreConditionScript",
                new Class[] {Long.class}, target.getId());
        
        return (String[])scope.executeDelegate(delegate);
    }
}
