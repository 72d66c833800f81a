/*
 * Loads SourceConfigTemplate objects from storage through the current UnitOfWork, which each
 * method fetches anew on every call. Lookups by id or by type go straight to the unit of work. The
 * named queries (by name, plugin, source config, filter, and a template's properties) are each
 * packaged as a delegate that names a SourceConfigTemplate method with its parameter types and
 * argument. The unit of work runs the delegate and returns an untyped result, which is cast here.
 * Callers reach the factory through the single instance created when the class loads.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 *  Factory class for SourceConfigTemplate persistent objects
 */
public class SourceConfigTemplateFactory extends Factory {
    
    /** singleton */
    private static SourceConfigTemplateFactory instance = new SourceConfigTemplateFactory();
    
    /**
     * Get the instance of this factory
     */
    public static SourceConfigTemplateFactory getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    protected SourceConfigTemplateFactory() {
        super();
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.Factory#restore(java.lang.Long)
     */
    public SourceConfigTemplate restore(Long id) throws PersistenceException {
        // The restored object's type comes from the class argument passed to the unit of work.
        return UnitOfWork.getCurrent().restore(SourceConfigTemplate.class, id);
    }
    
    /**
     * Restore all SourceConfigTemplate objects
     * @return array of all SourceConfigTemplate objects
     * @throws PersistenceException if there is a problem
     */
    public SourceConfigTemplate[] restoreAll() throws PersistenceException {
    	Persistent[] temp = UnitOfWork.getCurrent().restoreAll(SourceConfigTemplate.class);
    	// The unit of work returns Persistent[]. Copying element by element yields an array whose
    	// runtime type is SourceConfigTemplate[], which casting the returned array would not
    	// guarantee. An empty store gives a zero-length array.
    	SourceConfigTemplate[] result = new SourceConfigTemplate[temp.length];
    	System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }
    
    /**
     * Restore a source config template by name
     */
    public SourceConfigTemplate restoreForName(String name)
        throws PersistenceException {
    
        // The delegate names the restoreForName method and its single String parameter type so the
        // unit of work can invoke the matching query. A null result means no template has that
        // name, which the XML importer relies on to decide whether to create one.
        GenericDelegate delegate = new GenericDelegate(
                SourceConfigTemplate.class, "restoreForName", 
                new Class[] { String.class }, name);
        SourceConfigTemplate result = (SourceConfigTemplate)
            UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    /**
     * Restore all SourceConfigTemplates for a plugin, sorted by name
     */
    public SourceConfigTemplate[] restoreAllForPlugin(SourcePlugin plugin)
        throws PersistenceException {
    
        GenericDelegate delegate = new GenericDelegate(
                SourceConfigTemplate.class, "restoreAllForPlugin", 
                new Class[] { SourcePlugin.class }, plugin);
        SourceConfigTemplate[] result = (SourceConfigTemplate[])
            UnitOfWork.getCurrent().executeDelegate(delegate);

        // Sorts the returned array in place with Persistent.NameComparator, so callers receive it
        // already ordered by name.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * Restore all properties belonging to the specified source config template
     */
    List<PropertyTemplate> restoreAllProperties(SourceConfigTemplate sourceConfigTemplate) 
        throws PersistenceException {
    
        List<PropertyTemplate> result = null;
        
        // An unsaved template has no id yet and so cannot have stored properties, so an empty
        // mutable list is returned without running a query.
        if (sourceConfigTemplate.getId() == null) {
            result = new ArrayList<PropertyTemplate>();
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // Unlike the other lookups, this one uses GenericNonPersistentDelegate, and its result
            // is cast unchecked to a list of PropertyTemplate.
            Delegate delegate = new GenericNonPersistentDelegate(
                    SourceConfigTemplate.class, "restoreAllProperties", 
                    new Class[] {SourceConfigTemplate.class}, sourceConfigTemplate); 
            result = (List<PropertyTemplate>) scope.executeDelegate(delegate);
        }
        
        return result;
    }
    
    /**
     * Restore the source config template for a source config
     */
    public SourceConfigTemplate restoreForSourceConfig(SourceConfig sourceConfig) 
    throws PersistenceException {
        GenericDelegate delegate = new GenericDelegate(
                SourceConfigTemplate.class, "restoreForSourceConfig", 
                new Class[] { SourceConfig.class }, sourceConfig);
        return (SourceConfigTemplate) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    public List<SourceConfigTemplate> restoreWithFilter(SourceConfigTemplateQueryFilter queryFilter)
            throws PersistenceException {
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Validate.notNull throws NullPointerException with this message for a null filter, before
        // any delegate is built.
        Validate.notNull(queryFilter, "Filter can not be null");

        GenericDelegate delegate = new GenericDelegate(
            SourceConfigTemplate.class, "restoreWithFilter", 
            new Class[] { SourceConfigTemplateQueryFilter.class}, queryFilter);
        return  (List<SourceConfigTemplate>) scope.executeDelegate(delegate);
    }
}
