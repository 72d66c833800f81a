package com.torrotix.ubuild.domain.script.priority;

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
 * This class creates Workflow Priority Script instances
 */
public class WorkflowPriorityScriptFactory extends Factory {

    /**
     * Single shared instance; the constructor is protected. The fixed ids -1, -2 and -3 stand for
     * the low, normal and high priority scripts and are restored like any other id.
     */
    private static final WorkflowPriorityScriptFactory instance = new WorkflowPriorityScriptFactory();

    /**
     * Special ID: Low Priority Script
     */
    public static final Long LOW_PRIORITY_SCRIPT_ID = -1L;
    
    /**
     * Special ID: Normal Priority Script
     */
    public static final Long NORMAL_PRIORITY_SCRIPT_ID = -2L;
    
    /**
     * Special ID: High Priority Script
     */
    public static final Long HIGH_PRIORITY_SCRIPT_ID = -3L;
    
    /**
     * Special handle to refer to the low priority workflow priority
     */
    public static final Handle LOW_PRIORITY_SCRIPT_HANDLE = 
        new Handle(WorkflowPriorityScript.class, LOW_PRIORITY_SCRIPT_ID);
    
    /**
     * Special handle to refer to the normal priority workflow priority
     */
    public static final Handle NORMAL_PRIORITY_SCRIPT_HANDLE = 
        new Handle(WorkflowPriorityScript.class, NORMAL_PRIORITY_SCRIPT_ID);
    
    /**
     * Special handle to refer to the high priority workflow priority
     */
    public static final Handle HIGH_PRIORITY_SCRIPT_HANDLE = 
        new Handle(WorkflowPriorityScript.class, HIGH_PRIORITY_SCRIPT_ID);

    public static WorkflowPriorityScriptFactory getInstance() {
        return instance;
    }

    protected WorkflowPriorityScriptFactory() {
    }

    /**
     * Restores a WorkflowPriorityScript from the given identifier.
     *
     * @param ident
     * @return
     * @throws PersistenceException
     */
    public WorkflowPriorityScript restore(final Long ident)
            throws PersistenceException {
        // first get the current unit of work scope instance
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The restore goes through the current unit of work rather than calling the DAO directly.
        WorkflowPriorityScript result =
                scope.restore(WorkflowPriorityScript.class, ident);

        return result;
    }

    /**
     * Restores all the WorkflowPriorityScript domain object instances, sorted by name.
     *
     * @return
     * @throws PersistenceException
     */
    public WorkflowPriorityScript[] restoreAll()
            throws PersistenceException {
        // first get the current unit of work scope instance
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The unit of work returns Persistent[], so the elements are copied into a typed array and
        // then sorted by name.
        Persistent[] temp = scope.restoreAll(WorkflowPriorityScript.class);
        WorkflowPriorityScript[] result =
                new WorkflowPriorityScript[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restores a WorkflowPriorityScript by name.
     *
     * @param name
     * @return
     * @throws PersistenceException
     */
    public WorkflowPriorityScript restoreForName(String name)
            throws PersistenceException {
        // first get the current unit of work scope instance
        UnitOfWork scope = UnitOfWork.getCurrent();
        // use a class-specific delegate type to do the restoration
        RestoreForNameDelegate delegate =
                new RestoreForNameDelegate(WorkflowPriorityScript.class, name);
        WorkflowPriorityScript result =
                (WorkflowPriorityScript)scope.executeDelegate(delegate);
        return result;
    }
    
    /**
     * Returns the special low priority workflow priority script.
     */
    public WorkflowPriorityScript restoreLowPriority()
            throws PersistenceException {
        // Same as restore(-1L).
        return restore(LOW_PRIORITY_SCRIPT_ID);
    }
    
    /**
     * Returns the special normal priority workflow priority script
     */
    public WorkflowPriorityScript restoreNormalPriority()
            throws PersistenceException {
        return restore(NORMAL_PRIORITY_SCRIPT_ID);
    }
    
    /**
     * Returns the special high priority workflow priority script
     */
    public WorkflowPriorityScript restoreHighPriority()
            throws PersistenceException {
        return restore(HIGH_PRIORITY_SCRIPT_ID);
    }

    /**
     * Return workflows where the specified workflow priority script
     * is used as an intermediate priority configuration.
     * 
     * @param script the workflow priority script to check
     * @return a set of strings with the format 'project_name - workflow_name'
     */

    public String[] getActiveWorkflowNamesForWorkflowPriorityScript(WorkflowPriorityScript script)
            throws PersistenceException {
        // A script without an id ends up in the overload below and gets an empty array.
        return getActiveWorkflowNamesForWorkflowPriorityScript(
                Handle.valueOf(script));
    }

    /**
     * Return workflows where the specified workflow priority script referred
     * by the handle is used as an intermediate priority configuration.
     * 
     * @param handle the handle of the script to check
     * @return a set of strings with the format 'project_name - workflow_name'
     */
    public String[] getActiveWorkflowNamesForWorkflowPriorityScript(Handle handle)
            throws PersistenceException {
        String[] result;

        // A null handle or a handle without an id returns an empty array without running a query.
        if (handle == null || handle.getId() == null) {
            result = new String[0];
        }
        else {
            // first get the current unit of work scope instance
            UnitOfWork scope = UnitOfWork.getCurrent();
            // delegate the lookup to the DAO method of the same name
            Delegate delegate = new GenericNonPersistentDelegate(
                    WorkflowPriorityScript.class,
                    "getActiveWorkflowNamesForWorkflowPriorityScript",
                    new Class[] { Long.class },
                    handle.getId()); 
            // The delegate calls the DAO method by its name and its Long parameter type. Renaming
            // either method or changing its signature breaks this call at runtime, not at compile
            // time.
            result = (String[])scope.executeDelegate(delegate);
        }
        return result;
    }
}
