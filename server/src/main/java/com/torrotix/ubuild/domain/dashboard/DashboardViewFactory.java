/*
 * Singleton that loads dashboard views through the unit of work current on the calling thread.
 * restore and restoreDefault fetch one view by id, restoreNamedHandle fetches only a NamedHandle
 * through a delegate, and restoreAll fetches every view and orders it by name.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class DashboardViewFactory extends Factory {
    
    @Inject
    private static DashboardViewFactory instance = new DashboardViewFactory();
    /**
     * One class object serves as the type key for single restores, named-handle delegates and
     * restoreAll alike.
     */
    private static Class<DashboardView> DELEGATE_CLASS = DashboardView.class;
    
    
    public static DashboardViewFactory getInstance() {
        return instance;
    }
    
    
    protected DashboardViewFactory() {
    }
    
    
    public DashboardView restore(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.restore(DELEGATE_CLASS, id);
    }

    
    public NamedHandle restoreNamedHandle(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // The delegate is run by the unit of work, which returns an untyped result, hence the cast
        // below.
        RestoreNamedHandleDelegate delegate = new RestoreNamedHandleDelegate(DELEGATE_CLASS, id);

        NamedHandle result = (NamedHandle) uow.executeDelegate(delegate);
        
        return result;
    }

    
    /**
     * Sorts by name, so the order the storage returns does not matter to callers.
     */
    public DashboardView[] restoreAll() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // restoreAll yields a Persistent[], which cannot be cast to DashboardView[], so the
        // elements are copied into a typed array.
        Persistent[] temp = uow.restoreAll(DELEGATE_CLASS);
        
        DashboardView[] result = new DashboardView[temp.length];
        // System.arraycopy throws ArrayStoreException if any restored element is not a
        // DashboardView.
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    
    /**
     * The default dashboard is the view stored under id -1.
     */
    public DashboardView restoreDefault() throws PersistenceException {
        return restore(-1L);
    }
}
