/*
 * Persistent, cached entity for one named environment of an application, stored in ds_environment
 * with a name that must be unique per application. It holds the environment's settings (ordering,
 * color, approval flags, snapshot locking, cleanup retention), the resources mapped to it and its
 * version conditions. Property sheets, approval processes, desired inventory and templates are
 * handled by factories obtained through FactoryLookup. Several lookups switch the thread's current
 * user to the system user and restore the caller in a finally block, so those lookups run as the
 * system user. When a template id is set, version conditions and the approval process come from
 * the environment template instead of the local fields.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.ds.util.zos.ZOSComponentVersionsUtils;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;
import org.hibernate.validator.constraints.Length;

/**
 * Entity keyed by a UUID that is generated when the object is built, so equals and hashCode work
 * before the row is saved; the class also supplies last-modified tracking through HasLastModified.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name = "ds_environment", uniqueConstraints=
        @UniqueConstraint(columnNames = {"application_id", "name"}))
public class Environment extends SecuredExecutableAbstractEntity<UUID> 
                                                implements HasLastModified {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final long serialVersionUID = -9158496608386412787L;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    //
    // Persistent State
    //
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    // Trimmed, length-checked and checked for duplicates by setName; the value is also copied onto
    // the security resource's name.
    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    // Stored as a Y/N column through the yes_no type, like the other Boolean flags below.
    @NotNull
    @Column(name = "active")
    @Type(type = "yes_no")
    private Boolean active = true;

    // Position among the application's environments; the first constructor appends after the last
    // listed environment, the template constructor always uses 0.
    @NotNull
    @Column(name = "index_order")
    private Integer order;

    @Column(name = "description")
    @Length(max = 255)
    private String description;
    
    // May be null in the database; getColor then substitutes a fixed default.
    @Column(name = "color")
    @Length(max = 10)
    private String color;

    @ManyToOne
    @JoinColumn(name = "application_id")
    private Application application;

    // Audited through the "Manage Approval Processes" action, unlike most settings, which use
    // "Edit Basic Settings".
    @NotNull
    @Column(name = "require_approvals")
    @Type(type = "yes_no")
    private Boolean requireApprovals = false;

    @NotNull
    @Column(name = "no_self_approvals")
    @Type(type = "yes_no")
    private Boolean noSelfApprovals = false;
    
    // Comma-separated list of ApplicationProcess UUID strings, each written with a trailing comma
    // by setExemptProcesses; null or empty means no exempt processes.
    @Column(name = "exempt_process_ids")
    private String exemptProcesses = null;

    @NotNull
    @Column(name = "lock_snapshots")
    @Type(type = "yes_no")
    private Boolean lockSnapshots = false;

    // Stored by enum constant name, so renaming a constant of Snapshot.SnapshotLockType would stop
    // existing rows from loading.
    @Column(name = "snapshot_lock_type")
    @Enumerated(EnumType.STRING)
    private Snapshot.SnapshotLockType snapshotLockType;
    
    // Zero means live; any other value marks the environment deleted (see isDeleted) and can be
    // set only once.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;

    @NotNull
    @Column(name = "cleanup_days_to_keep")
    private int cleanupDaysToKeep = 0;

    // Held in milliseconds, not days: the setter multiplies by 86,400,000 and the getter divides
    // back; any negative value is read as -1.
    @NotNull
    @Column(name = "snapshot_days_to_keep")
    private long snapshotDaysToKeep = 0;

    @NotNull
    @Column(name = "cleanup_count_to_keep")
    private int cleanupCountToKeep = 0;

    // Defaults to 365 and, unlike snapshotDaysToKeep, is kept in days as given.
    @NotNull
    @Column(name = "history_days_to_keep")
    private long historyDaysToKeep = 365;

    @NotNull
    @Column(name = "enable_process_history_cleanup")
    @Type(type = "yes_no")
    private Boolean enableProcessHistoryCleanup = true;

    @NotNull
    @Column(name = "use_system_default_days")
    @Type(type = "yes_no")
    private Boolean useSystemDefaultDays = true;

    // A new Calendar is created per instance and saved by both constructors; the join column is
    // not updatable, so the calendar link cannot be changed after insert.
    @NotNull
    @OneToOne
    @JoinColumn(name = "calendar_id", updatable = false)
    private Calendar calendar = new Calendar();

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_template_id")
    private ResourceTemplate resourceTemplate;
    
    @Column(name = "instance_id")
    private String instanceId;

    // Top-level resources mapped to this environment; addBaseResource keeps the list free of
    // resources that are descendants of another entry, and operations cascade to the resources.
    @ManyToMany
    @Cascade(value=CascadeType.ALL)
    @JoinTable(
            name = "ds_environment_to_resource",
            joinColumns = @JoinColumn(name = "environment_id"),
            inverseJoinColumns = @JoinColumn(name = "resource_id")
    )
    @OrderBy("path")
    private List<Resource> baseResources = new ArrayList<Resource>();
    
    // Orphan removal means clearing or removing entries here deletes the condition rows on flush;
    // these conditions are ignored while a template id is set.
    @OneToMany(mappedBy = "environment", orphanRemoval = true)
    @Cascade(value=CascadeType.ALL)
    private List<EnvironmentVersionCondition> environmentVersionConditions = 
            new ArrayList<EnvironmentVersionCondition>();
    
    // Only external environments whose ghosted_date is 0 are loaded, newest first; the list is
    // returned to callers without copying.
    @OneToMany(mappedBy = "environment")
    @OrderBy("dateCreated desc")
    @Where(clause="ghosted_date = 0")
    private List<ExternalEnvironment> externalEnvironment = new ArrayList<ExternalEnvironment>(); 

    @NotNull
    @Column(name = "last_modified")
    private long lastModified = 0;
    
    // When set, template-driven behaviour takes over; getEnvironmentTemplate reloads the template
    // from this id and templateVersion.
    @Column(name = "template_id")
    @Type(type = "uuid-char")
    private UUID templateId = null;
    
    // The template constructor sets -1, which updateTemplatePropSheet treats the same as null when
    // deciding whether to pin an explicit property definition version.
    @Column(name = "template_version")
    private Integer templateVersion = null;
    
    @Column(name = "require_snapshot")
    @Type(type = "yes_no")
    private Boolean requireSnapshot = false;
    
    //
    // Non-Persistent State
    //
    
    private transient EnvironmentTemplate template = null;

    //**********************************************************************************************
    // LIFECYCLE METHODS
    //**********************************************************************************************

    /**
     * Constructor for Hibernate
     */
    private Environment() {
    }
    
    // Builds a plain environment: application must be assigned before setName, because setName
    // looks up existing environments through it and sets the name on the security resource passed
    // to super.
    public Environment(String name, Application application, SecurityResource resource) {
        super(resource);
        this.application = application;
        this.setName(name);

        // The caller is captured and restored in finally so the ordering lookup, saves and factory
        // calls run as the system user without leaking that identity if one of them throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            this.order = 0;
            List<Environment> applicationEnvironments = application.getEnvironmentList();
            if (applicationEnvironments.size() > 0) {
                // Appends after the last environment in the application's list, e.g. orders 0, 1,
                // 2 give this one order 3; with none the order stays 0.
                this.order = applicationEnvironments.get(applicationEnvironments.size()-1).getOrder() + 1;
            }

            // Saved explicitly because the calendar association has no cascade and the calendar
            // must exist before this entity references it.
            UDTxManagerLookup.get().getSession().save(this.calendar);
            
            // Create the property sheet for this environment
            PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(getPropSheetPath(), null, null);
            
            // Create the property sheet template for this environment
            this.createTemplatePropSheet();
            
            // create approval processes for this environment
            this.getApprovalProcessFactory().createApprovalProcess(this);
        }
        finally {
            UserLookup.setUser(user);
        }
    }
    
    // Builds an environment bound to a template; templateVersion is -1 and the template is cached
    // in the transient field, and this path does not switch to the system user.
    public Environment(String name, Application application, 
            EnvironmentTemplate envTemplate, SecurityResource resource) {
        super(resource);
        
        this.application = application;
        this.setName(name);
        this.templateId = envTemplate.getId();
        this.templateVersion = -1;
        this.template = envTemplate;
        
        this.order = 0;

        UDTxManagerLookup.get().getSession().save(this.calendar);
        
        // Create the property sheet for this environment
        PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(this.getPropSheetPath(), null, null);
        
        // Create the property sheet template for this environment
        this.createTemplatePropSheet();
        // Runs after createTemplatePropSheet so the sheet exists; it requires the "Manage
        // Properties" action and links the template's property definition without an explicit
        // version because templateVersion is -1.
        this.updateTemplatePropSheet();
        
        // create approval processes for this environment
        this.getApprovalProcessFactory().createApprovalProcess(this);
    }

    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }
    
    @Override
    public UUID getId() {
        return this.id;
    }
    
    public boolean isDeleted() {
        // Any non-zero ghosted date counts as deleted, regardless of its value.
        return this.ghostedDate != 0;
    }
    
    /**
     * The ghosted date can be set only once
     * @param ghostedDate
     */
    public void setGhostedDate(long ghostedDate) {
        // Zero is the only state in which a new value is accepted; setting 0 again while unset is
        // allowed and leaves the environment live.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    public long getGhostedDate() {
        return this.ghostedDate;
    }

    @Override
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        // Blank or whitespace-only names become null here and are then rejected by the length
        // check, which requires 1 to 255 characters.
        name = StringUtils.trimToNull(name);
        
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);

        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            // The duplicate check runs as the system user so environments the caller cannot see
            // are still found; a match that equals this environment (same id) is allowed so
            // renaming to the current name passes.
            Environment duplicateNameCheck = application.getEnvironment(name);
            if (duplicateNameCheck != null && !duplicateNameCheck.equals(this)) {
                throw new TranslatableException(
                        "An environment with name %s already exists for this application.",
                        new Object[]{name});
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        
        // Checked only after validation succeeds, so an invalid or duplicate name fails with its
        // own error before the permission check.
        assertFieldChange(this.name, name, "Edit Basic Settings");
        
        // Keeps the security resource's name in step with the environment name; it is updated
        // before the field itself.
        getSecurityResource().setName(name);
        
        this.name = name;
    }
    
    public boolean isActive() {
        return this.active;
    }
    
    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
    
    public Integer getOrder() {
        return this.order;
    }

    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        assertFieldChange(this.description, description, "Edit Basic Settings");
        
        this.description = description;
    }
    
    public void setColor(String color) {
        assertFieldChange(this.color, color, "Edit Basic Settings");
        
        this.color = color;
    }
    
    public String getColor() {
        String result = this.color;
        
        if (result == null) {
            // Returned only when no color is stored; the field itself stays null.
            result = "#ffffff";
        }
        
        return result;
    }
    
    public boolean isRequireApprovals() {
        return this.requireApprovals;
    }
    
    public void setRequireApprovals(boolean requireApprovals) {
        assertFieldChange(this.requireApprovals, requireApprovals,
                "Manage Approval Processes");
        this.requireApprovals = requireApprovals;
    }
    
    public boolean isNoSelfApprovals() {
        return this.noSelfApprovals;
    }
    
    public void setNoSelfApprovals(boolean noSelfApprovals) {
        assertFieldChange(this.noSelfApprovals, noSelfApprovals,
                "Manage Approval Processes");
        this.noSelfApprovals = noSelfApprovals;
    }
    
    // Parses the stored id list on every call: empty pieces are skipped, a malformed piece makes
    // UUID.fromString throw IllegalArgumentException, and missing or deleted processes are
    // dropped.
    public List<ApplicationProcess> getExemptProcesses() {
        List<ApplicationProcess> result = new ArrayList<ApplicationProcess>();
        if (this.exemptProcesses != null) {
            for (String processIdString : this.exemptProcesses.split(",")) {
                if (!StringUtils.isEmpty(processIdString)) {
                    UUID processId = UUID.fromString(processIdString);
                    ApplicationProcess process = FactoryLookup.getApplicationProcessFactory()
                        .getApplicationProcessForId(processId); 
                    
                    if (process != null && process.getPersistenceData() != null 
                            && !process.getPersistenceData().isDeleted()) {
                        // A process is kept if it belongs to this environment's application or to
                        // the application's template; any other process is silently omitted.
                        if (process.getApplication() != null
                                && process.getApplication().equals(getApplication())) {
                            result.add(process);
                        } else if (process.getApplicationTemplate() != null 
                                && process.getApplicationTemplate()
                                    .equals(getApplication().getApplicationTemplate())) {
                            result.add(process);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    // Works on the filtered list from getExemptProcesses, so writing it back also drops ids of
    // processes that no longer resolve; adding one already present changes nothing.
    public void addExemptProcess(ApplicationProcess process) {
        List<ApplicationProcess> processList = this.getExemptProcesses();
        if (!processList.contains(process)) {
            processList.add(process);
            this.setExemptProcesses(processList);
        }
    }
    
    public void removeExemptProcess(ApplicationProcess process) {
        List<ApplicationProcess> processList = this.getExemptProcesses();
        if (processList.contains(process)) {
            processList.remove(process);
            this.setExemptProcesses(processList);
        }
    }
    
    public void clearExemptProcesses() {
        this.setExemptProcesses(new ArrayList<ApplicationProcess>());
    }
    
    public void setExemptProcessesString(String exemptProcessList) {
        this.exemptProcesses = exemptProcessList;
    }
    
    // Produces a value such as "id1,id2," with a trailing comma, which getExemptProcesses
    // tolerates because String.split drops trailing empty strings; an empty list stores "".
    private void setExemptProcesses(List<ApplicationProcess> processes) {
        String value = "";
        for (ApplicationProcess process : processes) {
            value += process.getId() + ",";
        }
        // The audit compares the toString of the current resolved list with the new list, so a
        // call that only drops unresolved ids may record no change.
        assertFieldChange(this.getExemptProcesses().toString(), processes.toString(),
                "Edit Basic Settings");
        this.exemptProcesses = value;
    }
    
    public Boolean isLockSnapshots() {
        return this.lockSnapshots;
    }

    public void setLockSnapshots(Boolean lockSnapshots) {
        assertFieldChange(this.lockSnapshots, lockSnapshots, "Edit Basic Settings");
        this.lockSnapshots = lockSnapshots;
    }

    public Snapshot.SnapshotLockType getSnapshotLockType() {
        return snapshotLockType;
    }

    public void setSnapshotLockType(Snapshot.SnapshotLockType snapshotLockType) {
        assertFieldChange(this.snapshotLockType, snapshotLockType, "Edit Basic Settings");
        this.snapshotLockType = snapshotLockType;
    }

    public ApprovalProcess getApprovalProcess() {
        ApprovalProcess result;
        
        // Without a template the approval process is looked up for this environment; with one, the
        // template's approval process is used and the environment's own one is not consulted.
        if (this.templateId == null) {
            result = this.getApprovalProcessFactory().getApprovalProcessForEnvironment(this);
        }
        else {
            result = this.getApprovalProcessFactory().getApprovalProcessForEnvironmentTemplate(
                this.getEnvironmentTemplate());
        }
        
        return result;
    }
    
    public Application getApplication() {
        return this.application;
    }
    
    public int getCleanupDaysToKeep() {
        return this.cleanupDaysToKeep;
    }
    
    public void setCleanupDaysToKeep(int cleanupDaysToKeep) {
        assertFieldChange(this.cleanupDaysToKeep, cleanupDaysToKeep, 
                "Edit Basic Settings");
        this.cleanupDaysToKeep = cleanupDaysToKeep;
    }
    
    public Long getSnapshotDaysToKeep() {
        // Negative stored values mean "no limit" to callers and always read back as -1.
        if (this.snapshotDaysToKeep < 0) {
            return -1L;
        }
        // Converts milliseconds to whole days, e.g. 604,800,000 becomes 7; integer division drops
        // any partial day.
        return this.snapshotDaysToKeep / (60 * 60 * 24 * 1000);
    }
    
    public void setSnapshotDaysToKeep(long days) {
        // The audit compares in days and normalizes negatives to -1, so setting -5 when -1 is
        // stored records no change.
        assertFieldChange(getSnapshotDaysToKeep(), days > -1 ? days : -1L,
                "Edit Basic Settings");
        if (days > -1) {
            // The long argument makes the multiplication long, e.g. 7 days stores 604,800,000 ms
            // without int overflow.
            snapshotDaysToKeep = days * (60 * 60 * 24 * 1000);
        }
        else {
            snapshotDaysToKeep = -1;
        }
    }
    
    public int getCleanupCountToKeep() {
        return this.cleanupCountToKeep;
    }
    
    public void setCleanupCountToKeep(int cleanupCountToKeep) {
        assertFieldChange(this.cleanupCountToKeep, cleanupCountToKeep, 
                "Edit Basic Settings");
        this.cleanupCountToKeep = cleanupCountToKeep;
    }
    
    public long getHistoryDaysToKeep() {
        return this.historyDaysToKeep;
    }
    
    public void setHistoryDaysToKeep(long historyDaysToKeep) {
        assertFieldChange(this.historyDaysToKeep, historyDaysToKeep,
                "Edit Basic Settings");
        this.historyDaysToKeep = historyDaysToKeep;
    }
    
    public boolean isEnableProcessHistoryCleanup() {
        return this.enableProcessHistoryCleanup;
    }
    
    public void setEnableProcessHistoryCleanup(Boolean enableProcessHistoryCleanup) {
        assertFieldChange(this.enableProcessHistoryCleanup, enableProcessHistoryCleanup,
                "Edit Basic Settings");
        this.enableProcessHistoryCleanup = enableProcessHistoryCleanup;
    }
    
    public boolean isUseSystemDefaultDays() {
        return this.useSystemDefaultDays;
    }
    
    public void setUseSystemDefaultDays(Boolean useSystemDefaultDays) {
        assertFieldChange(this.useSystemDefaultDays, useSystemDefaultDays,
                "Edit Basic Settings");
        this.useSystemDefaultDays = useSystemDefaultDays;
    }

    // Returns a read-only copy: from the template's list when a template id is set, otherwise from
    // the local conditions, so callers cannot change either list through it.
    public List<VersionCondition> getEnvironmentVersionConditionList() {
        if (templateId != null) {
            return Collections.unmodifiableList(
                    this.getEnvironmentTemplate().getVersionConditionList());
        }
        else {
            List<VersionCondition> conditions = new ArrayList<VersionCondition>();
            for (VersionCondition condition : this.environmentVersionConditions) {
                conditions.add(condition);
            }
            return Collections.unmodifiableList(conditions);
        }
    }
    
    // Allowed whenever the caller holds "Edit Basic Settings"; orphan removal then deletes the
    // cleared rows.
    public void clearEnvironmentVersionConditions() {
        assertAction("Edit Basic Settings");
        this.environmentVersionConditions.clear();
    }
    
    public void addEnvironmentVersionCondition(EnvironmentVersionCondition condition) {
        assertAction("Edit Basic Settings");
        this.environmentVersionConditions.add(condition);
    }

    // No conditions accepts every version; otherwise the version is accepted if any single
    // condition passes, e.g. conditions A and B where only B passes still gives true.
    public boolean canAcceptVersion(Version version) {
        boolean result = false;
        
        List<VersionCondition> versionConditions = this.getEnvironmentVersionConditionList();
        
        if (versionConditions.isEmpty()) {
            result = true;
        }
        
        for (VersionCondition condition : versionConditions) {
            if (condition.passes(version)) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    public List<Resource> getBaseResources() {
        return Collections.unmodifiableList(this.baseResources);
    }

    // Both the environment and the resource must permit the action; a resource already in the full
    // resource list is ignored, so repeated adds do nothing.
    public void addBaseResource(Resource resource) {
        this.assertAction("Manage Base Resources");
        resource.assertAction("Map to Environments");
        if (!this.getFullResourceList().contains(resource)) {
            this.baseResources.add(resource);
            // After adding a parent, any of its descendants that were separate base entries are
            // removed, e.g. bases [/a/b] plus /a leave [/a].
            for (Resource child : resource.getRecursiveChildList()) {
                if (this.baseResources.contains(child)) {
                    this.baseResources.remove(child);
                }
            }
        }
    }

    public void removeBaseResource(Resource resource) {
        this.assertAction("Manage Base Resources");
        resource.assertAction("Map to Environments");
        this.baseResources.remove(resource);
    }
    
    // Clears only when the environment is deleted and the current user has all permissions, and
    // reports which happened instead of throwing.
    public boolean removeAllBaseResources() {
        if ((this.isDeleted()) && SecurityConfiguration.getInstance().isUserWithAllPermissions(UserLookup.getUser().getId())) {
            this.baseResources.clear();
            return true;
        }
        else {
            return false;
        }
    }
    
    // Expands the base resources into their recursive children through the resource factory;
    // addBaseResource uses this to detect resources already covered.
    public List<Resource> getFullResourceList() {
        return getResourceFactory().getRecursiveChildList(this.getBaseResources(), true);
    }
    
    public PropSheet getPropertiesForComponent(Component component) {
        return this.getEnvironmentFactory().getEnvironmentPropertiesForComponent(this, component);
    }
    
    public PropSheet getPropertiesForComponent(Component component, int version) {
        return this.getEnvironmentFactory().getEnvironmentPropertiesForComponent(this, component, version);
    }
    
    // The environment argument is passed to the factory as given, not this instance.
    public Map<ComponentVersionKey, PropSheet> getPropertiesForByComponentsVersionKey(Environment environment, Map<String, Component> componentMap, Set<ComponentVersionKey> keySet) {
        return this.getEnvironmentFactory().getEnvironmentPropertiesForComponentsWithVersions(environment, componentMap, keySet);
    }

    public PropSheet getPropSheet() {
        // Handles to PropSheets must always use latest version
        Handle handle = new Handle("applications/" + this.application.getId() +
                "/environments/" + this.id + "/propSheet", Integer.valueOf(-1));
        return PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
    }
    
    public PropSheet getTemplatePropSheet() {
        // Version -1 is used as for getPropSheet; a missing template sheet is created on demand,
        // so this never returns null unless creation itself does.
        Handle handle = new Handle(this.getTemplatePropSheetPath(), Integer.valueOf(-1));
        PropSheet result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
        if (result == null) {
            result = this.createTemplatePropSheet();
        }
        return result;
    }
    
    public Calendar getCalendar() {
        return this.calendar;
    }

    public void setResourceTemplate(ResourceTemplate resourceTemplate) {
        this.resourceTemplate = resourceTemplate;
    }

    public ResourceTemplate getResourceTemplate() {
        return this.resourceTemplate;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return this.instanceId;
    }


    //**********************************************************************************************
    // MAPPING METHODS
    //**********************************************************************************************

    /**
     * get the [deployed application] View - the list of resources for the given component.  This is the
     * full resources attached to this environment that this component is allowed to run on.
     * @param component
     * @return
     */
    @Deprecated
    public List<Resource> getResourcesForComponent(Component component) {
        // A set is used because one resource can match both the role and one or more tags; the
        // result is then sorted by path.
        Set<Resource> resultSet = new HashSet<Resource>();

        // The user switch happens before try, so the finally restore covers only the work after
        // it.
        SecurityUser currentUser = UserLookup.getUser(); 
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            ResourceRole role = component.getResourceRole();
            List<Tag> tags = component.getTags();
            for (Resource resource : this.getBaseResources()) {
                resultSet.addAll(resource.getResourcesWithRole(role));

                for (Tag tag : tags) {
                    resultSet.addAll(resource.getResourcesWithComponentTag(tag));
                }
            }

            List<Resource> result = new ArrayList<Resource>(resultSet);
            ResourceFactory.sortResourcesByPath(result);
            return result;
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    public List<Resource> getResourcesForComponents(List<Component> components) {
        SecurityUser currentUser = UserLookup.getUser(); 
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            // Roles and tags of all given components are pooled, so a resource matching any
            // component's role or tag is returned once.
            List<ResourceRole> roles = new ArrayList<ResourceRole>();
            List<Tag> componentTags = new ArrayList<Tag>();
            for (Component c : components) {
                roles.add(c.getResourceRole());
                componentTags.addAll(c.getTags());
            }
            // As in the single-component variant, matches are collected in a set, because a
            // resource may match both a role and a tag.
            Set<Resource> resultSet = new HashSet<Resource>();
            for(Resource resource : this.getBaseResources()) {
                resultSet.addAll(resource.getResourcesWithRoles(roles));
                resultSet.addAll(resource.getResourcesWithComponentTags(componentTags));
            }
            List<Resource> result = new ArrayList<Resource>(resultSet);
            
            ResourceFactory.sortResourcesByPath(result);
            return result;
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    /**
     * Get the currently deployed [deployed application] View relative to the given version's component. This includes
     * all the resources mapped to this environment.
     * @param version
     * @return
     */
    public Map<Resource, List<ResourceInventoryEntry>> getCurrentResourceInventoryMapForVersion(Version version) {
        // Results are keyed by the resources returned for the version's component; each gets a
        // list, empty when the version has no inventory entry on it.
        Component component = version.getComponent();
        Map<Resource, List<ResourceInventoryEntry>> result = new HashMap<>();
        InventoryService inventoryService = InventoryService.getInstance();
        // get all of the resources deployed to in this environment;
        List<Resource> resources = this.getResourcesForComponent(component);
        // get all resource inventory entries for the version
        List<ResourceInventoryEntry> allVersionEntries = 
                inventoryService.getResourceEntriesForVersion(version.getId().toString());
        // Do this instead of having to request them individually from the datastore
        for (Resource resource : resources) {
            List<ResourceInventoryEntry> entriesForResource = result.get(resource);
            if (entriesForResource == null) {
                entriesForResource = new ArrayList<>();
                result.put(resource, entriesForResource);
            }
            for (ResourceInventoryEntry entry : allVersionEntries) {
                if (entry.getResourceUuid().equals(resource.getId())) {
                    entriesForResource.add(entry);
                }
            }
        }
        return result;
    }
    
    /**
     * @return List<DesiredInventoryEntry>
     */
    public List<DesiredInventoryEntry> getDesiredInventory() {
        return getEnvironmentFactory().getDesiredInventory(this);
    }
    
    /**
     * Get the desired inventory of versions for each component in the application.
     * @return Map where key=Component and value=a List of DesiredInventoryEntries that represent a version
     */
    public Map<Component, List<DesiredInventoryEntry>> getDesiredInventoryMap() {
        // Runs as the system user and converts the id-keyed map; an id for which getComponentForId
        // returns null still becomes a key of that value.
        Map<Component, List<DesiredInventoryEntry>> result = new HashMap<Component, List<DesiredInventoryEntry>>();
        SecurityUser user = UserLookup.getUser(); 
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            Map<UUID, List<DesiredInventoryEntry>> uuidMap = this.getDesiredInventoryMapById();
            for (UUID key : uuidMap.keySet()) {
                Component component = this.getComponentFactory().getComponentForId(key);
                result.put(component, uuidMap.get(key));
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }
    
    /**
     * Get the desired inventory of versions for each component in the application.
     * @return Map where key=Component UUID and value=a List of DesiredInventoryEntries that represent a version
     */
    public Map<UUID, List<DesiredInventoryEntry>> getDesiredInventoryMapById() {
        // Groups desired inventory entries by component UUID and skips entries whose component
        // UUID is the application id, which getLatestSnapshot reads as the snapshot entry.
        Map<UUID, List<DesiredInventoryEntry>> result = new HashMap<UUID, List<DesiredInventoryEntry>>();
        SecurityUser user = UserLookup.getUser(); 
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            for (DesiredInventoryEntry entry : this.getDesiredInventory()) {
                UUID componentId = entry.getComponentUuid(); 
                if (!componentId.equals(this.application.getId())) {
                    List<DesiredInventoryEntry> entryList = result.get(componentId);
                    if (entryList == null) {
                        entryList = new ArrayList<>();
                        result.put(componentId, entryList);
                    }
                    entryList.add(entry);
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    /**
     * Get the desired inventory of versions for the component
     * @param component
     * @return List<DesiredInventoryEntry>
     */
    public List<DesiredInventoryEntry> getDesiredInventoryForComponent(Component component) {
        // Filters the full desired inventory by component id on each call, without the system user
        // switch used by the map variants.
        List<DesiredInventoryEntry> result = new ArrayList<DesiredInventoryEntry>();
        
        for (DesiredInventoryEntry entry : this.getDesiredInventory()) {           
            if (entry.getComponentUuid().equals(component.getId())) {
                result.add(entry);
            }
        }
        
        return result;
    }
    
    /**
     * Get the versions which qualify to be deployed for the component for this
     * environment.
     */
    public List<Version> getNoRedundantVersionsForComponent(Component component, boolean comparePropAndDeploytype) {
        return ZOSComponentVersionsUtils.getNoRedundantVersionsForComponent(this, component, comparePropAndDeploytype);
    }

    public List<Version> getNoRedundantVersionsForComponent(Component component) {
        return getNoRedundantVersionsForComponent(component, false);
    }
    
    // A desired-inventory version is redundant when it is absent from the non-redundant list, e.g.
    // desired {v1, v2, v3} with non-redundant [v3] gives {v1, v2}.
    public Set<Version> getRedundantVersionsForComponent(Component component, boolean comparePropAndDeploytype) {
        List<DesiredInventoryEntry> entries = getDesiredInventoryForComponent(component);
        
        Set<Version> redundantVersionsSet = new HashSet<Version>();
        List<Version> noRedundantList = getNoRedundantVersionsForComponent(component, comparePropAndDeploytype);
        Set<Version> noRedundantSet = new HashSet<Version>(noRedundantList);
        
        for (DesiredInventoryEntry entry : entries) {
            // Versions are loaded one at a time by id, so a large desired inventory means as many
            // factory lookups.
            Version version = getDeployConfigFactory().getVersionForId(entry.getVersionUuid());
            if (!noRedundantSet.contains(version)) {
                redundantVersionsSet.add(version);
            }
        }
        
        return redundantVersionsSet;
    }
    
    public Set<Version> getRedundantVersionsForComponent(Component component) {
        return getRedundantVersionsForComponent(component, false);
    }
    
    /**
     * Return the currently active properties from this component.
     * There will be at most one property sheet.
     * 
     * @param component
     * @return
     */
    public PropSheet getActivePropsForComponent(Component component) {
        return getEnvironmentFactory().getActiveEnvironmentPropertiesForComponent(this, component);
    }

    public Snapshot getLatestSnapshot() {
        return getLatestSnapshot(this.getDesiredInventory());
    }

    // The first entry whose component UUID equals the application id carries the snapshot id in
    // its version UUID; null is returned when no such entry exists, and ObjectUtils.equals
    // tolerates null ids.
    public Snapshot getLatestSnapshot(List<DesiredInventoryEntry> entries) {
        Snapshot result = null;
        
        for (DesiredInventoryEntry entry : entries) {
            if (ObjectUtils.equals(entry.getComponentUuid(), this.application.getId())) {
                result = getSnapshotFactory().getSnapshotForId(entry.getVersionUuid());
                break;
            }
        }
        
        return result;
    }
    
    // Compares sets of version ids, so order and duplicates are ignored, e.g. snapshot {v1, v2}
    // against inventory {v1, v2, v3} is not compliant.
    public boolean isDesiredInventoryCompliantWithSnapshot(Snapshot snapshot) {
        boolean result = false;
        
        Set<UUID> snapshotVersions = new HashSet<UUID>();
        Set<UUID> inventoryVersions = new HashSet<UUID>();
        
        for (Version version : snapshot.getVersionList()) {
            snapshotVersions.add(version.getId());
        }
        
        for (DesiredInventoryEntry entry : this.getDesiredInventory()) {            
            // The application-level snapshot entry is excluded so only component versions are
            // compared.
            if (!entry.getComponentUuid().equals(this.application.getId())) {
                inventoryVersions.add(entry.getVersionUuid());
            }
        }
        
        if (snapshotVersions.equals(inventoryVersions)) {
            result = true;
        }
        
        return result;
    }
    
    public List<ExternalEnvironment> getExternalEnvironmentList(){
        return externalEnvironment;
    }

    /**
     * Returns Map of PropSheet paths to their PropSheets. These are the active PropSheet
     * definitions used for mapping this environment to its linked external environments. 
     * Two sets of PropSheets are aggregated (old PropSheet definitions are possible and
     * are skipped by path):
     * The local currently active environment PropSheets from the inventory.
     * The currently active component PropSheets in this environment.
     */
    public Map<String, Persistent> getCurrentEnvironmentPersistents() {
        // Collects, per property sheet path, the newest version found in the resource
        // configuration inventory of every resource in the full resource list, then overlays each
        // component's active property sheet.
        Map<String, Persistent> result = new HashMap<>();
        
        Session session = VCUtil.getInstance().getSession();
        
        // retrieve the active (most recent inventory versions) property sheet definitions
        for (Resource resource : getFullResourceList()) {
            List<ResourceConfigInventoryEntry> resourceConfigEntries = InventoryService.getInstance().getResourceConfigEntries(resource.getId().toString());
            for (ResourceConfigInventoryEntry entry : resourceConfigEntries) {
                String propSheetPath = entry.getPropSheetPath();
                Integer propSheetVersion = entry.getPropSheetVersion();
                
                // Avoid older versions of the property sheet definitions if we already have
                // a newer definition.
                Persistent existingEntry = result.get(propSheetPath);
                // Skips an entry when the sheet already held for this path has the same or a
                // higher relative version, so the newest version wins regardless of entry order.
                if (existingEntry != null
                        && existingEntry.getPersistenceData().getRelativeVersion() >= propSheetVersion) {
                    continue;
                }
                
                Handle handle = new Handle(propSheetPath, propSheetVersion);
                Persistent persistent = session.restore(handle);
                // Restored objects that are not property sheets, and a null from restore, are
                // ignored.
                if (persistent instanceof PropSheet) {
                    PropSheet propSheet = (PropSheet) persistent;
                    result.put(propSheetPath, propSheet);
                }
            }
        }
        
        // add in the currently active environment properties for each component
        for (Component component : this.application.getComponentList()) {
            PropSheet componentProps = getActivePropsForComponent(component);
            if (componentProps != null) {
                // Component sheets overwrite an inventory entry at the same path, because they are
                // added last.
                result.put(componentProps.getPersistenceData().getPath(), componentProps);
            }
        }
        return result;
    }

    //**********************************************************************************************
    // TEMPLATE METHODS
    //**********************************************************************************************
    
    public EnvironmentTemplate getEnvironmentTemplate() {
        // Reloads only when the cached template is missing or its version differs from
        // templateVersion; with no template id and nothing cached, null is returned without a
        // lookup.
        if (!this.hasLatestTemplateVersion()) {
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                EnvironmentTemplateFactory envTemplateFactory = FactoryLookup.getEnvironmentTemplateFactory();
                if (this.template != null) {
                    // A cached template is reloaded by its path, otherwise by the stored id; both
                    // use the stored templateVersion.
                    this.template = envTemplateFactory.getEnvironmentTemplateByPathAndVersion(template.getPath(), templateVersion);
                } else {
                    this.template = envTemplateFactory.getEnvironmentTemplateByIdAndVersion(templateId, templateVersion);
                }
            } finally {
                UserLookup.setUser(currentUser);
            }
        }
        return this.template;
    }
    
    public UUID getEnvironmentTemplateId() {
        return this.templateId;
    }
    
    public void setEnvironmentTemplate(EnvironmentTemplate template) {
        // The audit runs before the change check, so permission is verified even for a call that
        // then throws.
        assertFieldChange(templateId, template == null ? null : template.getId(), "Edit Basic Settings");
        
        // Throws when the argument differs from the cached template; with nothing cached any
        // non-null argument throws, so the assignment below only repeats the already-loaded
        // template.
        if ((this.template == null && template != null) ||
                (this.template != null && !this.template.equals(template))) {
            throw new UnsupportedOperationException("Changing the template for an environment is not supported");
        }
        
        if (template != null) {
            this.templateId = template.getId();
            this.template = template;
            this.updateTemplatePropSheet();
        }
    }
    
    public Integer getEnvironmentTemplateVersion() {
        return this.templateVersion;
    }
    
    // Changing the version also makes the environment factory copy settings from the template
    // loaded at that version; since the version differs from the cached one,
    // getEnvironmentTemplate reloads it.
    public void setEnvironmentTemplateVersion(Integer templateVersion) {
        assertFieldChange(this.templateVersion, templateVersion, "Edit Basic Settings");
        
        this.templateVersion = templateVersion;
        getEnvironmentFactory().updateEnvironmentSettingsFromTemplate(this, getEnvironmentTemplate());
    }
    
    public Boolean isRequireSnapshot() {
        return this.requireSnapshot;
    }
    
    public void setRequireSnapshot(Boolean requireSnapshot) {
        // A null argument leaves the current value unchanged instead of clearing it.
        if (requireSnapshot != null) {
            this.requireSnapshot = requireSnapshot;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof Environment) {
            Environment other = (Environment) obj;
            // Equality depends only on the id, so two instances loaded separately for the same row
            // are equal.
            result = other.getId().equals(this.getId());
        }

        return result;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        // Mixes the runtime class with the id, so equal ids of different runtime classes hash
        // differently.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getName() + ")";
    }
    
    @Override
    public void assertExecute() throws SecurityException {
        try {
            super.assertExecute();
        }
        catch(SecurityException e) {
            // Replaces the message with one naming this environment; the original exception is not
            // attached.
            throw new SecurityException("User doesn't have execute permission to environment " + name);
        }
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public long getLastModified() {
        return this.lastModified;
    }
    
    public void setLastModified() {
        // Stamps the current wall-clock time in milliseconds through the overridden setter.
        this.setLastModified(System.currentTimeMillis());
    }
    
    public boolean doesComponentHaveResource(Component component, Resource resource) {
        // Resolves the full mapping for the single component and checks membership, so each call
        // repeats the resource search.
        return this.getResourcesForComponents(Collections.singletonList(component)).contains(resource);
    }
    
    public String getPath() {
        return this.application.getPath() + "/environments/" + this.id.toString();
    }

    public Map<Component,List<Resource>> getMappedResourcesForComponents(List<Component> components) {
        Map<Component, List<Resource>> resourcesForComponents = new HashMap<Component, List<Resource>>();

        for (Component component : components) {
            // Each component is resolved separately, so a resource matching several components
            // appears in each of their lists.
            resourcesForComponents.put(component, this.getResourcesForComponents(Collections.singletonList(component)));
        }
        return resourcesForComponents;
    }
    
    // True when no template id is set, or when the cached template's relative version equals
    // templateVersion or templateVersion is null; a stored -1 counts as outdated unless the cached
    // relative version is also -1.
    private boolean hasLatestTemplateVersion() {
        boolean result = true;
        
        if (this.template == null) {
            if (this.templateId != null) {
                result = false;
            }
        }
        else if (this.templateVersion != null) {
            if (this.template.getPersistenceData().getRelativeVersion() != this.templateVersion) {
                result = false;
            }
        }
        
        return result;
    }

    public String getPropSheetPath() {
        return this.getPath() + "/propSheet";
    }

    public String getTemplatePropSheetPath() {
        return this.getPath() + "/templatePropSheet";
    }

    private void updateTemplatePropSheet() {
        assertAction("Manage Properties");
        
        // Update the latest property sheet definition for this environment
        PropSheet propSheet = this.getTemplatePropSheet();
        EnvironmentTemplate envTemplate = this.getEnvironmentTemplate();
        if (envTemplate != null) {
            // Only a real version number pins the definition; null and -1 link the template's
            // property definition without an explicit version.
            boolean setExplicitVersion = (this.templateVersion != null && this.templateVersion != -1);
            PropSheetDef propSheetTemplate = envTemplate.getPropSheetDef();
            propSheet.setPropSheetDef(propSheetTemplate, setExplicitVersion);
        }
        else {
            // Without a template the template sheet's definition is cleared.
            propSheet.setPropSheetDef(null);
        }
    }

    private PropSheet createTemplatePropSheet() {
        // Creates the versioned sheet at the template path with "template" as its third argument,
        // unlike the plain property sheet, which passes null there.
        return PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(this.getTemplatePropSheetPath(), null, "template");
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    private ApprovalProcessFactory getApprovalProcessFactory() {
        return FactoryLookup.getApprovalProcessFactory();
    }
}
