/*
 * Gives callers one shared entry point for loading SourceConfig objects through the current
 * UnitOfWork. Each lookup either asks the scope to restore by class and id, or wraps a DAO method
 * name, its parameter types and its arguments in a GenericDelegate that the scope executes. Those
 * names and type arrays must match the SourceConfigDaoSql method signatures exactly. Several
 * lookups then sort the returned array by name with Persistent.NameComparator.
 */
package com.torrotix.ubuild.domain.source;

import com.google.inject.Inject;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateUsageQueryFilter;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

import org.apache.commons.lang3.Validate;

public class SourceConfigFactory extends Factory {    
    /**
     * The shared instance that getInstance returns; the protected constructor steers outside
     * callers to it.
     */
    @Inject
    private static SourceConfigFactory instance = new SourceConfigFactory();
    
    public static SourceConfigFactory getInstance() {
        return instance;
    }
    
    protected SourceConfigFactory() {}
    
    
    public SourceConfig restore(Long id) throws PersistenceException  {        
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(SourceConfig.class, id);
    }
    
    
    /**
     * The scope returns a Persistent[], so the elements are copied into a SourceConfig[] before
     * sorting by name; System.arraycopy would throw ArrayStoreException for any element that is
     * not a SourceConfig.
     */
    public SourceConfig[] restoreAll() throws PersistenceException {        
        UnitOfWork scope = UnitOfWork.getCurrent();
        SourceConfig[] result = null;
        
        Persistent[] temp = scope.restoreAll(SourceConfig.class);
        
        result = new SourceConfig[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    
    /**
     * Returns an empty array without querying when the profile is null or has no id yet, as with
     * an unsaved profile. Otherwise it calls the DAO method that takes a Long id; the results are
     * not sorted here.
     */
    public SourceConfig[] restoreAllForBuildProfile(BuildProfile buildProfile) 
            throws PersistenceException {
        SourceConfig[] result = null;
        
        if (buildProfile != null && buildProfile.getId() != null) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericDelegate(SourceConfig.class, "restoreAllForBuildProfile", 
                new Class[] {Long.class}, buildProfile.getId());
            
            result = (SourceConfig[])scope.executeDelegate(delegate);
        }
        else {
            result = new SourceConfig[0];
        }
        
        return result;
    }
    
    
    public SourceConfig[] restoreAllForRepository(Repository repository) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(SourceConfig.class, "restoreAllForRepository", 
            new Class[] {Repository.class}, repository);
        
        SourceConfig[] result = (SourceConfig[])scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    

    /**
     * A script with a null id yields an empty array instead of a query; otherwise this delegates
     * to the Handle overload.
     */
    public SourceConfig[] restoreAllForWorkDirScript(WorkDirScript script) 
        throws PersistenceException {
    
        SourceConfig[] result = new SourceConfig[0];
        
        if (script.getId() != null) {
            result = restoreAllForWorkDirScript(Handle.valueOf(script));
        }
        
        return result;
    }
    
    public SourceConfig[] restoreAllForWorkDirScript(Handle script) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(SourceConfig.class, "restoreAllForWorkDirScript", 
            new Class[] {Handle.class}, script);
        
        SourceConfig[] result = (SourceConfig[])scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public SourceConfig[] restoreAllForSourcePlugin(SourcePlugin sourcePlugin) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(SourceConfig.class, "restoreAllForSourcePlugin", 
            new Class[] {SourcePlugin.class}, sourcePlugin);
            
        return (SourceConfig[])scope.executeDelegate(delegate);
    }
    
    
    public SourceConfig restoreForPropSheetId(String id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(SourceConfig.class, "restoreForPropSheetId", 
                new Class[] {String.class}, id);
        
        return (SourceConfig)scope.executeDelegate(delegate);
    }
    
    
    public SourceConfig[] restoreAllForTemplate(SourceConfigTemplate template) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(SourceConfig.class, "restoreAllForTemplate", 
                new Class[] {SourceConfigTemplate.class}, template);
        
        SourceConfig[] result = (SourceConfig[])scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    
    /**
     * The factory takes the id first, but the delegate passes the filter first to match the DAO's
     * parameter order. A null filter fails here with the NullPointerException from
     * Validate.notNull, before any query runs. Sorting is left to the DAO.
     */
    public SourceConfig[] restoreAllForTemplateUsageWithFilter(Long id,
            SourceConfigTemplateUsageQueryFilter queryFilter)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Validate.notNull(queryFilter, "Filter cannot be null");
        GenericDelegate delegate = new GenericDelegate(SourceConfig.class, "restoreAllForTemplateUsageWithFilter", 
                new Class[] {SourceConfigTemplateUsageQueryFilter.class, Long.class}, queryFilter, id);
            return (SourceConfig[])scope.executeDelegate(delegate);
    }
}
