/*
 * Gives callers a single shared entry point for reading work dir scripts, and routes every
 * operation through the current UnitOfWork instead of a DAO directly. Plain restores go through
 * scope.restore and restoreAll. The name lookup uses a RestoreForNameDelegate. The usage queries
 * build a GenericNonPersistentDelegate that names a WorkDirScriptDaoSql method by string with a
 * single Long parameter. Each query comes in two overloads: one takes a script and wraps it in a
 * Handle, and the other takes the Handle directly, so the id check lives in one place.
 */
package com.torrotix.ubuild.domain.workdir;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class WorkDirScriptFactory
extends Factory {
    /**
     * the instance of this factory
     */
    private static WorkDirScriptFactory instance =
        new WorkDirScriptFactory();

    /**
     * ID of the default script
     */
    public static final Long DEFAULT_WORK_DIR_SCRIPT_ID = new Long(-1);

    public static WorkDirScriptFactory getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    protected WorkDirScriptFactory() {
    }

    public WorkDirScript restoreDefault() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkDirScript result = 
            scope.restore(WorkDirScript.class, DEFAULT_WORK_DIR_SCRIPT_ID);
        return result;
    }

    public WorkDirScript restore(Long id) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkDirScript result = 
            scope.restore(WorkDirScript.class, id);
        return result;
    }

    public WorkDirScript[] restoreAll() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(WorkDirScript.class);
        // The unit of work returns Persistent[], which cannot be cast to WorkDirScript[], so the
        // elements are copied into an array of the right type and then sorted with
        // Persistent.NameComparator.
        WorkDirScript[] result = new WorkDirScript[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    public WorkDirScript restoreForName(String name) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(WorkDirScript.class, name);
        return (WorkDirScript) scope.executeDelegate(delegate);
    }

    public String[] getProjectNamesForWorkDirScript(WorkDirScript script) 
    throws PersistenceException {
        return getProjectNamesForWorkDirScript(new Handle(script));
    }

    public String[] getProjectNamesForWorkDirScript(Handle script) 
    throws PersistenceException {
        // A script without an id has never been stored, so nothing can refer to it and no query is
        // run.
        if (script.getId() == null) {
            return new String[0];
        }
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name string and the parameter types must match a public method of
        // WorkDirScriptDaoSql exactly. Renaming that method breaks this call at runtime, not at
        // compile time.
        Delegate delegate = new GenericNonPersistentDelegate(
            WorkDirScript.class,
            "getProjectNamesForWorkDirScript",
            new Class[]{Long.class},
            script.getId());
        return (String[])scope.executeDelegate(delegate);
    }

    public boolean isUsedWorkDirScript(WorkDirScript script) 
    throws PersistenceException {
        return isUsedWorkDirScript(new Handle(script));
    }

    public boolean isUsedWorkDirScript(Handle script) 
    throws PersistenceException {
        if (script.getId() == null) {
            // An unsaved script is reported as unused without touching the database.
            return false;
        }
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(
            WorkDirScript.class,
            "isUsedWorkDirScript",
            new Class[]{Long.class},
            script.getId());
        return (Boolean) scope.executeDelegate(delegate);
    }

    public String[] getActiveLibraryJobNamesForWorkDirScript(WorkDirScript target) 
    throws PersistenceException {
        return getActiveLibraryJobNamesForWorkDirScript(new Handle(target));
    }

    public String[] getActiveLibraryJobNamesForWorkDirScript(Handle target) 
    throws PersistenceException {
        if (target.getId() == null) {
            return new String[0];
        }
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate names the DAO method getActiveLibraryJobNamesForAgentFilterScript as it is
        // declared there, even though this factory method is named differently.
        Delegate delegate = new GenericNonPersistentDelegate(
            WorkDirScript.class,
            "getActiveLibraryJobNamesForAgentFilterScript",
            new Class[]{Long.class},
            target.getId());
        return (String[])scope.executeDelegate(delegate);
    }

    public String[] getSourceConfigTemplateNamesForWorkDirScript(WorkDirScript target) 
    throws PersistenceException {
        return getSourceConfigTemplateNamesForWorkDirScript(new Handle(target));
    }

    public String[] getSourceConfigTemplateNamesForWorkDirScript(Handle target) 
    throws PersistenceException {
        if (target.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(
            WorkDirScript.class,
            "getSourceConfigTemplateNamesForWorkDirScript",
            new Class[]{Long.class},
            target.getId());
        return (String[]) scope.executeDelegate(delegate);
    }
}
