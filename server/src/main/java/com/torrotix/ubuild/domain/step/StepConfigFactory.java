/*
 * Singleton entry point for loading step configurations through the current UnitOfWork. Lookup by
 * id goes through the unit of work's restore. Each finder wraps a method name, parameter types and
 * an argument in a GenericDelegate and runs it on the current unit of work; those names and
 * parameter types match the finder methods of the step SQL DAO. Every method reads
 * UnitOfWork.getCurrent() at call time.
 */
package com.torrotix.ubuild.domain.step;

import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.UUID;

public class StepConfigFactory extends Factory {

    /**
     * Created eagerly when the class loads; the protected constructor allows subclassing, but
     * getInstance always returns this one instance.
     */
    private static StepConfigFactory instance = new StepConfigFactory();
    
    static final Long JOB_CONFIG_RESOURCE_TYPE_ID = Long.valueOf(9);
    
    public static StepConfigFactory getInstance() {
        return instance;
    }
    
    protected StepConfigFactory() {
    }

    public StepConfig restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(StepConfig.class, id);
    }
    
    public StepConfig[] restoreAllForJobConfig(JobConfig jobConfig) throws PersistenceException {
        // The handle-based lookup gives steps that hold only a job config handle; assigning the
        // given JobConfig to each one lets callers reach that same instance without another load.
        StepConfig[] stepConfigs = restoreAllForJobConfig(Handle.valueOf(jobConfig));
        for (StepConfig stepConfig : stepConfigs) {
            stepConfig.jobConfig = jobConfig;
        }
        return stepConfigs;
    }
    
    public StepConfig[] restoreAllForJobConfig(Handle handle) throws PersistenceException {
        Delegate delegate = new GenericDelegate(
                StepConfig.class, "restoreAllForJobConfig", 
                new Class[] {Handle.class}, handle);
        
        return (StepConfig[])UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    public PluginCommandStepConfig[] restoreAllForPluginCommand(PluginCommand pluginCommand) throws PersistenceException {
        // The plugin lookups pass only the id, as a UUID, matching the parameter type of the DAO
        // methods.
        Delegate delegate = new GenericDelegate(
                StepConfig.class, "restoreAllForPluginCommand", 
                new Class[] {UUID.class}, pluginCommand.getId());
        
        return (PluginCommandStepConfig[])UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    public PluginCommandStepConfig[] restoreAllForPlugin(Plugin plugin) throws PersistenceException {
        Delegate delegate = new GenericDelegate(
                StepConfig.class, "restoreAllForPlugin", 
                new Class[] {UUID.class}, plugin.getId());
        
        return (PluginCommandStepConfig[])UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    /**
     * The return type here is StepConfig, while the DAO method of the same name casts its result
     * to PluginCommandStepConfig.
     */
    public StepConfig restoreForPropSheetId(String id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(
                StepConfig.class, "restoreForPropSheetId", 
                new Class[] {String.class}, id);
        
        return (StepConfig)scope.executeDelegate(delegate);
    }
}
