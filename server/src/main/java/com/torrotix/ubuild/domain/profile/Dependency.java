package com.torrotix.ubuild.domain.profile;

import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.distributedevents.DistributedEventServiceFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class is used to keep track of "dependencies". A dependency is considered a connection
 * between a set of build artifacts and a build profile. When a build configuration for the build
 * profile that depends on any artifact that comes from one of its dependencies is built, the
 * system will take steps to ensure that a deliverable with matching dependency is built for every
 * dependency. This will not automatically kick off builds for the dependencies; it will only check
 * the consistency and find a matching deliverable.
 * 
 * A dependency relationship is of the following form: You DEPENDENT upon the DEPENDENCY (if we
 * build DEPENDENT, when checking for pre-built deliverables for DEPENDENCY, we will try to find one
 * that was built against the same source tag).
 */
public class Dependency extends AbstractPersistent
    implements Comparable<Dependency>, LifecycleStoreRestore, LifecycleDelete {

    private static final Logger log = Logger.getLogger(Dependency.class);

    private static final long serialVersionUID = 963264160895661210L;

    /**
     * Event type sent after every store and delete of a dependency.
     */
    public static final String DISTRIBUTED_EVENT_TYPE_UPDATED = "DependenciesUpdated";

    /**
     * Holds the mapping between a configuration and the directory
     * it is to be placed in.
     */
    protected static class ConfigMappingElement implements Serializable {
        private static final long serialVersionUID = -3891341555190253645L;

        private final Handle setHandle;
        /**
         * Filled only by the constructors and never changed afterwards.
         */
        private final ArrayList<String> dirList = new ArrayList<String>();
        private final boolean isTransitive;

        /**
         * Creates a mapping to one directory.
         * @param setHandle Handle to the artifact set to be mapped.
         * @param dir String of the directory to grab the artifact deliverable.
         * @param isTransitive
         */
        protected ConfigMappingElement(Handle setHandle, String dir, boolean isTransitive) {
            this.setHandle = setHandle;
            dirList.add(dir);
            this.isTransitive = isTransitive;
        }

        /**
         * Creates a mapping for multiple directories.
         * @param setHandle Handle of the artifact set to be mapped.
         * @param dirs Array of strings of the directories to place the artifact deliverable.
         * @param isTransitive
         */
        public ConfigMappingElement(Handle setHandle, String[] dirs, boolean isTransitive) {
            this.setHandle = setHandle;
            Collections.addAll(dirList, dirs);
            this.isTransitive = isTransitive;
        }

        /**
         * @return Handle to the artifact set object.
         */
        public Handle getArtifactSetHandle() {
            return setHandle;
        }

        /**
         * @return Array of strings containing the locations the deliverables will be put.
         */
        public String[] getDirs() {
            // Returns a new array on each call, so callers cannot alter the stored directories.
            return dirList.toArray(new String[dirList.size()]);
        }

        /**
         * @return true if this dependency is transitive
         */
        public boolean isTransitive() {
            return isTransitive;
        }
    }

    /**
     * Class used for sorting multiple dependencies.
     */
    public static class DependencyComparator implements Comparator<Dependency>, Serializable {
        private static final long serialVersionUID = -1439963771339127287L;

        /**
         * Orders by dependent name, then by dependency name, both ignoring case.
         */
        public int compare(Dependency d0, Dependency d1) {
            return d0.compareTo(d1);
        }
    }

    /**
     * A null dependent makes Validate.notNull throw a NullPointerException.
     */
    public static Dependency createDependency(CodestationCompatibleProject dependent,
                                              CodestationCompatibleProject dependency) {
        Validate.notNull(dependent, "Dependent project must be specified");
        Validate.notNull(dependency, "Dependency project must be specified");


        return new Dependency(dependent, dependency);
    }

    protected CodestationCompatibleProject dependent = null;
    protected Handle dependentHandle = null;
    protected CodestationCompatibleProject dependency = null;
    protected Handle dependencyHandle = null;
    /**
     * Keyed by artifact set handle, so each set has at most one mapping, and a later add for the
     * same set replaces the earlier one.
     */
    protected Map<Handle, ConfigMappingElement> configMap = new HashMap<Handle, ConfigMappingElement>();
    /**
     * Legacy mapping from set name to a single directory. While it is non-null, updateOldMap2New
     * folds it into configMap on the next access.
     */
    protected Map<String, String> oldMap = null;
    /**
     * New dependencies reuse existing builds unless told otherwise.
     */
    protected DependencyTriggerType triggerType = DependencyTriggerType.UseExisting;
    protected boolean usingExistingOnFail = false;
    protected boolean alwaysForce = false;
    protected boolean cascadeForce = false;
    protected boolean usingStampOnPush = false;

    // this will allow this dependency to be honored even if there are
    // no requested deliverables found
    protected boolean ignoreIfNotFound = false;
    protected Status status = null;
    protected Handle statusHandle = null;
    protected String[] stampValues = null;
    protected String[] labelValues = null;
    protected Long buildLifeId;


    /**
     * Constructor.
     */
    Dependency(boolean isNew) {
        super(isNew);
    }


    /**
     * Constructor.
     * @param dependent BuildProfile that is said to depend on the dependency.
     * @param dependency The dependency for the BuildProfile.
     */
    public Dependency(CodestationCompatibleProject dependent,
                      CodestationCompatibleProject dependency) {
        this.dependent = dependent;
        // Both projects must also be Persistent, or the cast throws ClassCastException.
        this.dependentHandle = new Handle((Persistent) dependent);
        this.dependency = dependency;
        this.dependencyHandle = new Handle((Persistent) dependency);
    }


    /**
     * Only the handles are kept; the projects are dereferenced on first use by getDependent and
     * getDependency.
     */
    public Dependency(Handle dependent, Handle dependency) {
        this.dependentHandle = dependent;
        this.dependencyHandle = dependency;
    }


    /**
     * @return The dependent BuildProfile of this dependency.
     */
    public CodestationCompatibleProject getDependent() {
        // The handle is dereferenced once and the result is cached in the field.
        if (this.dependent == null && dependentHandle != null) {
            this.dependent = (CodestationCompatibleProject) this.dependentHandle.dereference();
        }

        return this.dependent;
    }


    public void setDependent(AnthillProject dependent) {
        Handle dependentHandle = Handle.valueOf(dependent);

        // The project is replaced only when its handle differs from the current one.
        if (!ObjectUtil.isEqual(this.dependentHandle, dependentHandle)) {
            setDirty();
            this.dependentHandle = dependentHandle;
            this.dependent = dependent;
        }
    }


    /**
     * Falls back to the handle's name, and then to an empty string, when the project cannot be
     * loaded.
     */
    public String getDependentName() {
        String result = null;

        if (getDependent() != null) {
            result = getDependent().getName();
        }
        else if (this.dependentHandle != null) {
            if (this.dependentHandle.getNamedHandle() != null) {
                result = this.dependentHandle.getNamedHandle().getName();
            }
            else {
                result = "";  // unresolved handle
            }
        }
        else {
            result = "";
        }

        return result;
    }


    /**
     * Sets the dependency of the dependent BuildProfile.
     * @param dependency BuildProfile to be stored in the dependency variable.
     * TODO: this is deprecated - this should be a final field.  How do we get around the limitation
     * that the dependent has to be set on construction?
     */
    @Deprecated
    public void setDependency(CodestationCompatibleProject dependency) {
        setDirty();
        this.dependency = dependency;
        this.dependencyHandle = new Handle((Persistent) dependency);
    }


    /**
     * @return A BuildProfile that is the dependency of the dependent BuildProfile.
     */
    public CodestationCompatibleProject getDependency() {
        if (dependency == null && dependencyHandle != null) {
            dependency = (CodestationCompatibleProject) dependencyHandle.dereference();
        }

        return dependency;
    }

    public String getDependencyName() {
        String result;

        result = null;

        if (getDependency() != null) {
            result = getDependency().getName();
        }
        else if (this.dependencyHandle != null) {
            if (this.dependencyHandle.getNamedHandle() != null) {
                result = this.dependencyHandle.getNamedHandle().getName();
            }
            else {
                result = "";  // unresolved handle
            }
        }
        else {
            result = "";
        }

        return result;
    }


    public void setTriggerType(DependencyTriggerType triggerType) {
        // The object is marked dirty only on an actual change; two nulls count as equal.
        if (!ObjectUtils.equals(this.triggerType, triggerType)) {
            setDirty();
            this.triggerType = triggerType;
        }
    }


    public void setTriggerTypeToDefault() throws PersistenceException {
        CodestationCompatibleProject dependency = getDependency();
        // First check to make sure this is not external; if external, always use existing
        if (dependency != null && dependency instanceof AnthillProject) {
            // Reading server settings can throw PersistenceException, which propagates to the
            // caller.
            setTriggerType(ServerSettingsFactory.getInstance().restore().getDefaultDependencyType());
        }
        else {
            setTriggerType(DependencyTriggerType.UseExisting);
        }
    }


    public DependencyTriggerType getTriggerType() {
        return this.triggerType;
    }


    public void setStatus(Status status) {
        setDirty();
        this.status = status;
        // Keeps the handle in step with the status so it can be reloaded lazily.
        statusHandle = Handle.valueOf(status);
    }


    public Status getStatus() {
        if (status == null && statusHandle != null) {
            status = (Status) statusHandle.dereference();
        }
        return status;
    }

    /**
     * @deprecated Use {@link #setStampValues(String[])}.
     */
    @Deprecated
    public void setStampValue(String stampValue) {
        // A null or empty stamp is ignored. Otherwise only the first stamp is replaced and the
        // rest are kept: {"a","b"} with "c" becomes {"c","b"}.
        if (!(StringUtil.isEmpty(stampValue))) {

            // This is a copy, so writing index 0 changes nothing until setStampValues stores it.
            String[] stampValues = getStampValues();

            if (stampValues == null || stampValues.length == 0) {
                stampValues = new String[] { stampValue };
            }
            else {
                stampValues[0] = stampValue;
            }

            setStampValues(stampValues);
        }
    }


    /**
     * @deprecated Use {@link #getStampValues()}.
     */
    @Deprecated
    public String getStampValue() {
        String stampValue = null;

        String[] stampValues = getStampValues();
        if (stampValues != null && stampValues.length > 0) {
            stampValue = stampValues[0];
        }

        return stampValue;
    }


    /**
     * @deprecated Use {@link #getResolvedStampValues()}.
     */
    @Deprecated
    public String getResolvedStampValue() {
        return this.getResolvedValue(getStampValue());
    }

    /**
     * Gets the array of stamps filter dependencies by.
     * @return the array of stamps filter dependencies by. <code>null</code> if
     * no stamps are set.
     */
    public String[] getStampValues() {
        // Copies on the way out and on the way in; null is kept as "no stamps".
        return (this.stampValues == null) ? null : this.stampValues.clone();
    }


    public void setStampValues(String[] stampValues) {
        setDirty();
        this.stampValues = (stampValues == null) ? null : stampValues.clone();
    }


    public String[] getResolvedStampValues() {
        String[] stampValues = getStampValues();
        String[] resolvedStampValues = null;

        // With no stamps the result stays null; otherwise each stamp is resolved at the same
        // index.
        if (stampValues != null) {
            resolvedStampValues = new String[stampValues.length];
            for (int i = 0; i < stampValues.length; i++) {
                String additionalStampValue = stampValues[i];
                resolvedStampValues[i] = this.getResolvedValue(additionalStampValue);
            }
        }
        return resolvedStampValues;
    }


    public void setLabelValues(String[] labelValues) {
        setDirty();
        this.labelValues = (labelValues == null) ? null : labelValues.clone();
    }


    /**
     * @return The labels to filter by. Never <code>null</code>.
     */
    public String[] getLabelValues() {
        // A null field is returned as an empty array.
        return (this.labelValues == null) ? new String[0] : this.labelValues.clone();
    }


    /**
     * Resolves any parameters in label values. For example, label value
     * <b>foo</b> may resolve to <b>1.2</b> as a result of parameter resolution.
     *
     * @return The resolved labels. Never <code>null</code>.
     */
    public String[] getResolvedLabelValues() {
        String[] labelValues = getLabelValues();
        String[] resolvedLabelValues;

        resolvedLabelValues = new String[labelValues.length];

        for (int i = 0; i < labelValues.length; i++) {
            String labelValue;

            labelValue = labelValues[i];

            resolvedLabelValues[i] = this.getResolvedValue(labelValue);
        }

        return resolvedLabelValues;
    }


    /**
     * Resolves any parameters within a given value.
     *
     * @param rawValue The raw value. May be <code>null</code> or empty.
     *
     * @return The resolved value.
     */
    protected String getResolvedValue(String rawValue) {
        String resolvedValue;

        // Null and empty values are returned as-is without calling the resolver.
        if (StringUtil.isEmpty(rawValue)) {
            resolvedValue = rawValue;
        }
        else {
            resolvedValue = ParameterResolver.resolve(rawValue);
        }

        return resolvedValue;
    }


    /**
     * @return Retrieves the <i>buildLifeId</i> field of this
     *         dependency. The value will be <code>null</code> if this
     *         dependency does not require a specific deliverable.
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }


    /**
     * Sets the <i>buildLifeId</i> field of this dependency. The particular
     * build life this dependency requires. This value can be
     * <code>null</code> which implies no particular build life is required.
     * @param buildLifeId The persistent ID of the deliverable to use.
     */
    public void setBuildLifeId(Long buildLifeId) {
        // The object is marked dirty only when the id actually changes; two nulls count as equal.
        if (!ObjectUtil.isEqual(this.buildLifeId, buildLifeId)) {
            this.buildLifeId = buildLifeId;
            setDirty();
        }
    }


    /**
     * Adds a set to extract to a dir.
     * @param cs The artifact set to extract.
     * @param dir The directory to extract the deliverable to.
     */
    public void addSet2Dir(CodestationCompatibleArtifactSet cs, String dir, boolean transitive) {
        this.addSet2Dir(new Handle((Persistent) cs), dir, transitive);
    }


    /**
     * Adds a set to extract to a directory.
     * @param setHandle Hande to the artifact set to extract.
     * @param dir Directory to extract the deliverable to.
     */
    public void addSet2Dir(Handle setHandle, String dir, boolean transitive) {
        this.addSet2Dirs(setHandle, new String[] {dir}, transitive);
    }


    /**
     * Adds a set to extract to multiple directories.
     * @param cs Artifact set to extract.
     * @param dirs Directories to extract the deliverable to.
     */
    public void addSet2Dirs(CodestationCompatibleArtifactSet cs, String[] dirs, boolean transitive) {
        this.addSet2Dirs(new Handle((Persistent) cs), dirs, transitive);
    }


    /**
     * Add a set to extract to multiple directories.
     * @param setHandle Handle to the artifact set to extract.
     * @param dirs Directories to extract the deliverable to.
     */
    public void addSet2Dirs(Handle setHandle, String[] dirs, boolean transitive) {
        // Legacy entries are converted first. Converting after the put would overwrite this entry
        // with a transitive single-directory one.
        updateOldMap2New();
        setDirty();
        // Replaces any earlier mapping for the same set.
        this.configMap.put(setHandle, new ConfigMappingElement(setHandle, dirs, transitive));
    }


    /**
     * Remove set/dir combination.
     * @param cs Remove the entry that has this artifact set. Will remove all dirs for this
     *           artifact set.
     */
    public void removeSet2Dir(CodestationCompatibleArtifactSet cs) {
        updateOldMap2New();
        // The object is marked dirty only when a mapping was actually removed.
        if (this.configMap.remove(new Handle((Persistent) cs)) != null) {
            setDirty();
        }
    }


    /**
     * Clears all configs in the dependency.
     */
    public void clearAllSet2Dir() {
        setDirty();
        this.configMap.clear();
        // The legacy map is cleared too, so a later conversion cannot bring entries back.
        if (oldMap != null) {
            oldMap.clear();
        }
    }


    /**
     * Get the array of directories for the provided set.
     * @return The directories that name will be extracted to.
     */
    public String[] getSetDirs(CodestationCompatibleArtifactSet cs) {
        updateOldMap2New();
        // Stays null when the set has no mapping.
        String[] dirs = null;
        ConfigMappingElement element = this.configMap.get(new Handle((Persistent) cs));
        if (element != null) {
            dirs = element.getDirs();
        }
        return dirs;
    }

    /**
     * Checks if a configuration in the dependency is transitive.
     * @param cs the configuration.
     * @return the transitive flag configuration.
     */
    public boolean isSetTransitive(CodestationCompatibleArtifactSet cs) {
        updateOldMap2New();
        boolean trans = false;
        ConfigMappingElement element = this.configMap.get(new Handle((Persistent) cs));
        if (element != null) {
            trans = element.isTransitive();
        }
        return trans;
    }

    /**
     * Get the artifact sets of this dependency.
     */
    public CodestationCompatibleArtifactSet[] getArtifactSets() {
        updateOldMap2New();
        // The order follows HashMap iteration and is therefore unspecified.
        CodestationCompatibleArtifactSet[] keys = new CodestationCompatibleArtifactSet[this.configMap.size()];
        Iterator<Handle> itr = this.configMap.keySet().iterator();
        int i = 0;
        while (itr.hasNext()) {
            Handle setHandle = itr.next();
            keys[i] = (CodestationCompatibleArtifactSet) setHandle.dereference();
            i++;
        }
        return keys;
    }


    /**
     * Get a string array where each element is a string describing a Configuration -> Dir
     * relationship for the dependency.
     */
    public String[] getConfigToDirStringArray() {
        CodestationCompatibleArtifactSet[] keys = getArtifactSets();
        ArrayList<String> configList = new ArrayList<String>();
        for (CodestationCompatibleArtifactSet key : keys) {
            String[] dirs = getSetDirs(key);
            for (String dir : dirs) {
                // A set named "jar" mapped to "lib" and "dist" gives "jar-->lib" and "jar-->dist".
                configList.add(key.getName() + "-->" + dir);
            }
        }

        return configList.toArray(new String[configList.size()]);
    }


    /**
     * Get a string describing the Configuration -> Dir relationship.
     */
    public String getConfigToDirToString() {
        String[] configDirStringArray = getConfigToDirStringArray();
        StringBuilder result = new StringBuilder();
        for (String element : configDirStringArray) {
            // Every entry ends with a newline, including the last one.
            result.append(element + "\n");
        }
        return result.toString();
    }


    /**
     * Converts the name-keyed legacy mapping, if present, into handle-keyed transitive entries.
     */
    private void updateOldMap2New() {
        if (oldMap != null) {
            String[] keys = new String[this.oldMap.size()];
            this.oldMap.keySet().toArray(keys);
            // Needs the dependency project to resolve while a legacy map is present.
            CodestationCompatibleArtifactSet[] setArray = getDependency().getArtifactSetArray();
            for (CodestationCompatibleArtifactSet set : setArray) {
                String setName = set.getName();
                // Legacy names that match no artifact set of the dependency are dropped.
                if (oldMap.containsKey(setName)) {
                    Handle setHandle = new Handle((Persistent) set);
                    String dir = oldMap.get(setName);
                    boolean transitive = true;
                    // Converted entries always have one directory, are transitive, and replace any
                    // existing mapping for that set.
                    configMap.put(setHandle, new ConfigMappingElement(setHandle, dir, transitive));
                }
            }
            // Clearing the map makes the conversion run only once. Marking dirty lets the
            // converted form be stored.
            oldMap = null;
            setDirty();
        }
    }


    public boolean isUsingExistingOnFail() {
        return usingExistingOnFail;
    }


    public void setUsingExistingOnFail(boolean usingExistingOnFail) {
        if (this.usingExistingOnFail != usingExistingOnFail) {
            setDirty();
            this.usingExistingOnFail = usingExistingOnFail;
        }
    }


    public boolean isAlwaysForce() {
        return alwaysForce;
    }


    public void setAlwaysForce(boolean alwaysForce) {
        if (this.alwaysForce != alwaysForce) {
            setDirty();
            this.alwaysForce = alwaysForce;
        }
    }


    public boolean isCascadeForce() {
        return cascadeForce;
    }


    public void setCascadeForce(boolean cascadeForce) {
        if (this.cascadeForce != cascadeForce) {
            setDirty();
            this.cascadeForce = cascadeForce;
        }
    }


    public boolean isUsingStampOnPush() {
        return usingStampOnPush;
    }


    public void setUsingStampOnPush(boolean usingStampOnPush) {
        if (this.usingStampOnPush != usingStampOnPush) {
            setDirty();
            this.usingStampOnPush = usingStampOnPush;
        }
    }


    public boolean isIgnoreIfNotFound() {
        return ignoreIfNotFound;
    }


    public void setIgnoreIfNotFound(boolean ignoreIfNotFound) {
        if (this.ignoreIfNotFound != ignoreIfNotFound) {
            setDirty();
            this.ignoreIfNotFound = ignoreIfNotFound;
        }
    }


    public boolean isPushBuild() {
        // A null trigger type makes all three of these checks return false.
        return (triggerType == DependencyTriggerType.Push);
    }


    public boolean isPullBuild() {
        return (triggerType == DependencyTriggerType.Pull);
    }


    public boolean isUseExisting() {
        return (triggerType == DependencyTriggerType.UseExisting);
    }

    /**
     * Checks if this dependency requires a stamp when performing a push build. A stamp is required
     * if the dependency must match against one of a list of stamps <b>AND</b> the push build must
     * be configured to use the stamp.
     * 
     * @return <code>true</code> if a stamp is required; otherwise,<code>false</code>.
     */
    public boolean isStampRequired() {
        boolean isStampRequired;

        // Reads the field directly, so no copy is made. With stamps {"x"}, a Pull build requires a
        // stamp. A Push build requires one only when usingStampOnPush is set.
        isStampRequired = (this.stampValues != null) && (this.stampValues.length > 0)
                          && (!isPushBuild() || isUsingStampOnPush());

        return isStampRequired;
    }


    /**
     * Checks that the specified build life meets this dependencies stamp
     * requirement.
     * 
     * @param buildLife The build life.
     * 
     * @return <code>true</code> if the stamp is met.
     */
    public boolean isStampMet(BuildLife buildLife) {
        boolean requiredStampFound = false;

        String[] resolvedStampValues = getResolvedStampValues();

        // The stamps are alternatives; one match is enough.
        for (String resolvedStampValue : (resolvedStampValues == null) ? new String[0] : resolvedStampValues) {
            if (buildLife.matchesStampSqlStyle(resolvedStampValue)) {
                requiredStampFound = true;
                break;
            }
        }

        return requiredStampFound;
    }


    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        // Reads the fields directly, so only projects already loaded are included. For an
        // AnthillProject its build profile is added instead of the project itself.
        if (dependent instanceof AnthillProject) {
            AnthillProject anthillProject = (AnthillProject)dependent;
            helper.addIfNotNull(anthillProject.getBuildProfile());
        }
        else {
            helper.addIfNotNull((Persistent)dependent);
        }

        if (dependency instanceof AnthillProject) {
            AnthillProject anthillProject = (AnthillProject)dependency;
            helper.addIfNotNull(anthillProject.getBuildProfile());
        }
        else {
            helper.addIfNotNull((Persistent)dependency);
        }

        return helper.getArray();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Dependency of ")
          .append(getDependentName())
          .append(" on ")
          .append(getDependencyName());

        // When a build life is fixed, labels, stamps and status are left out of the text.
        // Otherwise the text looks like "Dependency of A on B with label 1.0 or 1.1 with stamp s".
        if (getBuildLifeId() != null) {
            sb.append(" build life ").append(getBuildLifeId());
        }
        else {
            String[] labelValues = getLabelValues();
            if ((labelValues != null) && (labelValues.length > 0)) {
                boolean firstLabel = true;
                for (String labelValue : labelValues) {
                    if (firstLabel) {
                        sb.append(" with label ");
                        firstLabel = false;
                    }
                    else {
                        sb.append(" or ");
                    }
                    sb.append(labelValue);
                }
            }

            String[] stampValues = getStampValues();
            if ((stampValues != null) && (stampValues.length > 0)) {
                boolean firstStamp = true;
                for (String stampValue : stampValues) {
                    if (firstStamp) {
                        sb.append(" with stamp ");
                        firstStamp = false;
                    }
                    else {
                        sb.append(" or ");
                    }
                    sb.append(stampValue);
                }
            }
            if (getStatus() != null) {
                sb.append(" with status " + getStatus().getName());
            }
        }

        return sb.toString();
    }

    @Override
    public int compareTo(Dependency o) {
        int result = 0;


        Dependency that = o;

        // If either dependent cannot be loaded, that step is skipped and ordering falls to the
        // dependency names.
        if (this.getDependent() != null && that.getDependent() != null) {
            String thisDependentName = this.getDependent().getName();
            String thatDependentName = that.getDependent().getName();

            if (thisDependentName == null && thatDependentName == null) {
                result = 0;
            }
            else if (thisDependentName != null) {
                result = (thatDependentName == null) ? 1 : thisDependentName.compareToIgnoreCase(thatDependentName);
            }
            else {
                result = -1;
            }
        }

        /*
         * If the specified objects have the same dependent - check the names of the dependencies
         */
        if (result == 0) {
            String thisDependencyName = this.getDependencyName();
            String thatDependencyName = that.getDependencyName();

            if (thisDependencyName == null && thatDependencyName == null) {
                result = 0;
            }
            else if (thisDependencyName != null) {
                result = (thatDependencyName == null) ? 1 : thisDependencyName.compareToIgnoreCase(thatDependencyName);
            }
            else {
                result = -1;
            }
        }

        return result;
    }

    public Dependency duplicate() {
        // The copy is a new object. Its setters mark it dirty, so it is stored as a whole.
        Dependency dupe = createDependency(this.getDependent(), this.getDependency());

        dupe.setTriggerType(this.getTriggerType());
        dupe.setBuildLifeId(this.getBuildLifeId());
        dupe.setStampValues(this.getStampValues());
        dupe.setLabelValues(this.getLabelValues());
        dupe.setStatus(this.getStatus());
        dupe.setAlwaysForce(this.isAlwaysForce());
        dupe.setCascadeForce(this.isCascadeForce());
        dupe.setUsingExistingOnFail(this.isUsingExistingOnFail());
        dupe.setIgnoreIfNotFound(this.isIgnoreIfNotFound());
        dupe.setUsingStampOnPush(this.isUsingStampOnPush());

        // getArtifactSets converts any legacy mapping in this object first, so the copy gets only
        // handle-keyed entries.
        CodestationCompatibleArtifactSet[] sets = this.getArtifactSets();
        for (CodestationCompatibleArtifactSet set : sets) {
            String[] dirs = this.getSetDirs(set);
            boolean trans = this.isSetTransitive(set);
            dupe.addSet2Dirs(set, dirs, trans);
        }

        return dupe;
    }


    /* *************************************************************************
     * LifecycleStoreRestore implementation
     */


    @Override
    public void preStore() {
        // nothing to do
    }


    @Override
    public void postRestore() {
        // nothing to do
    }


    /* *************************************************************************
     * LifecycleDelete implementation
     */


    @Override
    public void preDelete() {
        // nothing to do
    }

    @Override
    public void postStore() {
        // Stores and deletes both announce a change to the dependent's dependencies.
        sendDistributedEvent();
    }


    @Override
    public void postDelete() {
        sendDistributedEvent();
    }


    /**
     * Sends a distributed event announcing a change to the dependencies of the dependent.
     */
    private void sendDistributedEvent() {
        try {
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_UPDATED);

            // The event carries the dependent's id, so the dependent must resolve. If it cannot,
            // the catch below logs the failure.
            json.put("profileId", getDependent().getId());

            Event event = new Event(json);
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            // The failure is logged and not rethrown, so an event problem does not fail the store
            // or delete.
            log.error("Unable to send event for Dependency change.");
        }
    }

}
