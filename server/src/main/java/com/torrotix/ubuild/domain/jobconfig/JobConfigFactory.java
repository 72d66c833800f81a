/*
 * Singleton entry point for loading JobConfigs and asking where they are used, routing each call
 * through the current UnitOfWork. Most methods build a GenericDelegate that names a method by a
 * string and a Class array. JobConfigDaoSql declares methods with exactly those names and
 * parameter types, so renaming or re-typing either side must be done on both. Non-persistent
 * delegates are used where the result is names or a boolean rather than JobConfig objects. Array
 * results of JobConfigs are sorted with Persistent.NameComparator. The overloads taking a
 * WorkDirScript or JobConfig return an empty array when given an unsaved object with a null id,
 * without querying.
 */
package com.torrotix.ubuild.domain.jobconfig;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class JobConfigFactory 
    extends Factory {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    @Inject
    private static JobConfigFactory instance = new JobConfigFactory();
    
    
    public static JobConfigFactory getInstance() {
        return instance;
    }
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    protected JobConfigFactory() {}    
    
    
    public JobConfig restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Loading by id goes through the unit of work rather than a delegate.
        return scope.restore(JobConfig.class, id);
    }

    
    public JobConfig restoreForName(String name)
    throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
                JobConfig.class,
                "restoreForName",
                new Class[] {String.class},
                name);
        
        // The String.class entry must match restoreForName(String) in the DAO for the delegate to
        // find the method.
        return (JobConfig) UnitOfWork.getCurrent().executeDelegate(delegate);
    }


    public JobConfig[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        JobConfig[] result = null;
        // The unit of work returns Persistent[], which cannot be cast to JobConfig[]. The elements
        // are copied into a correctly typed array, and System.arraycopy throws ArrayStoreException
        // if any element is not a JobConfig.
        Persistent[] temp = scope.restoreAll(JobConfig.class);
        
        result = new JobConfig[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    
    public JobConfig[] restoreAllInactives() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                JobConfig.class,
                "restoreAllInactives");
        
        JobConfig[] result = (JobConfig[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }


    
    public JobConfig[] restoreAllForWorkdirScript(WorkDirScript workdirscript)
    throws PersistenceException {
        JobConfig[] result = null;
        // An unsaved script cannot be referenced yet, so an empty array is returned without a
        // database call.
        if (workdirscript.getId() == null) {
            result = new JobConfig[0];
        }
        else {
            result = restoreAllForWorkdirScript(new Handle(workdirscript));
        }
        return result;
    }
    
        
    public JobConfig[] restoreAllForWorkdirScript(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
                JobConfig.class,
                "restoreAllForWorkdirScript",
                new Class[] {Handle.class},
                handle);
        
        JobConfig[] result = (JobConfig[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    
    public String[] getProjectNamesUsingJobConfig(JobConfig jc) 
    throws PersistenceException {
        // An unsaved config cannot be referenced by any project, so the default empty array is
        // returned without a query.
        String[] result = new String[0];
        if (jc.getId() != null) {
            result = getProjectNamesUsingJobConfig(new Handle(jc));
        }
        return result;
    }
    
    
    public String[] getProjectNamesUsingJobConfig(Handle handle) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Uses the non-persistent delegate because the result is plain strings, not JobConfig
        // objects.
        GenericDelegate delegate = new GenericNonPersistentDelegate(
                JobConfig.class, 
                "getProjectNamesUsingJobConfig", 
                new Class[] {Handle.class},
                handle);
        
        return (String[]) scope.executeDelegate(delegate);
    }


    /**
     * Returns the WorkflowDefinition names using the given JobConfig.
     */
    public String[] getAllWorkflowNamesUsingJobConfig(JobConfig jc)
    throws PersistenceException {
        // A Handle is built even for an unsaved config; the Handle overload then returns an empty
        // array when its id is null.
        return getAllWorkflowNamesUsingJobConfig(new Handle(jc));
    }
    
    
    public String[] getAllWorkflowNamesUsingJobConfig(Handle handle)
    throws PersistenceException {
        // Returns empty for a null handle or an unsaved object's handle, sparing a query that
        // could match nothing.
        if (handle == null || handle.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericNonPersistentDelegate(
            JobConfig.class,
            "getAllWorkflowNamesUsingJobConfig",
            new Class[] {Handle.class},
            handle);
        
        return (String[]) scope.executeDelegate(delegate);
    }

    /**
     * Checks if any WorkflowDefinitionJobConfigs use the passed in JobConfig.
     * 
     * @param jobConfig
     * @return true if any WorkflowDefinitionJobConfigs use the JobConfig.
     * @throws PersistenceException if there was an error checking.
     */
    public boolean checkWorkflowDefinitionJobConfigsUsingJobConfig(JobConfig jobConfig)
    throws PersistenceException {
        Delegate delegate = new GenericNonPersistentDelegate(
                JobConfig.class,
                "checkWorkflowDefinitionJobConfigsUsingJobConfig",
                new Class[] {Long.class},
                jobConfig.getId());
    
        // The delegate result is cast to Boolean and unboxed.
        return ((Boolean) UnitOfWork.getCurrent().executeDelegate(delegate)).booleanValue();
    }
}
