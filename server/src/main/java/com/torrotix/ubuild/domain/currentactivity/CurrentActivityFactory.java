/*
 * Gives callers one shared entry point for current-activity summary queries.
 * getCurrentActivitySummary packs the filter into a GenericNonPersistentDelegate and lets the
 * current UnitOfWork execute it, so the lookup reaches the SQL method through the persistence
 * layer instead of a direct DAO call.
 */
package com.torrotix.ubuild.domain.currentactivity;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class CurrentActivityFactory
        extends Factory {
    // **********************************************************************
    // Class Data
    // **********************************************************************
    
    private static CurrentActivityFactory instance = 
        new CurrentActivityFactory();
    
    
    // **********************************************************************
    // Static methods
    // **********************************************************************
    
    public static CurrentActivityFactory getInstance() {
        // The single instance is created when the class loads; the protected constructor allows
        // other instances only through subclasses.
        return instance;
    }
    
    
    // **********************************************************************
    // Constructors
    // **********************************************************************
    
    protected CurrentActivityFactory() {
        // Nothing to do.
    }

    
    // **********************************************************************
    // Public methods
    // **********************************************************************

    /**
     * Query the database for CurrentActivitySummaries using the filter passed
     * @param filter the filter to apply
     * @throws PersistenceException
     */
    public CurrentActivitySummary[] getCurrentActivitySummary(CurrentActivityFilter filter) 
    throws PersistenceException {
        // Assumes a unit of work is active; the value returned here is used without a null check.
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The target is named by class, method name string and parameter types, matching
        // CurrentActivityDaoSql.getCurrentActivitySummary(CurrentActivityFilter); renaming that
        // method or changing its parameters must be repeated here.
        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                    CurrentActivity.class,
                    "getCurrentActivitySummary",
                    new Class[] { CurrentActivityFilter.class },
                    filter);
        CurrentActivitySummary[] result = (CurrentActivitySummary[]) 
        uow.executeDelegate(delegate);
        return result;
    }
}
