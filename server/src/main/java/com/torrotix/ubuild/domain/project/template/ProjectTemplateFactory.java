/*
 * Restores ProjectTemplate persistents through whatever UnitOfWork.getCurrent() returns at call
 * time, so callers need a unit of work in scope. Lookups by id or for every template go straight
 * to the unit of work. Named lookups build a GenericDelegate that names a lookup method on
 * ProjectTemplate, plus its parameter types and arguments, and hand it to executeDelegate. One
 * shared instance is reached through getInstance, and the protected constructor still allows
 * subclasses.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

import org.apache.commons.lang3.Validate;

public class ProjectTemplateFactory extends Factory {
    /**
     * Created once when the class loads, and every getInstance call returns this same object.
     */
    private static ProjectTemplateFactory instance = new ProjectTemplateFactory();

    public static ProjectTemplateFactory getInstance() {
        return instance;
    }

    protected ProjectTemplateFactory() {
    }

    public ProjectTemplate restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(ProjectTemplate.class, id);
    }


    public ProjectTemplate[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // restoreAll yields a Persistent[], so its elements are copied into a ProjectTemplate[]
        // for typed callers; System.arraycopy throws ArrayStoreException if any element is not a
        // ProjectTemplate.
        Persistent[] temp = scope.restoreAll(ProjectTemplate.class);
        ProjectTemplate[] result = new ProjectTemplate[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }


    /**
     * Restores all active project templates, sorted by name.
     */
    public ProjectTemplate[] restoreAllActive() throws PersistenceException {

        // Names the no-argument "restoreAllActive" lookup; the array it returns is cast to
        // ProjectTemplate[].
        GenericDelegate delegate = new GenericDelegate(
            ProjectTemplate.class, "restoreAllActive");

        ProjectTemplate[] result =
            (ProjectTemplate[]) UnitOfWork.getCurrent().executeDelegate(delegate);

        // Sorts the returned array in place after retrieval, so the order callers see does not
        // depend on the delegate.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }


    public ProjectTemplate restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The Class array gives the parameter types, so the String overload is selected and called
        // with name; the XML importer treats a null result as meaning no template has that name.
        GenericDelegate delegate = new GenericDelegate(
                ProjectTemplate.class, "restoreForName", new Class[]{String.class}, name);

        return (ProjectTemplate) scope.executeDelegate(delegate);
    }


   public ProjectTemplate restoreForResourceId(String resourceId) throws PersistenceException {
       UnitOfWork scope = UnitOfWork.getCurrent();

       GenericDelegate delegate = new GenericDelegate(
               ProjectTemplate.class, "restoreForResourceId", new Class[]{String.class}, resourceId);

       return (ProjectTemplate) scope.executeDelegate(delegate);
   }


    public ProjectTemplate[] restoreWithFilter(ProjectTemplateQueryFilter queryFilter) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Validate.notNull throws NullPointerException with this message before any delegate is
        // built.
        Validate.notNull(queryFilter, "Filter can not be null");

        GenericDelegate delegate = new GenericDelegate(ProjectTemplate.class,
                "restoreWithFilter", new Class[]{ProjectTemplateQueryFilter.class}, queryFilter);

        return (ProjectTemplate[]) scope.executeDelegate(delegate);
    }

}
