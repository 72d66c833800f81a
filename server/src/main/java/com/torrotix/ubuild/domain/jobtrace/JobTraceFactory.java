package com.torrotix.ubuild.domain.jobtrace;

import com.google.inject.Inject;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * This is an object factory that builds JobTrace objects from persistent storage.
 */
public class JobTraceFactory extends Factory {
    
    /**
     * One shared instance is returned by getBaseInstance.
     */
    @Inject
    private static JobTraceFactory instance = new JobTraceFactory();
    
    /**
     * Gets the instance of this factory class.
     * @return The instance of this factory class.
     */
    public static JobTraceFactory getBaseInstance() {
        return instance;
    }
    
    /**
     * Adhere to singleton pattern.
     */
    protected JobTraceFactory() {
    }
    
    /**
     * Restores a JobTrace object from persistent storage.
     * @param id The id of the job trace to restore.
     * @return The restored job trace.
     */
    public JobTrace restore(Long id) throws PersistenceException {
        // Restoration goes through the current UnitOfWork rather than calling a DAO directly.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(JobTrace.class, id);
    }
    
	/**
	 * Restores the properties of the specified job trace.
	 * @param jobTrace The job trace for which the properties will be restored.
	 */
    protected void lazyRestorePropertiesForJobTrace(JobTrace jobTrace) throws PersistenceException {
    	
    	UnitOfWork scope = UnitOfWork.getCurrent();
    	
    	// The delegate runs restoreAllJobTraceProps for this trace's handle.
    	RestorePropertiesForJobTraceDelegate delegate =
			new RestorePropertiesForJobTraceDelegate(new Handle(jobTrace));
		
		@SuppressWarnings("unchecked")
		PersistentHashMap<String, PropertyValue> propMap =
			(PersistentHashMap<String, PropertyValue>) scope.executeDelegate(delegate);
		
		// This replaces any map the trace already held.
		jobTrace.name2property = propMap;
    }
}
