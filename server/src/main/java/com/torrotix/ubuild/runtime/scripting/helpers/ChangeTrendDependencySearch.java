package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.profile.BuildProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches a list of build lives for a dependency build life having a
 * given profile.
 */
class ChangeTrendDependencySearch {
    private List<BuildLife> searchedBuildLives;
    private BuildProfile dependencyProfile;
    
    ChangeTrendDependencySearch(List<BuildLife> buildLives,
            BuildProfile dependencyProfile) {
        setSearchedBuildLives(buildLives);
        setDependencyProfile(dependencyProfile);
    }

    /**
     * This method assumes that the build lives having the dependency precede
     * those that don't in the list of build lives to search. Returns the
     * dependency buildlife having {@link #getDependencyProfile()} from the
     * build life with the largest such index in {@link
     * #getSearchedBuildLives()} or <code>null</code> if no dependency is
     * found that satisfies the requirement mentioned above.
     */
    public BuildLife execute() throws InterruptedException {
        // Remains null for an empty list or when no element has the dependency.
        BuildLife targetDependency = null;
        
        // Index of the last build life that has the dependency, valid only under the ordering
        // assumed above.
        int index = binarySearch(getSearchedBuildLives());
        if (index >= 0) {
            BuildLife buildLifeWithTargetDependency =
                getSearchedBuildLives().get(index);
             Set<BuildLife> dependencies =
                 buildLifeWithTargetDependency.getAllNonCsDependencyBuildLives();
             Map<BuildProfile, BuildLife> dependenciesByProfile =
                 mapBuildLivesByProfile(dependencies);
             // isDependencyPresent was true for this element, and the map holds only non-null
             // values, so the lookup finds the dependency.
             targetDependency = dependenciesByProfile.get(getDependencyProfile());
        }
        
        return targetDependency;
    }
    
    protected int binarySearch(List<BuildLife> list)
            throws InterruptedException {
        int low = 0;
        int high = list.size() - 1;

        while (low <= high) {
            assertNotInterrupted();
            
            // Both bounds are non-negative, so the shift halves their sum; for example, low 0 and
            // high 4 give mid 2.
            int mid = (low + high) >> 1;
            BuildLife buildLife = list.get(mid);

            if (isDependencyPresent(buildLife)) 
                low = mid + 1;
            else
                high = mid - 1;
        }
        // With presence [T, T, F, F], low ends at 2 and the result is 1. All absent gives -1; all
        // present gives size - 1.
        return low - 1;
    }
    
    protected boolean isDependencyPresent(BuildLife buildLife)
            throws InterruptedException {
        Set<BuildLife> dependencies =
            buildLife.getAllNonCsDependencyBuildLives();
        Map<BuildProfile, BuildLife> dependenciesByProfile =
            mapBuildLivesByProfile(dependencies);
        
        // Build lives without a profile, and null entries, are not keys, so they never count as
        // present.
        return dependenciesByProfile.containsKey(getDependencyProfile());
    }
    
    protected Map<BuildProfile, BuildLife> mapBuildLivesByProfile(
            Collection<BuildLife> buildLives) throws InterruptedException {
        Map<BuildProfile, BuildLife> result =
            new LinkedHashMap<BuildProfile, BuildLife>();
        
        for (BuildLife buildLife : buildLives) {
            assertNotInterrupted();
            
            // don't fail if there is a missing build life
            if (buildLife != null) {
                BuildProfile profile = buildLife.getProfile();
                if (profile != null) {
                    // only add build lives that have a profile
                    result.put(profile, buildLife);
                }
            }
        }
        
        return result;
    }
    
    protected void assertNotInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
    
    protected List<BuildLife> getSearchedBuildLives() {
        return searchedBuildLives;
    }

    protected void setSearchedBuildLives(List<BuildLife> searchedBuildLives) {
        if (searchedBuildLives == null) {
            throw new NullPointerException("searchedBuildLives");
        }
        this.searchedBuildLives = searchedBuildLives;
    }

    protected BuildProfile getDependencyProfile() {
        return dependencyProfile;
    }
    
    protected void setDependencyProfile(BuildProfile dependencyProfile) {
        if (dependencyProfile == null) {
            throw new NullPointerException("dependencyProfile");
        }
        this.dependencyProfile = dependencyProfile;
    }
}
