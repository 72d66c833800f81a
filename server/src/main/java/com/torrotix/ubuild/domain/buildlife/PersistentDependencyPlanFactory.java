package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * PersistentDependencyPlanFactory 
 */
public class PersistentDependencyPlanFactory extends Factory {

    /**
     * Single shared instance; callers use getInstance().
     */
    private static PersistentDependencyPlanFactory instance =
        new PersistentDependencyPlanFactory();

    
    /**
     * @return the singleton instance of this class.
     */
    public static PersistentDependencyPlanFactory getInstance() {
        return instance;
    }
    
    
    /**
     * Constructor.
     */
    protected PersistentDependencyPlanFactory() {
        super();
    }
    
    
    /**
     * Restore a PersistentDependencyPlan from the persistent repository.
     * 
     * @param id
     * @return the PersistentDependencyPlan having the given id.
     * @throws PersistenceException
     */
    public PersistentDependencyPlan restore(Long id)
    throws PersistenceException {
        // Goes through the current UnitOfWork rather than the DAO directly.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(PersistentDependencyPlan.class, id);
    }
    

    /**
     * @param life
     * @return the plans that depend upon the given build life
     * @throws PersistenceException
     */
    public Set<PersistentDependencyPlan> restoreAllDependentUponBuildLife(CodestationCompatibleBuildLife life) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(
                PersistentDependencyPlan.class,
                "restoreAllDependentUponBuildLife", 
                new Class[] { CodestationCompatibleBuildLife.class },  
                life);
        
        PersistentDependencyPlan[] result = (PersistentDependencyPlan[]) scope.executeDelegate(delegate);
        
        return Collections.unmodifiableSet(new LinkedHashSet<PersistentDependencyPlan>(Arrays.asList(result)));
    }
    
    /**
     * @param set the artifact set to query
     * @return whether the artifact set is used by a dependency
     * @throws PersistenceException
     */
    public boolean isArtifactSetInUseByDependency(ArtifactSet set) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericNonPersistentDelegate(
                PersistentDependencyPlan.class,
                "isArtifactSetInUseByDependency", 
                new Class[] { Handle.class },  
                Handle.valueOf(set));
        
        boolean result = ((Boolean) scope.executeDelegate(delegate)).booleanValue();
        
        return result;
    }

}
