/*
 * Loads RepositoryUser objects through the unit of work bound to the current call: by id, all of
 * them sorted by name, one by repository and name, or all for one repository. The
 * repository-scoped queries reduce the repository to its handle id and hand it, with any name, to
 * a GenericDelegate that the unit of work executes. Each overload that takes a Repository wraps it
 * in a Handle and forwards to the Handle version.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Singleton. Every lookup goes through the current UnitOfWork.
 */
public class RepositoryUserFactory
extends Factory {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static RepositoryUserFactory instance =
            new RepositoryUserFactory();

    public static RepositoryUserFactory getInstance() {
        return instance;
    }

    /**
     * Protected so that outside code goes through getInstance, while subclasses can still call it.
     */
    protected RepositoryUserFactory() {
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.
     * PersistentMetaFactory#restore(java.lang.Long)
     */
    public RepositoryUser restore(Long id)
    throws PersistenceException {
        // The unit of work is fetched on each call rather than kept in a field, so one shared
        // instance serves whatever unit of work is current.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(RepositoryUser.class, id);
    }

    public RepositoryUser[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent temp[] = scope.restoreAll(RepositoryUser.class);
        List resultList = Arrays.asList(temp);

        // Arrays.asList is backed by temp, so this sorts in place. The order is by name, ignoring
        // case.
        Collections.sort(resultList, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                RepositoryUser r0 = (RepositoryUser) arg0;
                RepositoryUser r1 = (RepositoryUser) arg1;
                String r0name = r0.getName();
                String r1name = r1.getName();

                // Users with a null name sort first, and two null names compare equal. For
                // example, null, "beta" and "Alpha" come out as null, "Alpha", "beta".
                return r0name == null ? (r1name == null ? 0 : -1)
                        : r1name == null ? 1 : r0name.compareToIgnoreCase(r1name);
            }
        });

        // The array is sized exactly to the list, so toArray fills it and returns the same array.
        RepositoryUser[] result = new RepositoryUser[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    public RepositoryUser restoreForRepositoryAndName(Repository repository,
                                                      String name)
    throws PersistenceException {
        // Only the id of the new handle is used, so a repository that has not been stored yet
        // reaches the query with a null id.
        return restoreForRepositoryAndName(new Handle(repository), name);
    }

    public RepositoryUser restoreForRepositoryAndName(Handle repository,
                                                      String name)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name and parameter types must match
        // RepositoryUserDaoSql.restoreForRepositoryAndName(Long, String). Only the handle's id is
        // passed.
        GenericDelegate delegate =
            new GenericDelegate(
                    RepositoryUser.class,
                    "restoreForRepositoryAndName",
                    new Class [] {Long.class, String.class},
                    repository.getId(), name);
        // The result is cast directly, so whatever the delegate returns, including null when
        // nothing matches, passes straight to the caller.
        return (RepositoryUser) scope.executeDelegate(delegate);
    }

    public RepositoryUser[] restoreAllForRepository(Repository repository)
    throws PersistenceException {
        return restoreAllForRepository(new Handle(repository));
    }

    public RepositoryUser[] restoreAllForRepository(Handle repository)
    throws PersistenceException {
        // A handle without an id cannot have stored users. An empty array is returned without
        // querying.
        if (repository.getId() == null) {
            return new RepositoryUser[] {};
        }

        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                    RepositoryUser.class,
                    "restoreAllForRepository",
                    new Class [] {Long.class},
                    repository.getId());
        // Gives an empty array, not null, when the repository has no users.
        return (RepositoryUser[]) scope.executeDelegate(delegate);
    }
}
