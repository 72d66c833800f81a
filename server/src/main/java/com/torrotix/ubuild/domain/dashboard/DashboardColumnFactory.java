/*
 * Loads dashboard columns through the current UnitOfWork: by id, as a named handle, or all columns
 * of a view. Lookups for a view go through a non-persistent delegate that names
 * restoreColumnsForView with the view's Long id, and the result is cast to a PersistentList. A
 * single instance is created statically and returned by getInstance.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.google.inject.Inject;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.List;

public class DashboardColumnFactory extends Factory {
    
    @Inject
    private static DashboardColumnFactory instance = new DashboardColumnFactory();
    private static Class<?> DELEGATE_CLASS = DashboardColumn.class;
    
    
    public static DashboardColumnFactory getInstance() {
        return instance;
    }
    
    
    protected DashboardColumnFactory() {
    }
    
    
    public DashboardColumn restore(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.restore(DashboardColumn.class, id);
    }

    
    public NamedHandle restoreNamedHandle(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Asks the unit of work for a NamedHandle of the column with this id, instead of a full
        // column object.
        RestoreNamedHandleDelegate delegate = new RestoreNamedHandleDelegate(DELEGATE_CLASS, id);

        NamedHandle result = (NamedHandle) uow.executeDelegate(delegate);
        
        return result;
    }

    
    @SuppressWarnings("unchecked")
    public List<DashboardColumn> restoreColumnsForView(DashboardView view) throws PersistenceException {
        if (view == null) {
            throw new IllegalArgumentException("Dashboard view is required to retrieve its columns");
        }
        
        // A view that has never been saved has no id, so it can have no stored columns. A plain,
        // non-persistent ArrayList is returned in that case.
        if (view.getId() == null) {
            // return empty list if no id, new view
            return new ArrayList<DashboardColumn>();
        }
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                DELEGATE_CLASS, "restoreColumnsForView", new Class[] {Long.class}, view.getId());
        
        List<DashboardColumn> result = (PersistentList<DashboardColumn>) uow.executeDelegate(delegate);
        return result;
    }
}
