/*
 * Holds the data recorded for one artifact set of a dependency: its fixed name, an optional
 * last-modified value and a set of directory strings in which duplicates are dropped. addDir and
 * addDirs return true only when the set changed, so adding "lib" twice returns true then false.
 * getDirs returns a new array in hash order.
 */
package com.torrotix.ubuild.codestation;

import java.util.Arrays;
import java.util.HashSet;

public class DependencyMapEntry {
    
    private final String artifactSetName;
    private Long lastModified = null;
    private final HashSet<String> dirs = new HashSet<String>();
    
    public DependencyMapEntry(String artifactSetName) {
        this.artifactSetName = artifactSetName;
    }
    
    public String getArtifactSetName() {
        return artifactSetName;
    }
    
    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }
    
    public Long getLastModified() {
        return this.lastModified;
    }
    
    public boolean addDir(String dir) {
        return this.dirs.add(dir);
    }
    
    public boolean addDirs(String[] dirs) {
        return this.dirs.addAll(Arrays.asList(dirs));
    }
    
    public String[] getDirs() {
        String[] dirs = new String[this.dirs.size()];
        this.dirs.toArray(dirs);
        return dirs;
    }
    
    public void resetDirs() {
        dirs.clear();
    }
    
    public boolean isEmpty() {
        return this.dirs.isEmpty();
    }
}
