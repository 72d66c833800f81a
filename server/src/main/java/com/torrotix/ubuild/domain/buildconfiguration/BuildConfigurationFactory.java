/*
 * Gives callers one shared entry point for loading build configurations inside the current unit of
 * work. Loading one object by id or the full list goes straight through UnitOfWork restore calls.
 * Each filtered query is packaged as a GenericDelegate that names a method, its parameter types
 * and its arguments. UnitOfWork.executeDelegate runs it, and its untyped result is cast to the
 * expected type. Overloads taking a BuildProfile convert it to a Handle and forward to the Handle
 * version.
 */
package com.torrotix.ubuild.domain.buildconfiguration;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BuildConfigurationFactory extends Factory {
    
    private static final Logger log = Logger.getLogger(BuildConfigurationFactory.class);
    
    /**
     * Created lazily on the first getInstance call and reused for every later call.
     */
    private static BuildConfigurationFactory instance = null;
    
    public static BuildConfigurationFactory getInstance() {
        if (instance == null) {
             instance = new BuildConfigurationFactory();
        }
        
        return instance;
     }
    
    /**
     * Resolves the id through the unit of work bound to the current context.
     */
    public BuildConfiguration restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        return scope.restore(BuildConfiguration.class, id);
    }
    
    public BuildConfiguration[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        BuildConfiguration[] result = null;
        
        // restoreAll is typed as returning Persistent[], so its elements are copied into a
        // BuildConfiguration array of the same length.
        Persistent[] temp = scope.restoreAll(BuildConfiguration.class);
        result = new BuildConfiguration[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        // Sorted in place with Persistent.NameComparator, so callers get configurations ordered by
        // name.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Get all non-inactive configs for build profile.
     * 
     * @param buildProfile
     * @return build configs
     * @throws PersistenceException 
     */
    public BuildConfiguration[] restoreAllForBuildProfile(BuildProfile buildProfile)
            throws PersistenceException {
        return restoreAllForBuildProfile(
                Handle.valueOf(buildProfile));
    }
    
    /**
     * Get all non-inactive configs for build profile
     * 
     * @param buildProfileHandle
     * @return build configs
     * @throws PersistenceException 
     */
    public BuildConfiguration[] restoreAllForBuildProfile(Handle buildProfileHandle)
            throws PersistenceException {
        BuildConfiguration[] result = null;
        
        // The method name and Class array correspond to the DAO's
        // restoreAllForBuildProfile(Handle); a rename or signature change there must be mirrored
        // here.
        GenericDelegate delegate = new GenericDelegate(BuildConfiguration.class,
                "restoreAllForBuildProfile",
                new Class[]{Handle.class},
                buildProfileHandle);
        // The cast assumes the delegate returns a BuildConfiguration array, as the DAO method of
        // that name does.
        result = (BuildConfiguration[])
                UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Get all inactive configs for build profile.
     * 
     * @param buildProfile
     * @return build configs
     * @throws PersistenceException 
     */
    public BuildConfiguration[] restoreAllInactiveForBuildProfile(BuildProfile buildProfile)
            throws PersistenceException {
        return restoreAllInactiveForBuildProfile(
                Handle.valueOf(buildProfile));
    }
    
    /**
     * Get all inactive configs for build profile
     * 
     * @param buildProfileHandle
     * @return build configs
     * @throws PersistenceException 
     */
    public BuildConfiguration[] restoreAllInactiveForBuildProfile(Handle buildProfileHandle)
            throws PersistenceException {
        BuildConfiguration[] result = null;
        
        // Same delegate pattern, naming the query that returns inactive configurations only.
        GenericDelegate delegate = new GenericDelegate(BuildConfiguration.class,
                "restoreAllInactiveForBuildProfile",
                new Class[]{Handle.class},
                buildProfileHandle);
        result = (BuildConfiguration[])
                UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Get all configs (active and inactive) for build profile.
     * 
     * @param buildProfile
     * @return build configs
     * @throws PersistenceException 
     */
    public BuildConfiguration[] restoreAllForBuildProfileWithInactive(BuildProfile buildProfile)
            throws PersistenceException {
        return restoreAllForBuildProfileWithInactive(
                Handle.valueOf(buildProfile));
    }
    
    /**
     * Get all configs (active and inactive) for build profile
     * 
     * @param buildProfileHandle
     * @return build configs
     * @throws PersistenceException 
     */
    public BuildConfiguration[] restoreAllForBuildProfileWithInactive(Handle buildProfileHandle)
            throws PersistenceException {
        BuildConfiguration[] result = null;
        
        // Same delegate pattern, naming the query that returns active and inactive configurations
        // together.
        GenericDelegate delegate = new GenericDelegate(BuildConfiguration.class,
                "restoreAllForBuildProfileWithInactive",
                new Class[]{Handle.class},
                buildProfileHandle);
        result = (BuildConfiguration[])
                UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    
    public BuildConfiguration restoreForPropSheetId(String propSheetId) throws PersistenceException {
        BuildConfiguration result = null;
        
        // Parameter type String matches the DAO's restoreForPropSheetId(String); the id is passed
        // as text rather than as a UUID.
        GenericDelegate delegate = new GenericDelegate(BuildConfiguration.class,
                "restoreForPropSheetId",
                new Class[]{String.class},
                propSheetId);
        result = (BuildConfiguration) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Get the build configuration with the given name on the build profile
     * 
     * @param profile
     * @param name
     * @return build configuration
     * @throws PersistenceException 
     */
    public BuildConfiguration restoreForBuildProfileAndName(BuildProfile profile, String name) throws PersistenceException {
        BuildConfiguration result = null;
        
        // Passes the profile's Long id rather than a Handle, matching the DAO signature (Long,
        // String); profile must therefore be non-null.
        GenericDelegate delegate = new GenericDelegate(BuildConfiguration.class,
                "restoreForBuildProfileAndName",
                new Class[]{Long.class, String.class},
                profile.getId(), name);
        result = (BuildConfiguration) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
    
    public List<BuildConfiguration> restoreAllForBuildProfileAndProperties(
            Long buildProfileId, Map<String, String> properties)
                    throws PersistenceException {
        List<BuildConfiguration> result = null;
        
        // The Class array lists Map.class, the declared parameter type, not the concrete class of
        // the properties argument.
        GenericDelegate delegate = new GenericDelegate(BuildConfiguration.class,
                "restoreAllForBuildProfileAndProperties",
                new Class[]{Long.class, Map.class},
                buildProfileId, properties);
        result = (List<BuildConfiguration>) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        return result;
    }
}
