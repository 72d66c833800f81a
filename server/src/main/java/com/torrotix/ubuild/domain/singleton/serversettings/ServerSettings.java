/*
 * Holds the server-wide configuration as one persistent singleton: network binding and external
 * URLs, security and session switches, backup and job-priority settings, licensing, and a
 * name-sorted set of free-form properties. Most setters follow one pattern: compare with the
 * current value, call setDirty(), then assign. Because setDirty(boolean) checks the system-tab
 * permission first, a caller without it gets an exception before the field changes. Several
 * settings (Maven artifact set, dependency trigger types) live in the property set under fixed
 * names rather than in fields. duplicateForCache() copies every field and property into a detached
 * instance so cached reads stay separate from the current unit of work.
 */
package com.torrotix.ubuild.domain.singleton.serversettings;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.singleton.Singleton;
import com.torrotix.ubuild.services.license.LicenseException;
import com.torrotix.ubuild.services.license.rcl.LicenseStatus;
import com.torrotix.ubuild.services.license.rcl.RCLLicenseService;
import com.torrotix.ubuild.services.license.rcl.RCLManager;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;
import com.torrotix.ubuild.services.workflow.WorkflowService;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The set of server properties.
 */
public class ServerSettings
extends Singleton
implements Serializable, PropertyHolder<Property> {
    private static final long serialVersionUID = -2922626167754238706L;
    // --- static --------------------------------------------------------
    private static final Logger log = Logger.getLogger(ServerSettings.class);
    /**
     * The digest names offered for selection. getCodestationDigestAlgorithmSelection() hands out a
     * clone, so callers cannot alter this shared array.
     */
    private static final String[] DIGEST_ALGORITHM_ARRAY
        = { "MD5", "SHA-1" };


    /**
     * Job priority values. setJobPriority accepts any int, so a value other than these three makes
     * isJobPriorityDisabled, isJobPriorityLow and isJobPriorityHigh all return false (for example
     * 500).
     */
    public static final int JOB_PRIORITY_DISABLED = 0;
    public static final int JOB_PRIORITY_LOW = 10;
    public static final int JOB_PRIORITY_HIGH = 1000;

    /**
     * Values for dependencyConflictDetection, tested by isDependencyConflictDetectionAll and
     * isDependencyConflictDetectionResolved.
     */
    public static final int DEP_CONFLICT_DETECT_ALL = 0;
    public static final int DEP_CONFLICT_DETECT_RESOLVED = 1;

    /**
     * Fixed property names under which some settings are kept in propertySet instead of in fields.
     */
    public static final String MAVEN_ARTIFACT_SET_PROPERTY =
                                            "maven.artifact.set";
    public static final String MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY =
                                            "maven.dependency.trigger";
    public static final String FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY =
                                            "file.dependency.trigger";

    // --- attributes -----------------------------------------------------
    String bindIP = "0.0.0.0";
    /**
     * Default HTTP port, combined with bindIP in getBindAddress().
     */
    int listenPort = 4567;
    int agentPort = 7915;
    int repositoryEventCacheTime = 30;
    String externalUrl = null;
    String agentExternalUrl = null;

    /**
     * Null until a digest name is set; setCodestationDigestAlgorithm validates any non-null name
     * before storing it.
     */
    String codestationDigestAlgorithm = null;
    boolean audited = false;
    /**
     * Copied by duplicateForCache, but isSecure and isMutualAuth read serverAgentUseSecureChannel
     * and serverAgentUseMutualAuth instead of these two fields.
     */
    boolean secure = false;
    boolean mutualAuth = false;
    int maxBackups = 100;
    /**
     * Copied by duplicateForCache, but getKeystorePassword reads a system property, not this
     * field.
     */
    String keystorePassword = "changeit";
    boolean allowLoginCookie = true;
    boolean allowAutoComplete = false;
    boolean allowDualSessions = false;

    /**
     * Setting enabling guest access into the environment.
     */
    boolean allowGuest = false;

    /**
     * The set of properties.
     */
    SortedSet<Property> propertySet = new TreeSet<Property>();

    /**
     * Starts at JOB_PRIORITY_LOW, so a fresh instance reports isJobPriorityLow() as true.
     */
    int jobPriority = JOB_PRIORITY_LOW;

    boolean isMergingBuildRequests = true;

    boolean isMergingManualBuildRequests = true;

    int dependencyConflictDetection = DEP_CONFLICT_DETECT_ALL;

    boolean dashboardGraphVisibility = true;
    boolean dashboardProjectGraphVisibility = true;
    boolean dashboardWorkflowGraphsVisibility = true;
    boolean showingErrorTracesInUI = true;
    boolean cascadePropertiesToDependencies = false;

    /**
     * Enum values are compared by identity in setDefaultDependencyType, which is exact for enums.
     */
    DependencyTriggerType defaultDependencyType = DependencyTriggerType.UseExisting;

    boolean administrativeLock = false;

    boolean serverAgentUseSecureChannel = false;
    boolean serverAgentUseMutualAuth = false;

    /**
     * Stored inverted: false (the default) means builds are allowed without a prior success;
     * isBuildIfNoPriorSuccessfulBuilds negates it.
     */
    boolean noBuildIfNoPriorSuccessfulBuilds = false;

    boolean uniqueNamesAcrossAllAuthRealms = false;
    
    /**
     * Free-form string, stored as given with no parsing here.
     */
    String allowedAddresses = null;

    /**
     * Null or blank means no license path; the setter treats the "#DEV_MODE#" marker like blank.
     */
    String rclLicensePath = null;

    // --- associations ----------------------------------------------------
    private Handle backupScheduleHandle;
    /**
     * Transient cache of the object behind backupScheduleHandle; only the handle survives
     * serialization, and getBackupSchedule rebuilds this from it.
     */
    private transient Schedule backupSchedule;

    // --- construction ---------------------------------------------------

    public ServerSettings() {
    }


    public ServerSettings(boolean isNew) {
        // Passes the flag to Singleton; duplicateForCache uses false for its detached copy.
        super(isNew);
    }

    public boolean isMergingBuildRequests() {
        return isMergingBuildRequests;
    }

    /**
     * Set to true to turn on build request merging. Set to false to
     * turn off.
     * @param isMerging
     */
    public void setMergingBuildRequests(boolean isMerging) {
        // Marks the object dirty on every call, even when the value does not change, unlike most
        // setters here.
        setDirty();
        isMergingBuildRequests = isMerging;
    }

    public boolean isMergingManualBuildRequests() {
        return isMergingManualBuildRequests;
    }

    /**
     * Set to true to treat manual build requests in the same manner as other
     * build requests. If false, merging of manual build requests will not take
     * place.
     *
     * @param mergeRequests
     */
    public void setMergingManualBuildRequests(boolean mergeRequests) {
        // Dirties only on a real change, so setting the same value skips the permission check.
        if (isMergingManualBuildRequests != mergeRequests) {
            setDirty();
            isMergingManualBuildRequests = mergeRequests;
        }
    }


    @Override
    @SuppressWarnings("synthetic-access")
    public Persistent[] getPostCommitPersistentArray() {
        // Returns the array of a newly made helper; no references are registered with it in this
        // method.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        return helper.getArray();
    }

    /**
     * @return Returns the bindIP.
     */
    public String getBindIP() {
        return this.bindIP;
    }


    /**
     * @param bindIP The bindIP to set.
     */
    void setBindIP(String bindIP) {
        // ObjectUtil.isEqual is used so that a null old or new address compares without a
        // NullPointerException.
        if (!ObjectUtil.isEqual(this.bindIP, bindIP)) {
            this.setDirty();
            this.bindIP = bindIP;
        }
    }


    public int getListenPort() {
        return this.listenPort;
    }


    /**
     * @param listenPort The port to set.
     */
    void setListenPort(int listenPort) {
        // setDirty runs before the assignment, so a failed permission check leaves the old port in
        // place.
        if (this.listenPort != listenPort) {
            this.setDirty();
            this.listenPort = listenPort;
        }
    }


    /**
     * @return int
     */
    public int getAgentPort() {
      return this.agentPort;
    }

    public int getRepositoryEventCacheTime() {
        return repositoryEventCacheTime;
    }

    public void setRepositoryEventCacheTime(int repositoryEventCacheTime) {
        if (this.repositoryEventCacheTime != repositoryEventCacheTime) {
            this.setDirty();
            this.repositoryEventCacheTime = repositoryEventCacheTime;
        }
    }

    public void setExternalUrl(String externalUrl) {
        if (externalUrl != null && !externalUrl.startsWith("http")) {
            externalUrl = "http://" + externalUrl;
        }
        if (!ObjectUtil.isEqual(externalUrl, this.externalUrl)) {
            this.setDirty();
            this.externalUrl = externalUrl;
        }
    }


    /**
     * @return Returns the externalUrl.
     */
    public String getExternalUrl() {
        return this.externalUrl;
    }


    public String getAgentExternalHost() throws MalformedURLException {
        // Parses the effective agent URL, which may be the server's external URL when no agent URL
        // is set, and returns only its host part.
        URL url = new URL(getAgentExternalUrl());
        return url.getHost();
    }
    
    public void setAgentExternalUrl(String agentExternalUrl) {
        if (agentExternalUrl != null && !agentExternalUrl.startsWith("http")) {
            agentExternalUrl = "http://" + agentExternalUrl;
        }
        if (!ObjectUtil.isEqual(agentExternalUrl, this.agentExternalUrl)) {
            this.setDirty();
            this.agentExternalUrl = agentExternalUrl;
        }
    }
    
    public String getAgentExternalUrl() {
        // Falls back to the server's external URL, so agents use the same address unless a
        // separate one is configured.
        return this.agentExternalUrl != null ? this.agentExternalUrl : this.getExternalUrl();
    }


    public String getCodestationDigestAlgorithm() {
        return this.codestationDigestAlgorithm;
    }


    public void setCodestationDigestAlgorithm(String digestAlgorithm)
    throws NoSuchAlgorithmException {

        // Check that the algorithm is available on this platform.
        if (digestAlgorithm != null) {
            // The result is discarded; the call is made only because MessageDigest.getInstance
            // throws NoSuchAlgorithmException for a name the platform lacks, which rejects the
            // value before any state changes. Null skips the check and clears the setting.
            MessageDigest.getInstance(digestAlgorithm);
        }

        if (!ObjectUtil.isEqual(
                digestAlgorithm, this.codestationDigestAlgorithm)) {
            this.setDirty();
            this.codestationDigestAlgorithm = digestAlgorithm;
        }
    }


    /**
     * @return String[]
     */
    public String[] getCodestationDigestAlgorithmSelection() {
        // A copy of the array is returned so the static choices cannot be changed through it.
        return DIGEST_ALGORITHM_ARRAY.clone();
    }


    public boolean isAudited() {
        return this.audited;
    }


    /**
     * @param isAudited The audited to set.
     */
    public void setAudited(boolean isAudited) {
        if (isAudited != audited) {
            this.setDirty();
            this.audited = isAudited;
        }
    }

    public boolean isSecure() {
        // Reads the server-agent secure channel flag, not the secure field.
        return this.serverAgentUseSecureChannel;
    }

    void setSecure(boolean gotSecure) {
        // Unlike most setters here, the value is assigned before setDirty is called.
        if(this.serverAgentUseSecureChannel != gotSecure) {
            this.serverAgentUseSecureChannel = gotSecure;
            this.setDirty();
        }
    }

    public boolean isMutualAuth() {
        return this.serverAgentUseMutualAuth;
    }


    void setMutualAuth(boolean newMutualAuth) {
        if (this.serverAgentUseMutualAuth != newMutualAuth) {
            this.serverAgentUseMutualAuth = newMutualAuth;
            this.setDirty();
        }
    }

    // --- PropertyHolder implementation ----------------------------------

    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#getInheritedPropertyHolderForProperty(java.lang.String)
     */
    @Override
    public PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(String name) {
        // No other holder supplies inherited properties, so lookups end at these settings.
        return null;
    }

    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#getPropertyList()
     */
    @Override
    public List<Property> getPropertyList() {
        // Wraps a freshly built, name-sorted array, so the list is a read-only snapshot that later
        // property changes do not affect.
        return Collections.unmodifiableList(Arrays.asList(getPropertyArray()));
    }


    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#getPropertyArray()
     */
    @Override
    public Property[] getPropertyArray() {
        // propertySet is ordered by Property's own ordering, so the copy is re-sorted by name;
        // getProperty's binary search depends on this exact ordering.
        Property[] propertyArray = this.propertySet.toArray(new Property[0]);

        Arrays.sort(propertyArray, new Named.NameComparator());

        return propertyArray;
    }


    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#addProperty(com.torrotix.ubuild.domain.property.Property)
     */
    @Override
    public void addProperty(Property prop) {
        // Null, empty and whitespace-only names are rejected, since getProperty could never look
        // such a property up by name.
        if ((prop == null)
                || (prop.getName() == null)
                || (prop.getName().trim().length() == 0)) {
            throw new IllegalArgumentException("A Property without a name can not be added.");
        }

        // Duplicates are judged by the TreeSet, which uses Property's own comparison, so an equal
        // property already present is neither re-owned nor added again.
        if (!this.propertySet.contains(prop)) {
            // setDirty comes first, so a caller without write permission fails before the
            // property's owner or the set is touched.
            this.setDirty();
            prop.setOwner(this);
            this.propertySet.add(prop);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#removeProperty(com.torrotix.ubuild.domain.property.Property)
     */
    @Override
    public void removeProperty(Property prop) {
        // Only an actual removal marks the object dirty; removing an absent property is a silent
        // no-op.
        if (this.propertySet.remove(prop)) {
            this.setDirty();
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#getProperty(java.lang.String)
     */
    @Override
    public Property getProperty(String name) {
        // Null or empty names return null at once rather than building a search needle.
        if ((name == null) || (name.length() == 0)) {
            return null;
        }

        // A throwaway Property carrying only the name serves as the search key for the comparator.
        // For example, with sorted names [a, maven.artifact.set, x], searching
        // "maven.artifact.set" returns index 1 and that element; a negative index means not found
        // and gives null.
        Property needle = new Property(name);
        Property[] properties = this.getPropertyArray();
        int index = Arrays.binarySearch(properties,
                needle, new Named.NameComparator());
        Property prop = index >= 0
                ? properties[index] : null;

        return prop;
    }


    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#hasProperty(java.lang.String)
     */
    @Override
    public boolean hasProperty(String name) {
        return getProperty(name) != null;
    }


    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#removeProperty(java.lang.String)
     */
    @Override
    public void removeProperty(String name) {
        // Looks the property up by name first, so the removal works on the stored instance rather
        // than on a new one with the same name.
        Property prop = getProperty(name);

        if (prop != null && this.propertySet.contains(prop)) {
            this.setDirty();
            this.propertySet.remove(prop);
        }
    }


    /**
     * @see com.torrotix.ubuild.domain.property.PropertyHolder#getHolderDescription()
     */
    @Override
    public String getHolderDescription() {
        return "Server Settings";
    }


    /**
     * @return Schedule
     */
    public synchronized Schedule getBackupSchedule() {
        // Dereferences lazily on first use and caches the result; synchronized so concurrent
        // callers do not race while filling the cache.
        if ((this.backupSchedule == null)
                && (this.backupScheduleHandle != null)) {
            this.backupSchedule = (Schedule)this.backupScheduleHandle.dereference();
        }

        return this.backupSchedule;
    }


    /**
     * @param backupSchedule The backupSchedule to set.
     */
    public synchronized void setBackupSchedule(Schedule backupSchedule) {
        // Equality is decided on handles, so assigning a different object for the same persistent
        // schedule does not mark the object dirty.
        Handle handle = Handle.valueOf(backupSchedule);

        if (!ObjectUtil.isEqual(this.backupScheduleHandle, handle)) {
            this.setDirty();

            // Both the object and its handle are updated together, so the cache and the persisted
            // reference stay consistent.
            this.backupSchedule = backupSchedule;
            this.backupScheduleHandle = handle;
        }
    }


    /**
     * @return int
     */
    public synchronized int getMaxBackups() {
        return this.maxBackups;
    }


    /**
     * @param maxBackups The maxBackups to set.
     */
    public synchronized void setMaxBackups(int maxBackups) {
        if (this.maxBackups != maxBackups) {
            this.setDirty();
            this.maxBackups = maxBackups;
        }
    }


    /**
     * @return File
     */
    public File getKeystoreFile() {
        // Read from the JVM system property on each call with a relative default path, so changes
        // take effect without touching these settings.
        String keystore = System.getProperty("install.server.keystore",
                "../conf/server.keystore");

        return new File(keystore);
    }


    /**
     * @return String
     */
    public String getKeystorePassword() {
        // Comes from the system property, not from the keystorePassword field.
        return System.getProperty("install.server.keystore.password", "changeit");
    }

    public String getKeystoreKeyAlias() {
        return System.getProperty("install.server.keystore.key", "server");
    }

    public String getKeystoreKeyPassword() {
        return System.getProperty("install.server.keystore.key.password", "changeit");
    }


    /**
     * @return boolean
     */
    public boolean isAllowDualSessions() {
        return allowDualSessions;
    }

    public void setAllowDualSessions(boolean allowDualSessions) {
        if (this.allowDualSessions != allowDualSessions) {
            this.setDirty();
            this.allowDualSessions = allowDualSessions;
        }
    }

    /**
     * @return Returns the allowGuest.
     */
    public boolean isAllowGuest() {
        return allowGuest;
    }


    /**
     * @param allowGuest The allowGuest to set.
     */
    public void setAllowGuest(boolean allowGuest) {
        if (this.allowGuest != allowGuest) {
            this.setDirty();
            this.allowGuest = allowGuest;
        }
    }


    /**
     * @return boolean
     */
    public boolean isAllowLoginCookie() {
        return allowLoginCookie;
    }

    public void setAllowLoginCookie(boolean allowRememberLogin) {
        if (allowLoginCookie != allowRememberLogin) {
            this.setDirty();
            allowLoginCookie = allowRememberLogin;
        }
    }




    /**
     * @return int
     */
    public int getJobPriority() {
        return this.jobPriority;
    }

    /**
     * @return boolean
     */
    public boolean isJobPriorityDisabled() {
        return jobPriority == JOB_PRIORITY_DISABLED;
    }


    /**
     * @return boolean
     */
    public boolean isJobPriorityLow() {
        return jobPriority == JOB_PRIORITY_LOW;
    }


    /**
     * @return boolean
     */
    public boolean isJobPriorityHigh() {
        return jobPriority == JOB_PRIORITY_HIGH;
    }


    /**
     * @param jobPriority
     */
    public void setJobPriority(int jobPriority) {
        if (this.jobPriority != jobPriority) {
            this.setDirty();
            this.jobPriority = jobPriority;
        }
    }

    public int getDependencyConflictDetection() {
        return dependencyConflictDetection;
    }

    public boolean isDependencyConflictDetectionResolved() {
        return dependencyConflictDetection == DEP_CONFLICT_DETECT_RESOLVED;
    }

    public boolean isDependencyConflictDetectionAll() {
        return dependencyConflictDetection == DEP_CONFLICT_DETECT_ALL;
    }

    public void setDependencyConflictDetection(int dependencyConflictDetection) {
        if (this.dependencyConflictDetection != dependencyConflictDetection) {
            this.setDirty();
            this.dependencyConflictDetection = dependencyConflictDetection;
        }
    }

    public void setDashboardGraphVisibility(boolean dashboardGraphVisibility) {
        if (this.dashboardGraphVisibility != dashboardGraphVisibility) {
            this.setDirty();
            this.dashboardGraphVisibility = dashboardGraphVisibility;
        }
    }

    public boolean getDashboardGraphVisibility() {
        return dashboardGraphVisibility;
    }

    public void setDashboardProjectGraphVisibility(boolean dashboardProjectGraphVisibility) {
        if (this.dashboardProjectGraphVisibility != dashboardProjectGraphVisibility) {
            this.setDirty();
            this.dashboardProjectGraphVisibility = dashboardProjectGraphVisibility;
        }
    }

    public boolean getDashboardProjectGraphVisibility() {
        return dashboardProjectGraphVisibility;
    }

    public void setDashboardWorkflowGraphVisibility(boolean dashboardWorkflowGraphsVisibility) {
        if (this.dashboardWorkflowGraphsVisibility != dashboardWorkflowGraphsVisibility) {
            this.setDirty();
            this.dashboardWorkflowGraphsVisibility = dashboardWorkflowGraphsVisibility;
        }
    }

    public boolean getDashboardWorkflowGraphVisibility() {
        return dashboardWorkflowGraphsVisibility;
    }

    /**
     * Returns the local address on which to listen for HTTP traffic, built
     * from getBindIP() and getListenPort().
     *
     * @throws UnknownHostException
     */
    public InetSocketAddress getBindAddress()
    throws UnknownHostException {
        return new InetSocketAddress(
                InetAddress.getByName(getBindIP()), getListenPort());
    }

    public boolean isAllowAutoComplete() {
        return allowAutoComplete;
    }

    public void setAllowAutoComplete(boolean allowAutoComplete) {
        if (this.allowAutoComplete != allowAutoComplete) {
            this.setDirty();
            this.allowAutoComplete = allowAutoComplete;
        }
    }

    public String getAgentUpgradePackageUrl() {
        StringBuilder builder = new StringBuilder();
        // Built on the effective agent URL, which falls back to the external URL when no agent URL
        // is set.
        String url = getAgentExternalUrl();
        builder.append(url);
        if (!url.endsWith("/")) {
            builder.append("/");
        }
        builder.append("tools/agent/agent-upgrade.jar");
        return builder.toString();
    }

    public boolean isShowingErrorTracesInUI() {
        return showingErrorTracesInUI;
    }

    public void setShowingErrorTracesInUI(boolean showingErrorTracesInUI) {
        if (this.showingErrorTracesInUI != showingErrorTracesInUI) {
            this.setDirty();
            this.showingErrorTracesInUI = showingErrorTracesInUI;
        }
    }

    public boolean isCascadingPropertiesToDependencies() {
        return cascadePropertiesToDependencies;
    }

    public void setCascadingPropertiesToDependencies(boolean cascadePropertiesToDependencies) {
        if (this.cascadePropertiesToDependencies != cascadePropertiesToDependencies) {
            this.setDirty();
            this.cascadePropertiesToDependencies = cascadePropertiesToDependencies;
        }
    }

    public void setDefaultDependencyType(DependencyTriggerType defaultDependencyType) {
        // Enum constants are compared by reference, which is exact for enums.
        if (this.defaultDependencyType != defaultDependencyType) {
            this.setDirty();
            this.defaultDependencyType = defaultDependencyType;
        }
    }

    public DependencyTriggerType getDefaultDependencyType() {
        return defaultDependencyType;
    }

    public boolean isServerInAdministrativeLock() {
        return administrativeLock;
    }

    public void setServerInAdministrativeLock(boolean inLock) {
        if (administrativeLock != inLock) {
            this.setDirty();
            administrativeLock = inLock;

            // Only the transition from locked to unlocked triggers workflow recovery; entering the
            // lock, or setting the same value again, does not call the workflow service.
            if (!administrativeLock) {
                WorkflowService.getInstance().recoverFromAdministrativeLock();
            }
        }
    }

    @Override
    public void setDirty(boolean isDirty) {
        // The write-permission check runs only when true is passed, ahead of the superclass call;
        // every setter in this class goes through this path when it marks the object dirty.
        if (isDirty) {
            assertWritePermission();
        }
        super.setDirty(true);
    }

    protected void assertWritePermission() {
        // Writes require the system-tab permission; subclasses may override this check.
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }

    public ArtifactSet getMavenArtifactSet() {
        Property mavenArtifactSetProp =
                    getProperty(MAVEN_ARTIFACT_SET_PROPERTY);
        // "maven" is the default set name used when no property stores one.
        String artifactSetName = "maven";
        if (mavenArtifactSetProp != null) {
            artifactSetName = mavenArtifactSetProp.getValue();
        }

        try {
            // The property holds only the set's name; the ArtifactSet itself is restored on each
            // call, and a PersistenceException is rethrown unchecked so callers need not declare
            // it.
            return ArtifactSetFactory.getInstance().
                                    restoreForName(artifactSetName);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                                    "Error restoring maven artifact set", e);
        }
    }

    public void setMavenArtifactSet(ArtifactSet artifactSet) {
        Property mavenArtifactSetProp =
                    getProperty(MAVEN_ARTIFACT_SET_PROPERTY);
        // Creates the property on first use; addProperty marks the object dirty and sets this as
        // its owner.
        if (mavenArtifactSetProp == null) {
            mavenArtifactSetProp = new Property(MAVEN_ARTIFACT_SET_PROPERTY);
            this.addProperty(mavenArtifactSetProp);
        }
        // Only the set's name is stored; getMavenArtifactSet restores the set from it.
        mavenArtifactSetProp.setValue(artifactSet.getName());
        // Marks the object dirty on every call, even when the stored name does not change.
        setDirty();
    }

    public DependencyTriggerType getMavenDependencyTriggerType() {
        Property mavenDepTriggerProp =
                    getProperty(MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
        if (mavenDepTriggerProp != null) {
            // The stored value is the decimal id written by setMavenDependencyTriggerType; "2",
            // for example, is parsed to 2 and passed to DependencyTriggerType.getForId.
            try {
                return DependencyTriggerType.getForId(
                            Integer.parseInt(mavenDepTriggerProp.getValue()));
            }
            catch (NumberFormatException e) {
                // A non-numeric stored value is logged and execution falls through to the default,
                // so callers always receive a trigger type instead of an exception from parsing.
                log.error("The server setting storing the Maven dependency "
                            + "trigger setting is invalid. "
                            + MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY
                            + " is "
                            + mavenDepTriggerProp.getValue());
            }
        }
        // Used both when the property is absent and when its value cannot be parsed.
        return DependencyTriggerType.UseExisting;
    }

    public void setMavenDependencyTriggerType(int mavenDepTriggerType) {
        Property mavenDepTriggerProp =
                    getProperty(MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
        if (mavenDepTriggerProp == null) {
            mavenDepTriggerProp
                = new Property(MAVEN_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
            this.addProperty(mavenDepTriggerProp);
        }
        // The id is stored as its decimal string, and the object is marked dirty even when the
        // value is the same.
        mavenDepTriggerProp.setValue(String.valueOf(mavenDepTriggerType));
        setDirty();
    }

    public DependencyTriggerType getFileDependencyTriggerType() {
        Property fileDepTriggerProp =
                    getProperty(FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
        if (fileDepTriggerProp != null) {
            try {
                // Same parsing and fallback as getMavenDependencyTriggerType, for the file
                // dependency trigger property.
                return DependencyTriggerType.getForId(
                        Integer.parseInt(fileDepTriggerProp.getValue()));
            }
            catch (NumberFormatException e) {
                log.error("The server setting storing the file dependency "
                            + "trigger setting is invalid. "
                            + FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY
                            + " is " + fileDepTriggerProp.getValue());
            }
        }
        return DependencyTriggerType.UseExisting;
    }

    public void setFileDependencyTriggerType(int fileDepTriggerType) {
        Property fileDepTriggerProp =
            getProperty(FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
        if (fileDepTriggerProp == null) {
            // Creating the property counts as a change, so the object is marked dirty before it is
            // added.
            setDirty();
            fileDepTriggerProp = new
                Property(FILE_DEPENDENCY_TRIGGER_TYPE_PROPERTY);
            this.addProperty(fileDepTriggerProp);
        }

        // Compares the stored string with the new id's decimal form; only a differing value is
        // written and marked dirty, so repeating the same id changes nothing.
        if (!ObjectUtils.equals(fileDepTriggerProp.getValue(),
                String.valueOf(fileDepTriggerType))) {
            setDirty();
            fileDepTriggerProp.setValue(String.valueOf(fileDepTriggerType));
        }
    }

    public boolean isBuildIfNoPriorSuccessfulBuilds() {
        return !noBuildIfNoPriorSuccessfulBuilds;
    }

    public void setBuildIfNoPriorSuccessfulBuilds(boolean buildIfNoPriorSuccessfulBuilds) {
        // The field is inverted, so equal values mean the request differs from the current state.
        // With the default false, calling this with false gives false == false, stores true, and
        // builds without a prior success are then refused.
        if (noBuildIfNoPriorSuccessfulBuilds == buildIfNoPriorSuccessfulBuilds) {
            setDirty();
            noBuildIfNoPriorSuccessfulBuilds = !buildIfNoPriorSuccessfulBuilds;
        }
    }

    public boolean isUniqueNamesAcrossAllAuthRealms() {
        return uniqueNamesAcrossAllAuthRealms;
    }

    public void setUniqueNamesAcrossAllAuthRealms(boolean uniqueNames) {
        if (uniqueNamesAcrossAllAuthRealms != uniqueNames) {
            setDirty();
            uniqueNamesAcrossAllAuthRealms = uniqueNames;
        }
    }

    /**
     * Sets the allowed addresses.
     *
     * @param allowedAddresses the allowed addresses
     */
    public void setAllowedAddresses(String allowedAddresses) {
        if (!ObjectUtil.isEqual(allowedAddresses, this.allowedAddresses)) {
            this.setDirty();
            this.allowedAddresses = allowedAddresses;
        }
    }

    /**
     * @return the allowedAddresses
     */
    public String getAllowedAddresses() {
        return allowedAddresses;
    }

    /**
     * @return the rclLicensePath
     */
    public String getRclLicensePath() {
        return this.rclLicensePath;
    }

    /**
     * @param rclLicensePath the rclLicensePath to set
     * @throws LicenseException
     */
    public void setRclLicensePath(String rclLicensePath) {
        if (!ObjectUtil.isEqual(rclLicensePath, this.rclLicensePath)) {
            // Collects the outcome of the connection attempt, which is checked right after
            // connect.
            LicenseStatus status = new LicenseStatus();
            // A non-blank path other than the "#DEV_MODE#" marker is applied through the license
            // manager before being stored; blank, null or the marker go to the else branch
            // instead.
            if (StringUtils.isNotBlank(rclLicensePath)
                    && !StringUtils.equals(rclLicensePath, "#DEV_MODE#")) {
                RCLManager manager = RCLManager.getInstance();
                manager.updateLicenseControl(rclLicensePath);
                manager.connect(rclLicensePath, status);
                if (!status.isOK()) {
                    // A failed connection throws here, before setDirty and the assignment, so the
                    // stored path is not changed; updateLicenseControl has already been called
                    // with the new path by this point.
                    throw new LicenseException(status.getMessage());
                }
                // Runs only after a successful connection to a new license path.
                RepositoryUsersService.getInstance().resetCommitterLicenses();
            }
            else {
                // Clearing the path, or choosing the dev-mode marker, resets the license grace
                // period instead of connecting.
                RCLLicenseService.getInstance().resetGracePeriod();
            }
            this.setDirty();
            this.rclLicensePath = rclLicensePath;
        }
    }

    public ServerSettings duplicateForCache() {
        // Builds a detached copy: it is created as not new, separated from the current unit of
        // work, and given the same id and version.
        ServerSettings result = new ServerSettings(false);
        result.separateFromCurrentUnitOfWork();
        result.setId(getId());
        result.setVer(getVer());
        // Fields are written directly, bypassing the setters, so copying neither marks anything
        // dirty nor needs write permission.
        result.bindIP = bindIP;
        result.listenPort = listenPort;
        result.agentPort = agentPort;
        result.repositoryEventCacheTime = repositoryEventCacheTime;
        result.externalUrl = externalUrl;
        result.agentExternalUrl = agentExternalUrl;
        result.codestationDigestAlgorithm = codestationDigestAlgorithm;
        result.audited = audited;
        result.secure = secure;
        result.mutualAuth = mutualAuth;
        result.maxBackups = maxBackups;
        result.keystorePassword = keystorePassword;
        result.allowLoginCookie = allowLoginCookie;
        result.allowAutoComplete = allowAutoComplete;
        result.allowDualSessions = allowDualSessions;
        result.allowGuest = allowGuest;
        result.jobPriority = jobPriority;
        result.isMergingBuildRequests = isMergingBuildRequests;
        result.isMergingManualBuildRequests = isMergingManualBuildRequests;
        result.dependencyConflictDetection = dependencyConflictDetection;
        result.dashboardGraphVisibility = dashboardGraphVisibility;
        result.dashboardProjectGraphVisibility = dashboardProjectGraphVisibility;
        result.dashboardWorkflowGraphsVisibility = dashboardWorkflowGraphsVisibility;
        result.showingErrorTracesInUI = showingErrorTracesInUI;
        result.cascadePropertiesToDependencies = cascadePropertiesToDependencies;
        result.defaultDependencyType = defaultDependencyType;
        result.administrativeLock = administrativeLock;
        result.serverAgentUseSecureChannel = serverAgentUseSecureChannel;
        result.serverAgentUseMutualAuth = serverAgentUseMutualAuth;
        result.noBuildIfNoPriorSuccessfulBuilds = noBuildIfNoPriorSuccessfulBuilds;
        // Only the handle is copied; the transient backupSchedule object is not, so the copy
        // dereferences its schedule again on first getBackupSchedule call.
        result.backupScheduleHandle = backupScheduleHandle;
        result.uniqueNamesAcrossAllAuthRealms = uniqueNamesAcrossAllAuthRealms;
        result.allowedAddresses = allowedAddresses;
        result.rclLicensePath = rclLicensePath;
        // Each property is duplicated with the copy as its new owner, so the two property sets
        // share no Property instances.
        for (Property prop : propertySet) {
            result.propertySet.add(prop.duplicateForCache(result));
        }
        return result;
    }
}
