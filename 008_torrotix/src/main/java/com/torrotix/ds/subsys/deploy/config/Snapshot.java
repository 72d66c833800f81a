/*
 * Defines a persisted snapshot of an application: a named, user-attributed record that pins
 * component versions (through ordered version mappings) and configuration versions (through
 * path-keyed configuration mappings), and carries statuses, a calendar, a property sheet and two
 * one-way lock flags. Deletion only sets a ghosted date and clears the active flag. The
 * configuration version for a path is resolved through tiers: the in-memory path2version map, a
 * local copy from the global snapshot cache, the path2mapping map, a bounded number of single-path
 * database queries, and finally a full load. Temporary snapshots skip the database and report
 * every path as unmapped. Most getters and setters first run the application's read check or its
 * "Manage Snapshots" check.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheLookup;
import com.torrotix.ds.subsys.deploy.runtime.SnapshotCache;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The unique key includes ghosted_date, so live snapshots (ghostedDate 0) need distinct names per
 * application, while a deleted snapshot keeps its name and a new live one can reuse it, as long as
 * the ghosted dates differ.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Table(name = "ds_snapshot", 
       uniqueConstraints = @UniqueConstraint(columnNames = {"name", "application_id", "ghosted_date"}))
public class Snapshot 
    extends AbstractEntity<UUID> 
    implements HasLastModified, ReadableSnapshot {
    
    // Used only for debug tracing of which lookup tier answered a mapping or version request.
    private static final Logger log = Logger.getLogger(Snapshot.class);
    private static final long serialVersionUID = 6155534141164385597L;
	
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    @NotNull
    @Column(name = "active")
    @Type(type = "yes_no")
    private Boolean active = Boolean.TRUE;

    // Zero means not deleted. Any other value is the epoch-millisecond delete time, and
    // setGhostedDate lets it be set only once.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;

    @Column(name = "description")
    @Length(max = 255)
    private String description;
    
    // Epoch milliseconds at construction. Hibernate overwrites it for loaded rows.
    @NotNull
    @Column(name = "date_created")
    private Long dateCreated = (new Date()).getTime();
    
    // Taken from UserLookup in the public constructor, so it is the user who was current when the
    // snapshot was created.
    @NotNull
    @ManyToOne
    @JoinColumn(name = "created_by_user")
    @Type(type="uuid-char")
    private SecurityUser user;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "application_id", updatable = false)
    private Application application;
    
    // A fresh calendar per snapshot. The association has no cascade, so the public constructor
    // saves it explicitly for non-temporary snapshots.
    @NotNull
    @OneToOne
    @JoinColumn(name = "calendar_id", updatable = false)
    private Calendar calendar = new Calendar();
    
    // Ordered by each mapping's index column. With orphan removal, a mapping dropped from this
    // list is deleted from the database.
    @OneToMany(mappedBy = "snapshot", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    @OrderBy(value = "index")
    private List<SnapshotVersionMapping> versionMappings = new ArrayList<SnapshotVersionMapping>();

    // Holds the path-to-persistent-version mappings. path2mapping and path2version are derived
    // from it, and addMapping, removeMapping and clearMappings keep them in step.
    @OneToMany(mappedBy = "snapshot", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    List<SnapshotConfigurationMapping> configurationMappings = new ArrayList<SnapshotConfigurationMapping>();

    // Saved and deleted together with the snapshot through the cascade.
    @NotNull
    @OneToOne
    @Cascade(value = { CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    private PropSheet propSheet = new PropSheet();

    // One-way flag: setVersionsLocked refuses true to false. While set, addVersion, removeVersion
    // and setName throw.
    @NotNull
    @Column(name = "versions_locked")
    @Type(type = "yes_no")
    private Boolean versionsLocked = false;
    
    // One-way flag like versionsLocked. lockSnapshotConfiguration sets it after pinning persistent
    // versions, and setName also refuses to run while it is set.
    @NotNull
    @Column(name = "config_locked")
    @Type(type = "yes_no")
    private Boolean configLocked = false;
    
    // Ordered by creation date when loaded, and addStatus appends, so the last element is treated
    // as the latest status.
    @OneToMany(mappedBy = "snapshot", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    @OrderBy(value = "dateCreated")
    private List<SnapshotStatus> statuses = new ArrayList<SnapshotStatus>();
    
    @NotNull
    @Column(name = "last_modified")
    private long lastModified = System.currentTimeMillis();

    // Lazy-loaded. Do not initialize here.
    @Transient
    transient Map<String, SnapshotConfigurationMapping> path2mapping;
    
    // Lazy-loaded. Do not initialize here.
    @Transient
    transient Map<String, Integer> path2version;
    

    public enum SnapshotLockType {
        ALL,
        VERSIONS,
        CONFIGURATION
    }
    
    
    // No-arg constructor for Hibernate. Field initializers still run, and the loaded column values
    // then replace those defaults.
    private Snapshot() {}
    
    // A temporary snapshot takes its name as given, with no permission, validation or duplicate
    // check, and does not save its calendar. Its transient temporary flag later makes all mapping
    // and version lookups answer from memory.
    public Snapshot(Application application, String name, boolean temporary) {
        this();
        
        this.application = application;
        this.temporary = temporary;

        user = UserLookup.getUser();

        // setName uses the application for its permission check and duplicate lookup, which is why
        // the application is assigned first.
        if (!temporary) {
            setName(name);
            UDTxManagerLookup.get().getSession().save(calendar);
        }
        else {
            this.name = name;
        }
    }
    
    // Same as the three-argument constructor, but replaces the default mapping creator built in
    // the field initializer with the one supplied.
    public Snapshot(Application app, String name, boolean temporary, 
    		SnapshotPathHelper helper, SnapshotConfigurationMappingCreator creator) {
		this(app, name, temporary);
		this.mappingCreator = creator;
	}

	@Override
	public UUID getId() {
		return id;
	}
	
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        // Stores the trimmed name: "  Rel 1 " becomes "Rel 1". The length check runs on the
        // trimmed value, while the control-character check runs on the raw input.
        application.assertAction("Manage Snapshots");
        String trimmedName = StringUtil.trimToNull(name);

        Validate.checkStringLength(trimmedName, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);
        
        // Renaming is refused once either lock is set, even if the name would not change.
        if (!versionsLocked && !configLocked) {
            // check if this name has already been used
            Snapshot duplicateNameSnapshot = this.application.getSnapshot(trimmedName);
            
            // A match with this snapshot itself is allowed, so setting the current name again
            // succeeds instead of reporting a duplicate.
            if (duplicateNameSnapshot == null || duplicateNameSnapshot.equals(this)) {
                this.name = trimmedName;
            }
            else {
                throw new TranslatableException("A snapshot with name %s already exists for this application.",
                        new Object[]{name});
            }
        }
        else {
            throw new RuntimeException("Cannot set names on a locked snapshot.");
        }
    }
    
	// Produces text such as "Snapshot#<uuid> (name)". Neither getId nor getName runs a permission
	// check, so this works for any caller.
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getName() + ")";
	}
	
	public boolean isActive() {
		application.assertRead();
        return active;
    }
    
    // Package-private. It is called from delete, which performs the same permission check first.
    void setActive(Boolean active) {
        application.assertAction("Manage Snapshots");
		this.active = active;
    }

    /**
     * Deleted / ghosted Snapshots get hidden from the user. The snapshot record
     * will not be deleted; instead the ghostedDate is set.
     */
    public boolean isDeleted() {
        application.assertRead();
        return (ghostedDate != 0);
    }

    // Write-once. A second call throws even if it passes the same value, so deleting twice fails
    // here.
    void setGhostedDate(long ghostedDate) {
        application.assertAction("Manage Snapshots");
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        else {
            this.ghostedDate = ghostedDate;
        }
    }

    // Soft delete: the row stays, but it is marked inactive and stamped with the current time. On
    // an already deleted snapshot, setActive(false) runs again before setGhostedDate throws.
    public void delete() {
        application.assertAction("Manage Snapshots");
        setActive(false);
        setGhostedDate(new Date().getTime());
    }

    public String getDescription() {
        application.assertRead();
        return description;
    }
    
    public void setDescription(String description) {
        application.assertAction("Manage Snapshots");
        this.description = description;
    }
    
    // Wraps the stored millisecond value in a new Date, or returns null when no value is stored.
    public Date getCreatedDate() {
        application.assertRead();
        Date result = null;
        if (dateCreated != null) {
            result = new Date(dateCreated);
        }
        return result;
    }
    
    public Long getCreatedTime() {
        application.assertRead();
        return dateCreated;
    }
    
    public SecurityUser getUser() {
        application.assertRead();
        return user;
    }
    
    public Application getApplication() {
        application.assertRead();
        return application;
    }
    
    public Boolean isVersionsLocked() {
        application.assertRead();
        return this.versionsLocked;
    }

    // Only the transition from true to false is rejected. false to true, and re-setting the same
    // value, are accepted.
    public void setVersionsLocked(Boolean versionsLocked) {
        application.assertAction("Manage Snapshots");
        if (!versionsLocked && this.versionsLocked) {
            throw new RuntimeException("Cannot unlock a snapshot.");
        }
        else {
            this.versionsLocked = versionsLocked;
        }
    }

    public Boolean isConfigLocked() {
        application.assertRead();
        return configLocked;
    }

    // Same one-way rule as setVersionsLocked, applied to the configuration lock.
    public void setConfigLocked(Boolean configLocked) {
        application.assertAction("Manage Snapshots");
        if (!configLocked && this.configLocked) {
            throw new RuntimeException("Cannot unlock a snapshot.");
        }
        else {
            this.configLocked = configLocked;
        }
    }

    @Override
    public long getLastModified() {
        application.assertRead();
        return lastModified;
    }

    // Stamps the current system time through the overload, so it goes through the same permission
    // check.
    public void setLastModified() {
        setLastModified(System.currentTimeMillis());
    }

    @Override
    public void setLastModified(long lastModified) {
        application.assertAction("Manage Snapshots");
        this.lastModified = lastModified;
    }

    // Returns a read-only view of the live list, so later changes made through this class show
    // through it.
    public List<SnapshotVersionMapping> getVersionMappingList() {
        application.assertRead();
        return Collections.unmodifiableList(versionMappings);
    }
    
    // Adds each version in turn through addVersion. If one fails, the versions added before it
    // stay added.
    public void addVersions(List<Version> versionsToAdd) {
        application.assertAction("Manage Snapshots");
        for (Version version : versionsToAdd) {
            addVersion(version);
        }
    }
    
    // getVersionList returns a new list, so removeVersion can change versionMappings without
    // disturbing this loop.
    public void removeAllVersions() {
        application.assertAction("Manage Snapshots");
        for (Version v : getVersionList()) {
            this.removeVersion(v);
        }
    }
    
    // A version already mapped is ignored without error. The version's component must belong to
    // the application, otherwise a TranslatableException is thrown. Before the new mapping is
    // created, the component's existing mappings are renumbered to contiguous indexes 0..n-1.
    public void addVersion(Version version) {
        application.assertAction("Manage Snapshots");
        if (!versionsLocked) {
            boolean alreadyAdded = false;
            
            for (SnapshotVersionMapping mapping : versionMappings) {
                Version mappingVersion = mapping.getComponentVersion();
                if (mappingVersion.equals(version)) {
                    alreadyAdded = true;
                }
            }
            
            if (!alreadyAdded) {
                Component component = version.getComponent();
                if (this.application.getComponentList().contains(component)) {
                    fixSnapshotVersionMappingOrder(component);
                    
                    SnapshotVersionMapping newMapping = this.getSnapshotFactory()
                            .createSnapshotVersionMapping(this, version);
                    this.versionMappings.add(newMapping);
                }
                else {
                    throw new TranslatableException("Cannot add a version to a snapshot for a component which does not belong to the application.",
                            new Object[0]);
                }
            }
        }
        else {
            throw new RuntimeException("Cannot add versions to a locked snapshot.");
        }
    }
    
    // Matching mappings are collected first and removed afterwards, so versionMappings is not
    // modified while being iterated. Indexes of the remaining mappings are not renumbered here;
    // addVersion renumbers them the next time a version is added for that component.
    public void removeVersion(Version version) {
        application.assertAction("Manage Snapshots");
        if (!versionsLocked) {
            List<SnapshotVersionMapping> mappingsToRemove = new ArrayList<SnapshotVersionMapping>();
            
            for (SnapshotVersionMapping mapping : versionMappings) {
                if (mapping.getComponentVersion().equals(version)) {
                    mappingsToRemove.add(mapping);
                }
            }
            for (SnapshotVersionMapping mapping : mappingsToRemove) {
                versionMappings.remove(mapping);
            }
        }
        else {
            throw new TranslatableException("Cannot remove versions from a locked snapshot.", new Object[0]);
        }
    }
    
    // Returns the component's versions in versionMappings order, which is index order for loaded
    // data.
    public List<Version> getVersionsForComponent(Component component) {
        application.assertRead();
        component.assertRead();

        List<Version> result = new ArrayList<Version>();
        
        for (SnapshotVersionMapping mapping : versionMappings) {
            Version version = mapping.getComponentVersion();
            if (version.getComponent().equals(component)) {
                result.add(version);
            }
        }
        
        return result;
    }
    
    public List<SnapshotVersionMapping> getVersionMappingsForComponent(Component component) {
        application.assertRead();
        List<SnapshotVersionMapping> result = new ArrayList<SnapshotVersionMapping>();
        
        for (SnapshotVersionMapping mapping : versionMappings) {
            Version version = mapping.getComponentVersion();
            if (version.getComponent().equals(component)) { 
                result.add(mapping);
            }
        }
        
        return result;
    }
    
    // Duplicates are removed through a HashSet, so the order of the returned list is unspecified.
    public List<Version> getVersionList() {
        application.assertRead();
        Set<Version> result = new HashSet<Version>();
        
        for (SnapshotVersionMapping mapping : versionMappings) {
            Version version = mapping.getComponentVersion();
            result.add(version);
        }
        
        return new ArrayList<Version>(result);
    }
    
    // The permission check on the application happens inside getVersionList. The result is sorted
    // by Component's natural ordering.
    public List<Component> getComponentsWithVersions() {
        Set<Component> result = new HashSet<Component>();
        for (Version version : this.getVersionList()) {
            Component component = version.getComponent();
            component.assertRead();
            result.add(component);
        }
        List<Component> list = new ArrayList<Component>(result);
        Collections.sort(list);
        return list;
    }
    
    // Empties the list directly. Orphan removal then deletes the mapping rows.
    public void clearVersions() {
        application.assertAction("Manage Snapshots");
        versionMappings.clear();
    }
    
    public Calendar getCalendar() {
        application.assertRead();
        return calendar;
    }
    
    public PropSheet getPropSheet() {
        application.assertRead();
        return propSheet;
    }

    // For a unique status, the status is first removed from every other snapshot of the
    // application that holds it, so only this snapshot keeps it. It is then added here unless
    // already present, so repeated calls do not duplicate it.
    public void addStatus(Status status) {
        application.assertAction("Manage Snapshots");
        if (status.isUnique()) {
            List<Snapshot> existingSnapshots = application.getSnapshotsWithStatus(status);
            for (Snapshot existingSnapshot : existingSnapshots) {
                if (!existingSnapshot.equals(this)) {
                    existingSnapshot.removeStatus(status);
                }
            }
        }
        if (!hasStatus(status)) {
            SnapshotStatus newSnapshotStatus = new SnapshotStatus(this, status);
            this.statuses.add(newSnapshotStatus);
        }
    }
    
    /**
     * Removes a status from the status list for this snapshot.
     * @param status
     */
    public void removeStatus(Status status) {
        application.assertAction("Manage Snapshots");
        SnapshotStatus target = null;
        for (SnapshotStatus versionStatus : statuses) {
            if (versionStatus.getStatus().equals(status)) {
                target = versionStatus; 
                break;
            }
        }
        
        if (target != null) {
            statuses.remove(target);
        }
    }
    
    public List<SnapshotStatus> getStatusList() {
        application.assertRead();
        return Collections.unmodifiableList(statuses);
    }
    
    // Returns null when there are no statuses. Otherwise it returns the last entry in list order.
    public SnapshotStatus getLatestStatus() {
        application.assertRead();
        SnapshotStatus result = null;
        if (statuses.size() > 0) {
            result = statuses.get(statuses.size() - 1);
        }
        return result;
    }
    
    public boolean hasStatus(Status status) {
        application.assertRead();
        boolean result = false;
        for (SnapshotStatus versionStatus : statuses) {
            if (versionStatus.getStatus().equals(status)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    // Delegates to the mapping creator with the flag set to true. No permission check is made
    // here.
    public void setConfigurationVersion(String path, Integer version) {
    	mappingCreator.setConfigurationVersion(path, version, true);
    }
    
    // A path without a mapping yields null, which removeMapping(SnapshotConfigurationMapping)
    // ignores.
    public void removeMapping(String path) {
        SnapshotConfigurationMapping templateMapping = getMapping(path);
        removeMapping(templateMapping);
    }
    
    // Clears the mappings and sets both lookup maps to empty maps, so every path then reads as
    // unmapped.
    public void clearConfiguration() {
        application.assertAction("Manage Snapshots");
        clearMappings();
    }

    public void setConfigurationFromSnapshot(Snapshot source) {
    	mappingCreator.setConfigurationFromSnapshot(source);
    }

    /**
     * Returns _unmodifiable_ list of configuration mappings.
     * @return List of SnapshotConfigurationMapping objects.
     */
    public List<SnapshotConfigurationMapping> getConfigurationMappings() {
        // Read-only view of the live list. Use addMapping or removeMapping to change it, so the
        // lookup maps stay consistent.
        application.assertRead();
        return Collections.unmodifiableList(configurationMappings);
    }

    @Override
    public Integer getConfigurationVersionForPath(String path) {
        application.assertRead();
        return getVersion(path);
    }
    
    // Runs the mapping creator under UserLookup's system user. The finally block restores the
    // previous user even when locking throws.
    public void lockLatestPersistentsToCurrentVersions() {
        application.assertAction("Manage Snapshots");

        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            mappingCreator.lockLatestPersistents();
        }
        finally {
            UserLookup.setUser(user);
        }
    }
    
    /**
     * Locks the latest persistent items to current versions and marks the
     * configuration of this snapshot as locked.
     */
    public void lockSnapshotConfiguration() {
        // Suspend automatic Hibernate flushes while locking.
        Session session = UDTxManagerLookup.get().getSession();
        // The previous flush mode is captured here and restored in the finally block, even when
        // the permission check inside the try throws.
        FlushMode flush = session.getFlushMode();
        try {
            session.setFlushMode(FlushMode.MANUAL);
            getApplication().assertAction("Manage Snapshots");
            // Check if already locked.
            if (!isConfigLocked()) {
                // Lock.
                lockLatestPersistentsToCurrentVersions();
                setConfigLocked(true);
            }
        } finally {
            session.setFlushMode(flush);
        }
    }

    /**
     * Gets all Persistents associated with this snapshot for a specific Environment.
     * Persistents with a configured version are restored at that version.
     */
    public Map<String, Persistent> getLockablePersistentsForEnvironment(Environment environment) {
        application.assertRead();
        environment.assertRead();
        
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        Set<String> checked = new HashSet<String>();
        
        // put in all application, component, etc., persistent items
        result.putAll(getGeneralPersistents());
        
        // Environment persistents are added after the general ones, so on a shared path the
        // environment's entry replaces the general one.
        result.putAll(getPersistentsForEnvironment(environment, checked));
        
        // now set config versions on persists
        Map<String, Persistent> finalResult = setVersionsOnPersistents(result);
        
        return finalResult;
    }
    
    // Collects the general persistents and those of every active environment. One checked-path set
    // is shared across environments, so a resource or ancestor reachable from several environments
    // is walked only once.
    public Map<String, Persistent> getAllLockablePersistents() {
        application.assertRead();
        
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        Set<String> checkedResourcePaths = new HashSet<String>();
        
        // put in all application, component, etc., persistent items
        result.putAll(getGeneralPersistents());
        
        // put in all environment persistent items
        for (Environment environment : application.getActiveEnvironmentList()) {
            environment.assertRead();
            result.putAll(getPersistentsForEnvironment(environment, checkedResourcePaths));
        }
        
        // now set config versions on persists
        Map<String, Persistent> finalResult = setVersionsOnPersistents(result);
        
        return finalResult;
    }
    
    // Filters getAllLockablePersistents down to the entries that are property sheets, keeping
    // their paths as keys.
    public Map<String, PropSheet> getAllLockablePersistentPropSheets() {
        application.assertRead();
        Map<String, Persistent> persistents = getAllLockablePersistents();
        Map<String, PropSheet> result = new HashMap<String, PropSheet>();
        for (String path : persistents.keySet()) {
            if (persistents.get(path) instanceof PropSheet) {
                result.put(path, (PropSheet)persistents.get(path));
            }
        }
        return result;
    }
    
    // For each path with a pinned version above -1, replaces the current object with the one
    // restored from version control at that version. For example, a path mapped to 3 is restored
    // with Handle(path, 3), while an unmapped path (-1) keeps the object passed in.
    private Map<String, Persistent> setVersionsOnPersistents(Map<String, Persistent> result) {
        application.assertRead();
        Map<String, Persistent> finalResult = new HashMap<String, Persistent>();
        for (String path : result.keySet()) {
            Persistent persistent = result.get(path);
            Integer version = getConfigurationVersionForPath(path);
            if (version > -1) {
                persistent = VCUtil.getInstance().getSession().restore(new Handle (path, version));
            }
            finalResult.put(path, persistent);
        }
        return finalResult;
    }
    
    // Keys every entry by its persistence path, so a later put with the same path replaces an
    // earlier one. Only the property sheets of versions mapped into this snapshot are included,
    // not those of every version of each component.
    private Map<String, Persistent> getGeneralPersistents() {
        application.assertRead();
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        
        PropSheet sysPropSheet = getSystemPropertyFactory().getSystemPropSheet();
        result.put(sysPropSheet.getPersistenceData().getPath(), sysPropSheet);
        
        PropSheet appPropSheet = this.application.getPropSheet();
        result.put(appPropSheet.getPersistenceData().getPath(), appPropSheet);
                
        PropSheet appTempPropSheet = this.application.getTemplatePropSheet();
        result.put(appTempPropSheet.getPersistenceData().getPath(), appTempPropSheet);
        
        for (ApplicationProcess applicationProcess : this.application.getActiveApplicationProcessList()) {
            result.put(applicationProcess.getPersistenceData().getPath(), applicationProcess);
        }

        for (Component component : this.application.getComponentList()) {
            component.assertRead();
            
            // add component property sheets
            for (PropSheet compPropSheet : component.getPropSheetGroup().getPropSheetSet()) {
                result.put(compPropSheet.getPersistenceData().getPath(), compPropSheet);
            }
            
            for (ComponentProcess componentProcess : component.getActiveComponentProcessList()) {
                result.put(componentProcess.getPersistenceData().getPath(), componentProcess);
            }

            // add component templates
            List<ConfigTemplate> configTemplates = getConfigTemplateFactory()
                    .getConfigTemplatesForComponent(component);
            for (ConfigTemplate template : configTemplates) {
                result.put(template.getPersistenceData().getPath(), template);
            }
        }
        
        // add component version property sheets
        for (SnapshotVersionMapping versionMapping : versionMappings) {
            Version version = versionMapping.getComponentVersion();
            for (PropSheet versionPropSheet : version.getPropSheetGroup().getPropSheetSet()) {
                result.put(versionPropSheet.getPersistenceData().getPath(), versionPropSheet);
            }
        }
        
        return result;
    }
    
    // The environment property sheet is optional and skipped when null, as is the approval
    // process. The template sheet and each component's environment properties are used without a
    // null check. Resources whose path is already in checkedResourcePaths are skipped.
    private Map<String, Persistent> getPersistentsForEnvironment(Environment environment, Set<String> checkedResourcePaths) {
        application.assertRead();
        environment.assertRead();
        Map<String, Persistent> result = new HashMap<String, Persistent>();

        PropSheet envPropSheet = environment.getPropSheet();
        if (envPropSheet != null) {
            result.put(envPropSheet.getPersistenceData().getPath(), envPropSheet);
        }
        
        PropSheet envTemplatePropSheet = environment.getTemplatePropSheet();
        result.put(envTemplatePropSheet.getPersistenceData().getPath(), envTemplatePropSheet);
        
        ApprovalProcess approvalProcess = environment.getApprovalProcess();
        if (approvalProcess != null) {
            result.put(approvalProcess.getPersistenceData().getPath(), approvalProcess);
        }
        
        List<Component> componentList = application.getComponentList();
        
        for (Component component : componentList) {
            component.assertRead();
            PropSheet compEnvProperties = environment.getPropertiesForComponent(component);
            result.put(compEnvProperties.getPersistenceData().getPath(), compEnvProperties);
        }
        
        for (Resource resource : environment.getResourcesForComponents(componentList)) {
            resource.assertRead();
            if (!checkedResourcePaths.contains(resource.getPath())) {
                result.putAll(getRecursiveResourcePropSheets(resource, checkedResourcePaths));
            }
        }
        
        return result;
    }
    
    // Marks the resource's path as visited before descending, then follows the parent chain until
    // it reaches a resource with no parent or one already visited. For example, for A with parent
    // B and grandparent C, the sheets of A, B and C are collected; if B was visited earlier, only
    // A's are.
    private Map<String, Persistent> getRecursiveResourcePropSheets(Resource resource, Set<String> checkedResourcePaths) {
        application.assertRead();
        checkedResourcePaths.add(resource.getPath());
        
        Map<String, Persistent> result = new HashMap<String, Persistent>();

        for (PropSheet resPropSheet : resource.getPropSheetGroup().getPropSheetSet()) {
            result.put(resPropSheet.getPersistenceData().getPath(), resPropSheet);
        }
        
        if (resource.getParent() != null && resource.getParentPath() != null) {
            if (!checkedResourcePaths.contains(resource.getParentPath())) {
                result.putAll(getRecursiveResourcePropSheets(resource.getParent(), checkedResourcePaths));
            }
        }
        
        return result;
    }

    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }

    // Uses the in-memory map once it exists or the mappings are loaded. Otherwise it issues
    // single-path queries while the shared query count is below the threshold, and after that
    // builds path2mapping from configurationMappings.
    public SnapshotConfigurationMapping getMapping(String path) {
        if (canUsePath2mapping()) {
            return getMappingFromPath2mapping(path);
        }
        if (isBelowIndividualQueryThreshold()) {
            return getMappingFromIndividualQuery(path);
        }
        return getMappingFromPath2mapping(path);
    }

    private SnapshotConfigurationMapping getMappingFromPath2mapping(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Loading single mapping from path2mapping: snapshot=%s path=%s", getId(), path));
        }
        return getPath2mapping().get(path);
    }

    // The counter is incremented even for temporary snapshots, which return null without a query.
    // It is shared with version queries, so with the default threshold of 7 the seven single
    // queries are split between both kinds.
    private SnapshotConfigurationMapping getMappingFromIndividualQuery(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Loading single mapping from DB: snapshot=%s path=%s", getId(), path));
        }
        individualQueryCount++;
        if (temporary) {
        	return null;
        }
        return getSnapshotFactory().getConfigurationMappingForPath(this, path);
    }
    
    // Temporary snapshots always count as initialized, so they are always served from the
    // in-memory map.
    private boolean canUsePath2mapping() {
        return path2mapping != null || isConfigurationMappingsInitialized();
    }
    
    private Map<String, SnapshotConfigurationMapping> getPath2mapping() {
        initPath2mapping();
        return path2mapping;
    }
    
    // If several mappings share a path, the last one in configurationMappings wins.
    void initPath2mapping() {
        if (path2mapping == null) {
            if (log.isDebugEnabled()) {
                log.debug("Initializing path2mapping: snapshot=" + getId());
            }
            Map<String, SnapshotConfigurationMapping> map
                = new HashMap<String, SnapshotConfigurationMapping>();
            for (SnapshotConfigurationMapping mapping : configurationMappings) {
                map.put(mapping.getPath(), mapping);
            }
            path2mapping = map;
        }
    }

    
    // Tier order for a non-temporary snapshot whose mappings are not loaded. With the default
    // threshold, the first call checks the global cache once; on a miss it marks the snapshot
    // absent there, then queries the database. Calls 2 to 7 also query singly. The eighth call
    // builds path2version and also tries the global cache, and every later call is served from
    // path2version.
    private Integer getVersion(String path) {
        if (canUsePath2version()) {
            return getVersionFromPath2version(path);
        }
        if (canUseLocalCache()) {
            return getVersionFromLocalCache(path);
        }
        if (canUsePath2mapping()) {
            return getVersionFromPath2mapping(path);
        }
        // The global cache is consulted again on later calls until it fails once; after that the
        // absent flag skips it.
        if (!isMarkedAsAbsentInGlobalCache()) {
            initLocalCacheFromGlobalCache();
            if (canUseLocalCache()) {
                return getVersionFromLocalCache(path);
            }
            markAsAbsentInGlobalCache();
        }
        if (isBelowIndividualQueryThreshold()) {
            return getVersionFromIndividualQuery(path);
        }
        initPath2versionAndCaches();
        return getVersionFromPath2version(path);
    }

    // A path with no entry is reported as -1 rather than null.
    private Integer getVersionFromPath2version(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Loading single version from path2version: snapshot=%s path=%s", getId(), path));
        }
        Integer version = getPath2version().get(path);
        if (version == null) {
            return -1;
        }
        return version;
    }

    // Returns -1 for a missing mapping, otherwise the mapping's stored persistent version.
    private Integer getVersionFromPath2mapping(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Loading single version from path2mapping: snapshot=%s path=%s", getId(), path));
        }
        SnapshotConfigurationMapping mapping = getPath2mapping().get(path);
        if (mapping == null) {
            return -1;
        }
        return mapping.getPersistentVersion();
    }
    
    // Temporary snapshots answer -1 without touching the database, but still count toward the
    // query threshold.
    private Integer getVersionFromIndividualQuery(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Loading single version from DB: snapshot=%s path=%s", getId(), path));
        }
        individualQueryCount++;
        if (temporary) {
        	return -1;
        }
        return getSnapshotFactory().getConfigurationVersionForPath(this, path);
    }
    
    
    Map<String, Integer> getPath2version() {
        initPath2version();
        return path2version;
    }
    
    // Prefers building from path2mapping to avoid a database round trip. A temporary snapshot gets
    // an empty map. The resulting map is later changed in place by addMapping, removeMapping and
    // clearMappings.
    void initPath2version() {
        if (path2version == null) {
            Map<String, Integer> map;
            if (path2mapping != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Initializing path2version from path2mapping: snapshot=" + getId());
                }
                map = new HashMap<String, Integer>();
                for (SnapshotConfigurationMapping mapping : path2mapping.values()) {
                    map.put(mapping.getPath(), mapping.getPersistentVersion());
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Initializing path2version from DB: snapshot=" + getId());
                }
                if (temporary) {
                	map = new HashMap<String, Integer>();
                }
                else {
	                map = getSnapshotFactory().getConfigurationMappingsAsMutableMap(this);
                }
            }
            path2version = map;
        }
    }
    
    private boolean canUsePath2version() {
        return path2version != null || isConfigurationMappingsInitialized();
    }
    
    // Discards the local copy when the current cache key no longer matches it or when the mappings
    // are loaded in memory. That forces the next lookup back through the other tiers.
    private boolean canUseLocalCache() {
        if (cachedSnapshot == null) {
            return false;
        }
        if (getCacheKey().isKeyFor(cachedSnapshot) && isSafeToUseCaches()) {
            return true;
        }
        cachedSnapshot = null;
        return false;
    }
    
    private Integer getVersionFromLocalCache(String path) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Loading single version from local cache: snapshot=%s path=%s", getId(), path));
        }
        return cachedSnapshot.getConfigurationVersionForPath(path);
    }
    
    // A miss leaves cachedSnapshot as it was.
    private void initLocalCacheFromGlobalCache() {
        if (!isSafeToUseCaches()) {
            cachedSnapshot = null;
            return;
        }
        ReadableSnapshot cached = RuntimeCacheLookup.getSnapshotCache().getCachedByKey(getCacheKey());
        if (cached != null) {
            cachedSnapshot = cached;
        }
    }
    
    // Builds path2version first, then, when caches are allowed, stores whatever the global cache
    // returns for this snapshot as the local copy.
    private void initPath2versionAndCaches() {
        initPath2version();
        if (isSafeToUseCaches()) {
            cachedSnapshot = RuntimeCacheLookup.getSnapshotCache().getCached(this);
        }
    }
    
    private boolean isMarkedAsAbsentInGlobalCache() {
        return absentInGlobalCache;
    }
    
    private void markAsAbsentInGlobalCache() {
        absentInGlobalCache = true;
    }
    
    // Reuses the memoized key while it still matches this snapshot, and builds a new one
    // otherwise.
    private SnapshotCache.SnapshotKey getCacheKey() {
        SnapshotCache.SnapshotKey key = cacheKey;
        if (key == null || !key.isKeyFor(this)) {
            cacheKey = key = new SnapshotCache.SnapshotKey(this);
        }
        return key;
    }
    
    // The global and local caches are used only while the mappings are not loaded. Temporary
    // snapshots therefore never use them.
    private boolean isSafeToUseCaches() {
        return !isConfigurationMappingsInitialized();
    }

    // With the default threshold of 7, counts 0 to 6 allow a single query and count 7 forces the
    // bulk load.
    private boolean isBelowIndividualQueryThreshold() {
        return individualQueryCount < individualQueryThreshold;
    }
    
    // Temporary snapshots report true without asking the factory.
    private boolean isConfigurationMappingsInitialized() {
    	if (temporary) {
    		return true;
    	}
        return getSnapshotFactory().isConfigurationMappingsInitialized(this);
    }
    
    // A null mapping is ignored. Each lookup map is updated only if it is already built; a map
    // built later is derived from the list anyway.
    public void addMapping(SnapshotConfigurationMapping mapping) {
        if (mapping != null) {
            configurationMappings.add(mapping);
            if (path2mapping != null) {
                path2mapping.put(mapping.getPath(), mapping);
            }
            if (path2version != null) {
                path2version.put(mapping.getPath(), mapping.getPersistentVersion());
            }
        }
    }
    
    // The mirror of addMapping: the mapping is removed from the list and from whichever lookup
    // maps are already built.
    public void removeMapping(SnapshotConfigurationMapping mapping) {
        if (mapping != null) {
            configurationMappings.remove(mapping);
            if (path2mapping != null) {
                path2mapping.remove(mapping.getPath());
            }
            if (path2version != null) {
                path2version.remove(mapping.getPath());
            }
        }
    }

	// After this, both lookup maps exist, so getVersion and getMapping take the in-memory path and
	// report every path as unmapped (-1 or null) until mappings are added.
	private void clearMappings() {
		configurationMappings.clear();

		// Initializing also here to an empty collection prevents loading of
		// the remaining mappings from the DB and further caching
		path2mapping = new HashMap<String, SnapshotConfigurationMapping>();
		path2version = new HashMap<String, Integer>();
	}
    
    // Sorts a copy of the component's mappings by their current index and renumbers them from
    // zero. For example, indexes 2, 5 and 9 become 0, 1 and 2. The order of versionMappings itself
    // is not changed, only the index values.
    private void fixSnapshotVersionMappingOrder(Component component) {
        List<SnapshotVersionMapping> mappings = getVersionMappingsForComponent(component);
        Collections.sort(mappings, new Comparator<SnapshotVersionMapping>() {
            @Override
            public int compare(SnapshotVersionMapping mapping1,
                SnapshotVersionMapping mapping2) {
                int index1 = mapping1.getIndex();
                int index2 = mapping2.getIndex();
                if (index1 > index2) {
                    return 1;
                }
                else if (index2 > index1) {
                    return -1;
                }
                return 0;
            }
        });
        int i = 0;
        for (SnapshotVersionMapping mapping : mappings) {
            mapping.setIndex(i);
            i++;
        }
    }
    
    // Looked up on every call rather than stored, which keeps the entity free of non-persistent
    // service references.
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    private SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }

	// Unlike most getters here, this runs no permission check.
	@Override
	public UUID getApplicationId() {
		return application.getId();
	}
    
    // === Transient members ====================

    @Transient
    private transient SnapshotConfigurationMappingCreator mappingCreator 
    	= new SnapshotConfigurationMappingCreator(this);
	
    // Per-instance and transient, so it starts at zero for each loaded or constructed object. It
    // counts both single-mapping and single-version queries.
    @Transient
    private transient int individualQueryCount;
    
    // Memoized by getCacheKey and replaced when it no longer matches this snapshot.
    @Transient
    private transient SnapshotCache.SnapshotKey cacheKey;
    
    // A copy taken from the global snapshot cache that answers version lookups while its key still
    // matches and the mappings are not loaded.
    @Transient
    private transient ReadableSnapshot cachedSnapshot;
    
    // Set after the first global-cache miss. No code in this class resets it during the object's
    // lifetime.
    @Transient
    private transient boolean absentInGlobalCache;
    
    
    // Set only by the public constructor and not persisted. When true, mapping and version lookups
    // never reach the database.
    @Transient
	private transient boolean temporary;
    
    
    // Read once at class load from the system property named after this class plus
    // ".individualQueryThreshold", defaulting to 7. A value of 0 or less disables single-path
    // queries entirely.
    static final int individualQueryThreshold 
        = Integer.getInteger(Snapshot.class.getName() + ".individualQueryThreshold", 7);

}
