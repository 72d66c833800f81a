/*
 * Singleton entry point for loading repositories within the current UnitOfWork. Each lookup either
 * asks the unit of work to restore by class and id, or builds a delegate naming a method and
 * parameter types that match RepositoryDaoSql's methods, which the unit of work then executes.
 * List results are sorted by name. Stored and deleted notifications go to registered listeners
 * through a PersistentFactoryEventSupport bound to this factory.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class RepositoryFactory
    extends Factory 
    implements PersistentFactoryEventSource {
    /**
     * Singleton access
     */
    private static RepositoryFactory instance = new RepositoryFactory();

    /**
     * Singleton access
     * @return the singleton instance from the factory
     */
    public static RepositoryFactory getInstance() {
        // The instance is created eagerly when the class loads, so every call returns the same
        // factory.
        return instance;
    }

    /**
     * Created with this factory as its event source, so listeners see this factory as the sender
     * of each event.
     */
    private PersistentFactoryEventSupport eventSupport = new PersistentFactoryEventSupport(this);


    /**
     * Hidden constructor.
     */
    protected RepositoryFactory() {
    }

    public Repository restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Repository.class, id);
    }

    /**
     * The unit of work returns a Persistent[]; it is sorted by name first and then copied into a
     * Repository[], so the copy keeps that order.
     */
    public Repository[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(Repository.class);
        Arrays.sort(temp, new Persistent.NameComparator());
        return cloneArrayAs(temp, Repository[].class);
    }

    /**
     * isInstance also matches subclasses, so passing Repository.class keeps every viewable
     * repository, while a subclass keeps only repositories of that type or its subtypes.
     */
    public Repository[] restoreAllForType(Class<? extends Repository> repoType) throws PersistenceException {
        Repository[] repo = restoreAll();

        ArrayList<Repository> resultList = new ArrayList<Repository>(repo.length);

        for (Repository element : repo) {
            //find elements that are instances of the specified repoType
            if (repoType.isInstance(element)) {
                resultList.add(element);
            }
        }

        //default sort alphabetically
        Collections.sort(resultList, new Persistent.NameComparator());

        return resultList.toArray(new Repository[0]);
    }

    public Repository[] restoreAllForPlugin(SourcePlugin plugin) throws PersistenceException {
        // The plugin id is passed as its string form to match the String parameter type declared
        // for the delegate.
        Delegate delegate = new GenericDelegate(Repository.class,
                "restoreAllForPlugin",
                new Class[] {String.class},
                plugin.getId().toString());

        Repository[] result = (Repository[]) UnitOfWork.getCurrent().executeDelegate(delegate);
        // The returned array is sorted in place by name before it is handed back.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    public Repository restoreForName(String name) throws PersistenceException {
        UnitOfWork scope  = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Repository.class, name);
        return (Repository) scope.executeDelegate(delegate);
    }

    public Repository restoreForResourceId(String resourceId) throws PersistenceException {
        UnitOfWork scope  = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(Repository.class,
                "restoreForResourceId",
                new Class[] {String.class},
                resourceId);
        // May return null, because the DAO lookup returns null when the user lacks REPO_VIEW on
        // the found repository.
        return (Repository) scope.executeDelegate(delegate);
    }

    public String[] getActiveProjectNamesForRepository(Repository repository) throws PersistenceException {
        // A repository with no id yet has no rows to match, so an empty array is returned without
        // running the delegate.
        if (repository.getId() == null) {
            return new String[0];
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        // A non-persistent delegate is used here; its result is an array of project names, cast to
        // String[] below.
        Delegate delegate = new GenericNonPersistentDelegate(Repository.class,
                "getActiveProjectNamesForRepository",
                new Class[] {Repository.class},
                repository);

        return (String[]) scope.executeDelegate(delegate);
    }

    public Repository restoreForPropSheetId(UUID propSheetId) throws PersistenceException {
        // The UUID is passed as is, matching the UUID parameter type declared for the delegate.
        Delegate delegate = new GenericDelegate(
                                                    Repository.class,
                                                    "restoreForPropSheetId",
                                                    new Class[] {UUID.class},
                                                    propSheetId
                                                );

        return (Repository) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    
    @Override
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        // Listener registration and removal are forwarded to the shared event support, which
        // delivers the fired events.
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    
    @Override
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    
    @Override
    public void firePersistentDeleted(Persistent persistent) {
        // Forwards to the event support, which notifies the listeners added through
        // addPersistentFactoryEventListener.
        eventSupport.firePersistentDeleted(persistent);
    }
    

    @Override
    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }
}
