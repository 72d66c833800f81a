/*
 * Loads dashboard widgets through the current UnitOfWork: a single widget by id, a named handle by
 * id, or all widgets of one column. Each method fetches the current UnitOfWork, so one must be
 * active when it is called. The column lookup goes through a delegate that calls the DAO's
 * restoreWidgetsForColumn by name, passing the column id.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.google.inject.Inject;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.List;

/**
 * Factory for dashboard widgets
 */
public class DashboardWidgetFactory extends Factory {
    /**
     * The shared instance returned by getInstance.
     */
    @Inject
    private static DashboardWidgetFactory instance = new DashboardWidgetFactory();
    private static Class<DashboardWidget> DELEGATE_CLASS = DashboardWidget.class;

    public static DashboardWidgetFactory getInstance() {
        return instance;
    }
    
    
    protected DashboardWidgetFactory() {
    }

    
    public DashboardWidget restore(Long id)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.restore(DELEGATE_CLASS, id);
    }
    
    
    public NamedHandle restoreNamedHandle(Long id)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreNamedHandleDelegate delegate = new RestoreNamedHandleDelegate(DELEGATE_CLASS, id);
        return (NamedHandle) uow.executeDelegate(delegate);
    }

    
    public List<DashboardWidget> restoreWidgetsForColumn(DashboardColumn column)
    throws PersistenceException {
        if (column == null) {
            throw new IllegalArgumentException("Dashboard column is required to retrieve its widgets");
        }
        
        // A column without an id cannot be matched by the query, so an empty list is returned
        // without going to storage.
        if (column.getId() == null) {
            return new PersistentArrayList<DashboardWidget>();
        }
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The method name and the parameter type Long.class must match
        // restoreWidgetsForColumn(Long) in DashboardWidgetDaoSql for the delegate to find it.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                DELEGATE_CLASS, "restoreWidgetsForColumn", new Class[] { Long.class }, 
                column.getId());
        
        // The cast relies on that DAO method returning a PersistentList.
        return (PersistentList<DashboardWidget>) uow.executeDelegate(delegate);
    }
}
