/*
 * Singleton that loads step traces through the current UnitOfWork instead of calling the DAO
 * directly. Loading by id goes to the unit of work, and the per-job-trace lookup is packaged as a
 * GenericDelegate, which the unit of work executes.
 */
package com.torrotix.ubuild.domain.jobtrace;

import com.google.inject.Inject;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Data Access Object factory for StepTraceDao.
 */
public class StepTraceFactory
    extends Factory {
    @Inject
    private static StepTraceFactory instance = new StepTraceFactory();
    
    public static StepTraceFactory getInstance() {
        return instance;
    }

    public StepTrace restore(Long id) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(StepTrace.class, id);
    }
    
    public StepTrace[] restoreStepTraceArrayForJobTrace(JobTrace jobTrace) 
    throws PersistenceException {
        Check.nonNull(jobTrace, "job trace");
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name string and parameter type match restoreAllStepTracesForJobTrace in
        // StepTraceDaoSql, so renaming or changing that method requires a matching change here.
        GenericDelegate delegate = 
            new GenericDelegate(StepTrace.class, "restoreAllStepTracesForJobTrace", 
                    new Class<?>[] { Handle.class }, Handle.valueOf(jobTrace));
        return (StepTrace[]) scope.executeDelegate(delegate);
    }
}
