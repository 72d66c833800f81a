/*
 * Looks up NotificationScheme records through the unit of work returned by
 * UnitOfWork.getCurrent(), using one shared instance reached through getInstance. Single and named
 * lookups hand the work to the unit of work or to a delegate that it executes. restoreAll returns
 * every scheme, sorted with Persistent.NameComparator. The two overloads for active project names
 * turn a scheme into a Handle and run a query delegate by method name.
 */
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

public class NotificationSchemeFactory extends Factory {
    
    /*
     * Enforce Singleton
     */
    private static NotificationSchemeFactory instance = new NotificationSchemeFactory();
    
    public static NotificationSchemeFactory getInstance() {
        return instance;
    }
    protected NotificationSchemeFactory() {
    }
    
    /*
     * Methods
     */
    
    public NotificationScheme restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        NotificationScheme result = 
            scope.restore(NotificationScheme.class, id);
        return result;
    }
    
    public NotificationScheme[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        NotificationScheme[] result = null;
        Persistent[] temp = scope.restoreAll(NotificationScheme.class);
        // The declared result is Persistent[], so the elements are copied into a typed array of
        // the same length before sorting.
        result = new NotificationScheme[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public NotificationScheme restoreForName(String name)
        throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate =
            new RestoreForNameDelegate(NotificationScheme.class, name);
        return (NotificationScheme) scope.executeDelegate(delegate);
    }
    
    
    /**
     * @return String[]
     */
    public String[] getActiveProjectNamesForNotificationScheme(NotificationScheme cleanup)
        throws PersistenceException {
        // Wraps the scheme in a Handle so both overloads share one query path.
        return getActiveProjectNamesForNotificationScheme(new Handle(cleanup));
    }
    
    /**
     * @return String[]
     */
    public String[] getActiveProjectNamesForNotificationScheme(Handle cleanup)
        throws PersistenceException {
        // A handle whose id is null yields an empty array without touching the unit of work.
        if (cleanup.getId() == null) {
            return new String[0];
        }
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate names the query method, its single Long parameter type and the id argument;
        // the result is cast to String[].
        Delegate delegate = 
            new GenericNonPersistentDelegate(NotificationScheme.class, 
                    "getActiveProjectNamesForNotificationScheme", 
                    new Class[] {Long.class}, 
                    cleanup.getId());
        return (String[]) scope.executeDelegate(delegate);
    }
    
}
