package com.torrotix.ubuild.services.build;

import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.commons.graph.Graph;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Caches all dependencies involving a profile.
 */
public class ProfileDependencyCache {

    static final Logger log = Logger.getLogger(ProfileDependencyCache.class.getName());
    

    /**
     * One cache per profile handle. The map is read and changed only while holding mutex.
     */
    private static Map<Handle /*BuildProfile */, ProfileDependencyCache > cacheMap = 
            new HashMap<Handle /*BuildProfile */, ProfileDependencyCache>();

    /**
     * Java monitors are reentrant, so nested getCache and initialize calls on the same thread do
     * not deadlock on this lock.
     */
    private static final Object mutex =new Object();


    /**
     * Retrieve - or create - the one and only cache for this profile, globally.
     * 
     * @param buildProfileHandle the profile handle.
     * @return The cache, or null if the handle is null.
     */
    public static ProfileDependencyCache getCache(Handle buildProfileHandle) {
        ProfileDependencyCache result = null;
        if (buildProfileHandle != null) {
            synchronized (mutex) {
                // The map is checked first, so the handle is dereferenced only on a miss.
                result = cacheMap.get(buildProfileHandle);

                if (result == null) {
                    BuildProfile profile = (BuildProfile) buildProfileHandle.dereference();
                    result = getCache(profile);
                }
            }
            
        }
        return result;
    }

    /**
     * Retrieve - or create - the one and only cache for this profile, globally.
     * 
     * @param profile the profile.
     * @return The cache, or null if the profile is null.
     */
    public static ProfileDependencyCache getCache(BuildProfile profile) {
        ProfileDependencyCache result = null;
        
        if (profile != null) {
            synchronized (mutex) {
                // Check for existence
                Handle handle = Handle.valueOf(profile);
                result = cacheMap.get(handle);
                
                if (result == null) {
                    // Create, initialize and return
                    result = new ProfileDependencyCache(handle);
                    // Stored before initialize. initialize calls getCache for each dependency, so
                    // a chain leading back here finds this cache instead of recursing without end.
                    // Example: A pulls B and B pulls A. A is stored, initialize(A) creates B, and
                    // initialize(B) finds the stored A.
                    cacheMap.put(handle, result);
                    result.initialize(profile);
                }
            }
        }
        
        return result;
    }
    
    public static void deleteCache(BuildProfile profile) {
        deleteCache(new Handle(profile));
    }
    
    public static void deleteCache(Handle profileHandle) {
        synchronized (mutex) {
            // delete clears only the links this cache declared. Other caches that declared
            // dependencies on it keep their entries until they are reinitialized.
            ProfileDependencyCache cacheToRemove = cacheMap.remove(profileHandle);
            
            if (cacheToRemove != null) {
                cacheToRemove.delete();
            }
        }
    }

    /**
     * Update the one and only cache for the profile corresponding to the dependency's
     * dependent AnthillProject.
     * 
     * @param dependency the dependency whose dependent's cache is reinitialized.
     */
    public static void updateCache(Dependency dependency) {
        // Only AnthillProject dependents have caches; other dependents are ignored.
        if (dependency.getDependent() instanceof AnthillProject) {
            AnthillProject project = (AnthillProject) dependency.getDependent();
            BuildProfile dependentProfile = project.getBuildProfile();
            synchronized (mutex) {
                ProfileDependencyCache cache = getCache(dependentProfile);
                // getCache creates the cache if it is missing. initialize then rebuilds its links
                // from the profile's current dependencies.
                cache.initialize(dependentProfile);
            }
        }
    }

    /**
     * Update the one and only cache for the given profile.
     * 
     * @param dependentProfile the profile whose cache is reinitialized.
     */
    public static void updateCache(BuildProfile dependentProfile) {
        synchronized (mutex) {
            ProfileDependencyCache cache = getCache(dependentProfile);
            cache.initialize(dependentProfile);
        }
    }


    /**
     * Retrieve all caches.
     * 
     * @return Array of ALL caches.
     */
    public static ProfileDependencyCache[] getAll() {
        synchronized (mutex) {
            // Returns a snapshot array, so callers can iterate without holding mutex while the map
            // changes.
            return cacheMap.values().toArray(new ProfileDependencyCache[cacheMap.size()]);
        }
    }

    /**
     * Convert all caches to a graph of BuildProfiles
     * @return The graph as described above
     */
    public static Graph<BuildProfile> toBuildProfileGraph() {
        // All vertices are created in a first pass, so both ends of every arc exist before any arc
        // is added.
        Graph<BuildProfile> result = new Graph<BuildProfile>(true);
        synchronized (mutex) {
        for (ProfileDependencyCache cache : ProfileDependencyCache.getAll()) {
            // add a single graph vertex for the profile referenced in the cache
            BuildProfile profile = (BuildProfile)cache.getProcessHandle().dereference();
            result.createVertex(profile);
        }
        for (ProfileDependencyCache cache : ProfileDependencyCache.getAll()) {
            // add arcs for the profiles referenced in this cache
            BuildProfile profile = (BuildProfile)cache.getProcessHandle().dereference();
            
            // add arcs to the graph for the 'pull' dependencies
            Set<ProfileDependencyCache> cacheSet= new HashSet<ProfileDependencyCache>();
            // Every arc points from dependent to dependency: this profile to each profile it
            // pulls, and each push receiver to this profile. Use-existing links are not drawn.
            cache.getDirectCachesToPull(cacheSet);
            for (ProfileDependencyCache pullCache : cacheSet) {
                BuildProfile pullProfile = (BuildProfile)pullCache.getProcessHandle().dereference();                    
                result.addArc(profile, pullProfile);                            
            }
            
            // add arc to the graph. all 'push' profiles point to this one
            cacheSet.clear();
            cache.getDirectCachesToPush(cacheSet);
            for (ProfileDependencyCache pushCache : cacheSet) {
                BuildProfile pushProfile = (BuildProfile)pushCache.getProcessHandle().dereference();                    
                result.addArc(pushProfile, profile);
            }
        }
        }
        return result ;
    }


    // local state

    private final Handle /* <BuildProfile> */ profileHandle;
    
    /**
     * Null until initialize runs.
     */
    private String name;

    
    // adjacency list..

    private List<ProfileDependencyCache> cachesToPull = new LinkedList<ProfileDependencyCache>(); // I request from you
    /**
     * Each relationship is stored on both ends. initialize adds to this list and to the partner's
     * reverse list, and clearCaches removes from both.
     */
    private List<ProfileDependencyCache> cachesPushing = new LinkedList<ProfileDependencyCache>(); // You push to me
    private List<ProfileDependencyCache> cachesPulling = new LinkedList<ProfileDependencyCache>(); // You request to me
    private List<ProfileDependencyCache> cachesToPush = new LinkedList<ProfileDependencyCache>(); // I push to you
    private List<ProfileDependencyCache> cachesToUseExisting = new LinkedList<ProfileDependencyCache>(); // I use your build
    private List<ProfileDependencyCache> cachesUsingExisting = new LinkedList<ProfileDependencyCache>(); // You use my build


    // local methods
    

    ProfileDependencyCache(Handle /* <BuildProfile> */ handle) {
        this.profileHandle = handle;
    }
    
    public Handle getProcessHandle() {
        return profileHandle;
    }
    
    /**
     * Return the BuildProfile's project and workflow name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Initialize a cache - when created or reloaded on change of build or dependency.
     * 
     * @param newProcess the profile.
     */
    void initialize(BuildProfile newProcess) {
        this.name = newProcess.getProjectAndWorkflowName();

        if(log.isTraceEnabled()) {
            log.trace("Initializing cache: " + this.name);
        }

        // clear linkages
        this.clearCaches();

        // add linkages per dependencies
        Dependency[] deps = newProcess.getDependencyArray();
        // Links were cleared just above, so reinitializing replaces them rather than appending.
        // Only AnthillProject dependencies create links.
        for (Dependency dep : deps) {
            if (dep.getDependency() instanceof AnthillProject) {
                AnthillProject projectDep = (AnthillProject) dep.getDependency();

                if(log.isTraceEnabled()) {
                    log.trace("Adding dependency on " + projectDep.getName());
                }

                // Pull is tested before push, so a dependency flagged as both counts as pull. A
                // dependency with neither flag uses an existing build.
                if (dep.isPullBuild()) {
                    ProfileDependencyCache cacheToPull = 
                            ProfileDependencyCache.getCache(projectDep.getBuildProfile());
                    this.cachesToPull.add(cacheToPull);
                    cacheToPull.cachesPulling.add(this);
                }
                else if (dep.isPushBuild()) {
                    ProfileDependencyCache cachePushing = 
                            ProfileDependencyCache.getCache(projectDep.getBuildProfile());
                    this.cachesPushing.add(cachePushing);
                    cachePushing.cachesToPush.add(this);
                }
                else {
                    ProfileDependencyCache cacheUseExisting = 
                            ProfileDependencyCache.getCache(projectDep.getBuildProfile());    
                    this.cachesToUseExisting.add(cacheUseExisting);
                    cacheUseExisting.cachesUsingExisting.add(this);
                }
            }
        }
    }

    /**
     * When we are deleting the cache.
     *
     */
    void delete() {
        if(log.isTraceEnabled()) {
            log.trace("Deleting cache: " + this.name);
        }
        this.clearCaches();
    }


    // upstream access (of chains below this point) 


    /**
     * Retrieve all ancestors of this cache (upstream "pushers").
     *  
     * @param set the set to put the caches into.
     * @return the given set of ProfileDependencyCache objects.
     */
    public Set<ProfileDependencyCache> getPushingCaches(Set<ProfileDependencyCache> set) {
        return this.getPushingCaches(set, new HashSet<ProfileDependencyCache>());
    }

    private Set<ProfileDependencyCache> getPushingCaches(Set<ProfileDependencyCache> set,
            Set<ProfileDependencyCache> traversedCaches) {
        // A cache reached along several paths is walked once; the set keeps a single
        // entry.
        traversedCaches.add(this);
        for (ProfileDependencyCache cache : this.cachesPushing) {
            set.add(cache);
            if (!traversedCaches.contains(cache)) {
                cache.getPushingCaches(set, traversedCaches);
            }
        }
        return set;
    }

    public Set<ProfileDependencyCache> getDirectPushingCaches(Set<ProfileDependencyCache> set) {
        // Direct links only; no recursion.
        set.addAll(this.cachesPushing);
        return set;
    }

    
    // downstream access (of chains below this point)


    /**
     * Retrieve all downstream "pull" caches - the "chain" of caches this one requests
     * from (and their distal "pull" dependents).
     * 
     * @param set the set to put the caches into.
     * @return the given set of ProfileDependencyCache objects.
     */
    public Set<ProfileDependencyCache> getCachesToPull(Set<ProfileDependencyCache> set) {
        return this.getCachesToPull(set, new HashSet<ProfileDependencyCache>());
    }

    private Set<ProfileDependencyCache> getCachesToPull(Set<ProfileDependencyCache> set,
            Set<ProfileDependencyCache> traversedCaches) {
        traversedCaches.add(this);
        for (ProfileDependencyCache cache : this.cachesToPull) {
            set.add(cache);
            if (!traversedCaches.contains(cache)) {
                cache.getCachesToPull(set, traversedCaches);
            }
        }
        return set;
    }

    public Set<ProfileDependencyCache> getDirectCachesToPull(Set<ProfileDependencyCache> set) {
        set.addAll(this.cachesToPull);
        return set;
    }

    /**
     * Retrieve all downstream "push" caches - the "chain" of caches this one pushes
     * to (and their distal "push" dependents).
     * 
     * @param set the set to put the caches into.
     * @return the given set of ProfileDependencyCache objects.
     */
    public Set<ProfileDependencyCache> getCachesToPush(Set<ProfileDependencyCache> set) {
        return this.getCachesToPush(set, new HashSet<ProfileDependencyCache>());
    }

    private Set<ProfileDependencyCache> getCachesToPush(Set<ProfileDependencyCache> set,
            Set<ProfileDependencyCache> traversedCaches) {
        traversedCaches.add(this);
        for (ProfileDependencyCache cache : this.cachesToPush) {
            set.add(cache);
            if (!traversedCaches.contains(cache)) {
                cache.getCachesToPush(set, traversedCaches);
            }
        }
        return set;
    }

    /**
     * Same walk as getCachesToPush, but collects the dereferenced profiles.
     */
    public Set<BuildProfile> getProfilesToPush(Set<BuildProfile> set) {
        return this.getProfilesToPush(set, new HashSet<ProfileDependencyCache>());
    }

    private Set<BuildProfile> getProfilesToPush(Set<BuildProfile> set,
            Set<ProfileDependencyCache> traversedCaches) {
        traversedCaches.add(this);
        for (ProfileDependencyCache cache : this.cachesToPush) {
            BuildProfile profile = (BuildProfile)cache.getProcessHandle().dereference();
            set.add(profile);
            if (!traversedCaches.contains(cache)) {
                cache.getProfilesToPush(set, traversedCaches);
            }
        }
        return set;
    }

    public Set<ProfileDependencyCache> getDirectCachesToPush(Set<ProfileDependencyCache> set) {
        set.addAll(this.cachesToPush);
        return set;
    }

    
    /**
     * Retrieve all "pulling" dependents of this cache, directly or indirectly.
     *  
     * @param set the set to put the caches into.
     * @return the given set of ProfileDependencyCache objects.
     */
    public Set<ProfileDependencyCache> getPullingCaches(Set<ProfileDependencyCache> set) {
        return this.getPullingCaches(set, new HashSet<ProfileDependencyCache>());
    }

    private Set<ProfileDependencyCache> getPullingCaches(Set<ProfileDependencyCache> set,
            Set<ProfileDependencyCache> traversedCaches) {
        traversedCaches.add(this);
        for (ProfileDependencyCache cache : this.cachesPulling) {
            set.add(cache);
            if (!traversedCaches.contains(cache)) {
                cache.getPullingCaches(set, traversedCaches);
            }
        }
        return set;
    }

    public Set<ProfileDependencyCache> getDirectPullingCaches(Set<ProfileDependencyCache> set) {
        set.addAll(this.cachesPulling);
        return set;
    }

    
    // misc.

    
    /**
     * Collects the chain of caches to pull from, plus every cache this one pushes to
     * together with their own push and pull chains.
     *  
     * @param set the set to put the caches into.
     * @return the given set of ProfileDependencyCache objects.
     */
    public Set<ProfileDependencyCache> getCausalCaches(Set<ProfileDependencyCache> set) {
        // add the chain of caches to pull from
        this.getCachesToPull(set);

        // add pushed downstream caches with their push and pull chains
        for (ProfileDependencyCache cache : this.cachesToPush) {
            // Pull chains are gathered only for this cache and its direct push targets.
            set.add(cache); // add pushed downstream
            // recursively pull down
            cache.getCachesToPush(set);
            cache.getCachesToPull(set);
        }
        return set;
    }

    /**
     * Return a Set comprised of all ProfileDependencyCaches that are (directly or indirectly)
     * connected to this one.
     * 
     * @param set -- Set to add connected caches to
     * @return the given set
     */
    public Set<ProfileDependencyCache> getConnectedCaches(Set<ProfileDependencyCache> set) {
        return this.getConnectedCaches(set, new HashSet<ProfileDependencyCache>());
    }
    
    private Set<ProfileDependencyCache> getConnectedCaches(Set<ProfileDependencyCache> set, 
            Set<ProfileDependencyCache> traversedCaches) {
        // Marked as traversed before the loops so cycles stop. The walk never adds this cache
        // itself to the set.
        traversedCaches.add(this);
        // All six link lists are followed, so connection ignores both direction and dependency
        // kind.
        for (ProfileDependencyCache pushing : this.cachesToPush) {
            if (!traversedCaches.contains(pushing)) {
                set.add(pushing);
                pushing.getConnectedCaches(set, traversedCaches);
            }
        }
        for (ProfileDependencyCache pulling : this.cachesToPull) {
            if (!traversedCaches.contains(pulling)) {
                set.add(pulling);
                pulling.getConnectedCaches(set, traversedCaches);
            }
        }
        for (ProfileDependencyCache pulling : this.cachesPulling) {
            if (!traversedCaches.contains(pulling)) {
                set.add(pulling);
                pulling.getConnectedCaches(set, traversedCaches);
            }
        }
        for (ProfileDependencyCache pulling : this.cachesPushing) {
            if (!traversedCaches.contains(pulling)) {
                set.add(pulling);
                pulling.getConnectedCaches(set, traversedCaches);
            }
        }
        for (ProfileDependencyCache usingExisting : this.cachesToUseExisting) {
            if (!traversedCaches.contains(usingExisting)) {
                set.add(usingExisting);
                usingExisting.getConnectedCaches(set, traversedCaches);
            }
        }
        for (ProfileDependencyCache usingThis : this.cachesUsingExisting) {
            if (!traversedCaches.contains(usingThis)) {
                set.add(usingThis);
                usingThis.getConnectedCaches(set, traversedCaches);
            }
        }
        return set;
    }


    // private

    
    private void clearCaches() {
        // clear linkages
        for (ProfileDependencyCache cache: this.cachesToPull) {
            // Only the three lists this cache fills from its own dependencies are cleared.
            // cachesPulling, cachesToPush and cachesUsingExisting are filled by other caches'
            // initialize and stay.
            cache.cachesPulling.remove(this);
        }
        this.cachesToPull.clear();

        for (ProfileDependencyCache cache: this.cachesPushing) {
            cache.cachesToPush.remove(this);
        }
        this.cachesPushing.clear();

        for (ProfileDependencyCache cache: this.cachesToUseExisting) {
            cache.cachesUsingExisting.remove(this);
        }
        this.cachesToUseExisting.clear();
    }
}
