/*
 * Looks up NotificationRecipientGenerator objects through the current UnitOfWork, by id, by name,
 * or all at once sorted by name, and finds the names of the notification schemes tied to a
 * generator. A single eagerly created instance is shared through getInstance(). Every lookup
 * fetches UnitOfWork.getCurrent() at call time. Name lookups and scheme-name queries are passed to
 * it as delegates.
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

public class NotificationRecipientGeneratorFactory
    extends Factory {

    /**
     * Created once when the class loads. The constructor is protected rather than private, so
     * subclasses can still be created.
     */
    private static NotificationRecipientGeneratorFactory
        instance = new NotificationRecipientGeneratorFactory();

    public static NotificationRecipientGeneratorFactory getInstance() {
        return instance;
    }

    protected NotificationRecipientGeneratorFactory() {
    }

    public NotificationRecipientGenerator restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        NotificationRecipientGenerator result = scope.restore(
            NotificationRecipientGenerator.class, id);
        return result;
    }

    public NotificationRecipientGenerator[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(NotificationRecipientGenerator.class);
        NotificationRecipientGenerator[] result =
            new NotificationRecipientGenerator[temp.length];
        // restoreAll returns Persistent[], which cannot be cast to the subtype array, so the
        // elements are copied into a typed array and then sorted by name in place.
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    public NotificationRecipientGenerator restoreForName(String name)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(
            NotificationRecipientGenerator.class, name);
        return (NotificationRecipientGenerator) uow.executeDelegate(delegate);
    }

    public String[] getNotificationSchemeNamesForRecipientGenerator(
            NotificationRecipientGenerator generator)
    throws PersistenceException {
        // Wrapping the generator in a Handle sends both overloads through the same id check and
        // query.
        return getNotificationSchemeNamesForRecipientGenerator(new Handle(generator));
    }

    public String[] getNotificationSchemeNamesForRecipientGenerator(
            Handle handle)
    throws PersistenceException {
        // A generator with no id yet cannot be referenced by any scheme, so an empty array is
        // returned without querying.
        if (handle.getId() == null) {
            return new String[0];
        }
        
        // The delegate calls the named method with one Long parameter, the generator's id. Its
        // result is cast to String[].
        Delegate delegate = new GenericNonPersistentDelegate(
            NotificationRecipientGenerator.class,
            "getNotificationSchemeNamesForRecipientGenerator",
            new Class[] {Long.class},
            handle.getId());
        return (String[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
