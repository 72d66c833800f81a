package com.torrotix.ubuild.domain.script;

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
 * Provides an interface for interacting with post processing scripts
 */
public class PostProcessScriptFactory extends Factory {
    /**
     * Created eagerly when the class loads; every caller shares this one instance.
     */
    private static final PostProcessScriptFactory instance = 
        new PostProcessScriptFactory();
    
    /**
     * The singleton access method
     * 
     * @return the singleton instance of the factory
     */
    public static PostProcessScriptFactory getInstance() {
        return instance;
    }
    
    /**
     * Hidden constructor
     */
    protected PostProcessScriptFactory() {}
    
    /**
     * Restore the PostProcessScript with the given ID
     * 
     * @param id The ID corresponding to the PostProcessScript in the database
     * @return The restored PostProcessScript with the given ID
     * @throws PersistenceException
     */
    public PostProcessScript restore(Long id) throws PersistenceException {
        // Every read goes through the current UnitOfWork, so these methods need one to be active
        // on the calling thread.
        UnitOfWork scope = UnitOfWork.getCurrent();
        PostProcessScript result = scope.restore(
                                                    PostProcessScript.class, id);
        return result;
    }
    
    /**
     * Restore all PostProcessScripts in the database
     * 
     * @return An array of PostProcessScripts
     * @throws PersistenceException
     */
    public PostProcessScript[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(PostProcessScript.class);
        PostProcessScript[] result = new PostProcessScript[temp.length];
        Arrays.asList(temp).toArray(result);
        // Results are returned in name order, not in database order.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Restore a PostProcessScript by its name
     * 
     * @param name The PostProcessScript's name
     * @return The PostProcessScript with this name
     * @throws PersistenceException
     */
    public PostProcessScript restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate =
            new RestoreForNameDelegate(PostProcessScript.class, name);
        // Returns null when no script has the name; duplicate() and the dao name check both rely
        // on that.
        return (PostProcessScript) scope.executeDelegate(delegate);
    }
    
    /**
     * Fetch an array of names of active projects using the script.
     * 
     * @param target
     * @return String[] of names of active projects using the PostProcessScript
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForPostProcessScript(
            PostProcessScript target)
    throws PersistenceException {
        // Wrapping in a Handle lets an unsaved script with no id take the empty-result path below.
        return getActiveProjectNamesForPostProcessScript(new Handle(target));
    }
    
    /**
     * Fetch an array of names of active projects using the script.
     * 
     * @param target
     * @return String[] of names of active projects using the script.
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForPostProcessScript(
            Handle target)
    throws PersistenceException {
        // a script that hasn't been persisted has no users, so return an empty array
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name and Long parameter type must match the dao's
        // getActiveProjectNamesForPostProcessScript(Long); the compiler does not check this
        // string.
        Delegate delegate = 
            new GenericNonPersistentDelegate(
                    PostProcessScript.class, 
                    "getActiveProjectNamesForPostProcessScript",
                    new Class<?>[]{Long.class},
                    target.getId());
        return (String[]) scope.executeDelegate(delegate);
    }
    
    /**
     * Fetch an array of names of active library jobs using the script.
     * 
     * @param target
     * @return String[] of names of active library jobs using the script.
     * @throws PersistenceException
     */
    public String[] getActiveLibraryJobNamesForPostProcessScript(
            PostProcessScript target)
    throws PersistenceException {
        return getActiveLibraryJobNamesForPostProcessScript(new Handle(target));
    }
    
    /**
     * Fetch an array of names of active library jobs using the script.
     * 
     * @param target
     * @return String[] of names of active library jobs using the script.
     * @throws PersistenceException
     */
    public String[] getActiveLibraryJobNamesForPostProcessScript(
            Handle target)
    throws PersistenceException {
        // a script that hasn't been persisted has no users, so return an empty array
        if (target.getId() == null) {
            return new String[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // As above, this name and parameter type must match the dao's
        // getActiveLibraryJobNamesForPostProcessScript(Long).
        Delegate delegate = 
            new GenericNonPersistentDelegate(
                    PostProcessScript.class, 
                    "getActiveLibraryJobNamesForPostProcessScript",
                    new Class<?>[]{Long.class},
                    target.getId());
        return (String[]) scope.executeDelegate(delegate);
    }
}
