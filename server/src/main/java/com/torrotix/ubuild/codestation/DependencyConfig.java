/*
 * Records one dependency on another project's build life: project, process and build life ids, a
 * repository id, transitive settings, depth, and the ids of dependencies it overrode in a
 * conflict. Per-artifact-set data lives in DependencyMapEntry objects keyed by set name.
 * addArtifactSetDirs and setLastModifiedForArtifactSet create an entry the first time a name is
 * used, and the getters fall back to an empty array or null for unknown names. A separate map
 * holds a transitive flag for each set, independent of the entries. The resolved build life is
 * kept as a transient field.
 */
package com.torrotix.ubuild.codestation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DependencyConfig {
    
    String projectName;
    Long creationtime;
    Long codestationProjectId;
    Long projectId;
    String processName;
    Long processId;
    Long buildLifeId;
    String repositoryId;
    /**
     * By default a dependency is direct, to be resolved, and at depth 0.
     */
    boolean transitive = false;
    Long transitiveParentId;
    /**
     * A HashSet, so adding the same id twice keeps one copy.
     */
    Set<Long> conflictOverrodeIds = new HashSet<Long>();
    boolean shouldResolve = true;
    int depth = 0;
    /**
     * Keyed by each entry's own artifact set name; addEntry replaces any earlier entry with that
     * name.
     */
    Map<String, DependencyMapEntry> artifactSetName2entry = 
        new HashMap<String, DependencyMapEntry>();
    /**
     * Only holds sets explicitly flagged; a missing name reads as false.
     */
    Map<String, Boolean> artifactSetName2transitive = 
        new HashMap<String, Boolean>();

    /**
     * Transient, so default Java serialization skips it and a deserialized copy has it null until
     * setBuildLife is called.
     */
    transient CodestationCompatibleBuildLife buildLife;

    public void setCreationTime(Long creationtime) {
        this.creationtime = creationtime;
    }
    public Long getCreationTime() {
        return this.creationtime;
    }
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    public String getProjectName() {
        return this.projectName;
    }
    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
    public Long getProjectId() {
        return this.projectId;
    }
    public void setProcessId(Long processId) {
        this.processId = processId;
    }
    public Long getProcessId() {
        return this.processId;
    }
    public void setProcessName(String processName) {
        this.processName = processName;
    }
    public String getProcessName() {
        return this.processName;
    }
    public void setCodestationProjectId(Long codestationProjectId) {
        this.codestationProjectId = codestationProjectId;
    }
    public Long getCodestationProjectId() {
        return this.codestationProjectId;
    }
    public void setBuildLifeId(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }
    public Long getBuildLifeId() {
        return this.buildLifeId;
    }
    public String getRepositoryId() {
        return repositoryId;
    }
    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }
    public void setTransitive(boolean transitive) {
        this.transitive = transitive;
    }
    public boolean isTransitive() {
        return this.transitive;
    }
    public void setTransitiveParentId(Long transitiveParentId) {
        this.transitiveParentId = transitiveParentId;
    }
    public Long getTransitiveParentId() {
        return this.transitiveParentId;
    }
    public void addConflictOverrodeId(Long conflictOverrodeId) {
        this.conflictOverrodeIds.add(conflictOverrodeId);
    }
    /**
     * Returns a fresh copy sorted ascending, e.g. {12, 3} becomes [3, 12].
     */
    public Long[] getConflictOverrodeIds() {
        Long[] ids = 
            this.conflictOverrodeIds.toArray(new Long[conflictOverrodeIds.size()]);
        Arrays.sort(ids);
        return ids;
    }
    /**
     * Follows HashSet iteration order, not the sorted order of getConflictOverrodeIds, so {3, 12}
     * may print as "12, 3"; an empty set gives "".
     */
    public String getConflictOverrodeIdsString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator<Long> idItr = conflictOverrodeIds.iterator(); 
                idItr.hasNext();) {
            Long id = idItr.next();
            sb.append(id);
            if (idItr.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
    public boolean hasConflictOverrode() {
        return !this.conflictOverrodeIds.isEmpty();
    }
    public boolean isShouldResolve() {
        return this.shouldResolve;
    }
    public void setShouldResolve(boolean shouldResolve) {
        this.shouldResolve = shouldResolve;
    }
    public int getDepth() {
        return this.depth;
    }
    public void setDepth(int depth) {
        this.depth = depth;
    }
    /**
     * Drops names whose entry has no directories, so a set with only a last-modified time recorded
     * is not listed. Removal uses the entry's own name, which matches the key because addEntry
     * keys by it. Order is unspecified.
     */
    public String[] getArtifactSetNames() {
        Set<String> nameSet = new HashSet<String>(
                this.artifactSetName2entry.keySet());
        for (DependencyMapEntry entry : this.artifactSetName2entry.values()) {
            if (entry.isEmpty()) {
                nameSet.remove(entry.getArtifactSetName());
            }
        }
        String[] result = new String[nameSet.size()];
        nameSet.toArray(result);
        return result;
    }
    /**
     * Stops at the first set with directories; since empty entries were already filtered out, this
     * is true exactly when any entry holds at least one directory.
     */
    public boolean hasDirsConfigured() {
        boolean hasDirs = false;
        String[] setNames = this.getArtifactSetNames();
        for (int i = 0; (!hasDirs) && (i < setNames.length); i++) {
            String[] dirs = this.getDirsForArtifactSet(setNames[i]);
            hasDirs = ((dirs != null) && (dirs.length > 0));
        }
        return hasDirs;
    }
    /**
     * Never returns null: an unknown name gives an empty array.
     */
    public String[] getDirsForArtifactSet(String setName) {
        DependencyMapEntry entry = this.getEntryForArtifactSet(setName);
        return (entry == null) ? new String[0] : entry.getDirs();
    }
    /**
     * Directories accumulate across calls, and a repeated directory is kept once by the entry.
     */
    public void addArtifactSetDirs(String setName, String[] dirs) {
        DependencyMapEntry entry = this.getEntryForArtifactSet(setName);
        if (entry == null) {
            entry = new DependencyMapEntry(setName);
            this.addEntry(entry);
        }
        entry.addDirs(dirs);
    }
    /**
     * Can create an entry with no directories, which getEntries returns but getArtifactSetNames
     * hides.
     */
    public void setLastModifiedForArtifactSet(String setName, Long lastModified) {
        DependencyMapEntry entry = this.getEntryForArtifactSet(setName);
        if (entry == null) {
            entry = new DependencyMapEntry(setName);
            this.addEntry(entry);
        }
        entry.setLastModified(lastModified);
    }
    public Long getLastModifiedForArtifactSet(String setName) {
        DependencyMapEntry entry = this.getEntryForArtifactSet(setName);
        return (entry == null) ? null : entry.getLastModified();
    }
    public DependencyMapEntry getEntryForArtifactSet(String setName) {
        return this.artifactSetName2entry.get(setName);
    }
    /**
     * Unlike getArtifactSetNames, includes entries with no directories.
     */
    public DependencyMapEntry[] getEntries() {
        DependencyMapEntry[] result = 
            new DependencyMapEntry[this.artifactSetName2entry.size()];
        this.artifactSetName2entry.values().toArray(result);
        return result;
    }
    public void addEntry(DependencyMapEntry entry) {
        this.artifactSetName2entry.put(entry.getArtifactSetName(), entry);
    }
    public boolean isArtifactSetTransitive(String setName) {
        Boolean transitive = this.artifactSetName2transitive.get(setName);
        // Unboxes the stored flag; a name never set gives false.
        return (transitive == null) ? false : transitive;
    }
    public void setArtifactSetTransitive(String setName, boolean transitive) {
        this.artifactSetName2transitive.put(setName, transitive);
    }
    public CodestationCompatibleBuildLife getBuildLife() {
        return buildLife;
    }
    public void setBuildLife(CodestationCompatibleBuildLife buildLife) {
        this.buildLife = buildLife;
    }
}
