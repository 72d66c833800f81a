/*
 * REST resource under /deploy/environmentTemplate that reads, saves, deletes, lists versions and
 * change logs of, exports and imports environment templates. Reads build JSON through four detail
 * levels (basic, linked, extended, export) that the SecuredResource base assembles from the
 * JSONOutputType values passed to toJSON. Saving takes a flat JSON body and either creates a
 * template with a new security resource or updates the one named by existingId. Export writes a
 * name-based portable form that the public importEnvironmentTemplate reads back against an
 * application template the caller supplies. Factories are fetched from FactoryLookup on every
 * call, so the class keeps no state of its own apart from the injected uriInfo.
 */
package com.torrotix.ds.web.rest.config;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Session;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateVersionCondition;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.web.param.deploy.EnvironmentTemplateParam;
import com.torrotix.ds.web.rest.approval.ApprovalProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Environment template endpoints; the overridden getSecuredById and JSON builders are the hooks
 * the SecuredResource base uses for lookup and for each output level.
 */
@Path("/deploy/environmentTemplate")
public class EnvironmentTemplateResource extends SecuredResource<EnvironmentTemplate> {
    /**
     * Export and import only: holds the exported approval process object, written only when
     * approvals are required.
     */
    private final static String APPROVAL_PROCESS = "approvalProcess"; 
    private static final String ENABLE_PROCESS_HISTORY_CLEANUP = "enableProcessHistoryCleanup";
    private static final String USE_SYSTEM_DEFAULT_DAYS = "useSystemDefaultDays";
    private static final String HISTORY_CLEANUP_DAYS_TO_KEEP = "historyCleanupDaysToKeep";
    private static final String SNAPSHOT_LOCK_TYPE = "snapshotLockType";
    private static final String VERSION_CONDITIONS = "versionConditions";
    private static final String EXISTING_ID = "existingId";
    private static final String EXTENDED_SECURITY = "extendedSecurity";
    private static final String PROP_DEFS = "propDefs";
    private static final String APPLICATION_TEMPLATE = "applicationTemplate";
    private static final String COMMIT = "commit";
    private static final String PROP_SHEET_DEF = "PropSheetDef";
    private static final String CONDITIONS = "conditions";
    private static final String DELETED = "deleted";
    private static final String PATH = "path";
    private static final String VERSION = "version";
    private static final String VERSION_COUNT = "versionCount";
    private static final String ENVIRONMENT_TYPE_ID = "environmentTypeId";
    private static final String RESOURCE_TEMPLATE_ID = "resourceTemplateId";
    private static final String CREATED = "created";
    private static final String APPLICATION_TEMPLATE_ID = "applicationTemplateId";
    private static final String SECURITY_RESOURCE_ID = "securityResourceId";
    private static final String ID = "id";
    private static final String ENVIRONMENT_TYPE = "environmentType";
    private static final String REQUIRE_APPROVALS = "requireApprovals";
    private static final String NO_SELF_APPROVALS = "noSelfApprovals";
    private static final String RESOURCE_TEMPLATE = "resourceTemplate";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String COLOR = "color";
    /**
     * Export and import key; basic JSON and save use REQUIRE_APPROVALS ("requireApprovals")
     * instead, so the two formats are not interchangeable.
     */
    private static final String REQUIRE_APPROVAL = "requireApproval";
    private static final String LOCK_SNAPSHOTS = "lockSnapshots";
    /**
     * Export and import key; basic JSON and save use REQUIRE_SNAPSHOT ("requireSnapshot") instead.
     */
    private static final String REQUIRE_SNAPSHOTS = "requireSnapshots";
    private static final String SNAPSHOT_DAYS_TO_KEEP = "snapshotDaysToKeep";
    private static final String CLEANUP_DAYS_TO_KEEP = "cleanupDaysToKeep";
    private static final String CLEANUP_COUNT_TO_KEEP = "cleanupCountToKeep";
    private static final String EXEMPT_PROCESSES = "exemptProcesses";
    private static final String REQUIRE_SNAPSHOT = "requireSnapshot";

    private final static Logger log = Logger.getLogger(EnvironmentTemplateResource.class);
    /**
     * Holds the same string as HISTORY_CLEANUP_DAYS_TO_KEEP; this constant is the one that basic
     * JSON, export, save and import use for the history retention days.
     */
    private final static String HISTORY_DAYS_TO_KEEP = "historyCleanupDaysToKeep";

    /**
     * Returns a new instance on every call, so callers share no state through it.
     */
    public static EnvironmentTemplateResource getInstance() {
        return new EnvironmentTemplateResource();
    }
    
    /**
     * Injected by the JAX-RS runtime into instances it creates itself; instances built with
     * getInstance or new are not injected.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Resolves the secured object for the base class by id through the environment template
     * factory and returns its result unchanged.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        EnvironmentTemplate result = getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
        return result;
    }
    
    /**
     * Flat settings plus persistence metadata (version count, relative version, path, deleted
     * flag), then conditions as an array of arrays of full status JSON. Example: conditions
     * [Passed, Approved] and [Released] become [[{Passed...},{Approved...}],[{Released...}]], with
     * each inner array in the condition's status-name order.
     */
    @Override
    protected JSONObject getBasicJSON(EnvironmentTemplate envTemplate) throws Exception {
        JSONObject json = new JSONObject();
        
        json.put(ID, envTemplate.getId());
        json.put(SECURITY_RESOURCE_ID, envTemplate.getSecurityResourceId());
        json.put(APPLICATION_TEMPLATE_ID, envTemplate.getApplicationTemplateId());
        json.put(NAME, envTemplate.getName());
        json.put(DESCRIPTION, envTemplate.getDescription());
        json.put(CREATED, envTemplate.getCreatedTime());
        json.put(COLOR, envTemplate.getColor());
        json.put(REQUIRE_APPROVALS, envTemplate.isRequireApprovals());
        json.put(NO_SELF_APPROVALS, envTemplate.isNoSelfApprovals());
        json.put(LOCK_SNAPSHOTS, envTemplate.isLockSnapshots());
        json.put(SNAPSHOT_LOCK_TYPE, envTemplate.getSnapshotLockType());
        json.put(REQUIRE_SNAPSHOT, envTemplate.isRequireSnapshot());
        json.put(SNAPSHOT_DAYS_TO_KEEP, envTemplate.getSnapshotDaysToKeep());
        json.put(CLEANUP_DAYS_TO_KEEP, envTemplate.getCleanupDaysToKeep());
        json.put(CLEANUP_COUNT_TO_KEEP, envTemplate.getCleanupCountToKeep());
        json.put(ENABLE_PROCESS_HISTORY_CLEANUP, envTemplate.isEnableProcessHistoryCleanup());
        json.put(USE_SYSTEM_DEFAULT_DAYS, envTemplate.isUseSystemDefaultDays());
        json.put(HISTORY_DAYS_TO_KEEP, envTemplate.getHistoryDaysToKeep());
        json.put(RESOURCE_TEMPLATE_ID, envTemplate.getResourceTemplateId());
        json.put(EXEMPT_PROCESSES, envTemplate.getExemptProcessIds());
        json.put(ENVIRONMENT_TYPE_ID, envTemplate.getEnvironmentTypeId());
        json.put(VERSION_COUNT, envTemplate.getPersistenceData().getVersionCount());
        json.put(VERSION, envTemplate.getPersistenceData().getRelativeVersion());
        json.put(PATH, envTemplate.getPersistenceData().getPath());
        json.put(DELETED, envTemplate.getPersistenceData().isDeleted());

        JSONArray conditionArray = new JSONArray();
        for (VersionCondition condition : envTemplate.getVersionConditionList()) {
            JSONArray conditionStatusArray = new JSONArray();
            for (String statusName : condition.getStatusNames()) {
                // Each stored status name is resolved again through the status factory, so the
                // output shows the status as it is now, not as it was when the condition was
                // saved.
                Status status = getStatusFactory().getVersionStatus(statusName);
                conditionStatusArray.put(StatusResource.getInstance().toJSON(status));
            }
            conditionArray.put(conditionStatusArray);
        }
        json.put(CONDITIONS, conditionArray);
        
        return json;
    }

    /**
     * Related objects at BASIC level: the property sheet definition and commit are always written;
     * the resource template and application template are written only when their getters return
     * non-null.
     */
    @Override
    protected JSONObject getLinkedJSON(EnvironmentTemplate environmentTemplate) throws Exception {
        JSONObject json = new JSONObject();

        PropSheetDef propSheetDef = environmentTemplate.getPropSheetDef();
        json.put(PROP_SHEET_DEF, new PropSheetDefResource().toJSON(propSheetDef, new JSONOutputType[]{JSONOutputType.BASIC}));

        ResourceTemplate resourceTemplate = environmentTemplate.getResourceTemplate();
        if (resourceTemplate != null) {
            json.put(RESOURCE_TEMPLATE, getResourceTemplateResource().toJSON(resourceTemplate, JSONOutputType.BASIC));
        }
        
        // The persisted commit reference is turned into a Commit through the component template
        // factory before it is rendered by CommitResource.
        Commit commit = getComponentTemplateFactory().getCommit(
                environmentTemplate.getPersistenceData().getCommit()
        );
        json.put(COMMIT, CommitResource.getInstance().toJSON(commit));

        ApplicationTemplate appTemplate = environmentTemplate.getApplicationTemplate();
        if (appTemplate != null) {
            json.put(APPLICATION_TEMPLATE, new ApplicationTemplateResource().toJSON(appTemplate, JSONOutputType.BASIC));
        }

        return json;
    }

    /**
     * Property definitions are written only when a sheet exists; the empty output-type array is
     * passed as given to PropDefResource. Extended security JSON comes from the base class.
     */
    @Override
    protected JSONObject getExtendedJSON(EnvironmentTemplate environmentTemplate) throws Exception {
        JSONObject json = new JSONObject();

        PropSheetDef templatePropSheetDef = environmentTemplate.getPropSheetDef();
        if (templatePropSheetDef != null) {
            json.put(PROP_DEFS, PropDefResource.getInstance().toJSON(templatePropSheetDef.getPropDefList(), new JSONOutputType[0]));
        }

        json.put(EXTENDED_SECURITY, getExtendedSecurityJSON(environmentTemplate));
        
        return json;
    }

    /**
     * Builds the portable form: names and settings but no ids, so import can rebuild the template
     * on another application template. Step order matters only for failure: exportResourceTemplate
     * throws when the resource template is not visible, and that discards the whole export.
     */
    @Override
    protected JSONObject getExportJSON(EnvironmentTemplate environmentTemplate) throws Exception {
        JSONObject environmentTemplateJSON = new JSONObject();
        // trimToEmpty turns null into "" and "  Prod " into "Prod"; this keeps the name key
        // present, which export() reads for the download file name.
        environmentTemplateJSON.put(NAME, StringUtils.trimToEmpty(environmentTemplate.getName()));
        environmentTemplateJSON.put(DESCRIPTION, environmentTemplate.getDescription());
        environmentTemplateJSON.put(COLOR, environmentTemplate.getColor());
        environmentTemplateJSON.put(REQUIRE_APPROVAL, environmentTemplate.isRequireApprovals());
        environmentTemplateJSON.put(NO_SELF_APPROVALS, environmentTemplate.isNoSelfApprovals());
        environmentTemplateJSON.put(LOCK_SNAPSHOTS, environmentTemplate.isLockSnapshots());
        environmentTemplateJSON.put(REQUIRE_SNAPSHOTS, environmentTemplate.isRequireSnapshot());
        environmentTemplateJSON.put(CLEANUP_DAYS_TO_KEEP, environmentTemplate.getCleanupDaysToKeep());
        environmentTemplateJSON.put(CLEANUP_COUNT_TO_KEEP, environmentTemplate.getCleanupCountToKeep());
        environmentTemplateJSON.put(ENABLE_PROCESS_HISTORY_CLEANUP, environmentTemplate.isEnableProcessHistoryCleanup());
        environmentTemplateJSON.put(USE_SYSTEM_DEFAULT_DAYS, environmentTemplate.isUseSystemDefaultDays());
        environmentTemplateJSON.put(HISTORY_DAYS_TO_KEEP, environmentTemplate.getHistoryDaysToKeep());

        // The approval process is exported only when approvals are required; importRequireApproval
        // likewise imports it only when the flag is true.
        if (environmentTemplate.isRequireApprovals()) {
            JSONObject appProcJSON = ApprovalProcessResource.getInstance()
                    .toJSON(environmentTemplate.getApprovalProcess(), JSONOutputType.EXPORT);
            environmentTemplateJSON.put(APPROVAL_PROCESS, appProcJSON);
        }
        
        // A null lock type is left out rather than written; import then leaves the template's lock
        // type unchanged.
        exportSnapshotLockType(environmentTemplate, environmentTemplateJSON);

        PropSheetDef propSheetDef = environmentTemplate.getPropSheetDef();
        // Unlike getExtendedJSON, no null check is made on the property sheet definition here.
        List<PropDef> propDefList = propSheetDef.getPropDefList();
        JSONArray propDefsJSON = PropDefResource.getInstance()
                .toJSON(propDefList, new JSONOutputType[]{JSONOutputType.EXPORT});
        environmentTemplateJSON.put(PROP_DEFS, propDefsJSON);
        
        exportResourceTemplate(environmentTemplate, environmentTemplateJSON);
        
        exportVersionConditions(environmentTemplate, environmentTemplateJSON);
        
        exportExemptProcesses(environmentTemplate, environmentTemplateJSON);
        
        return environmentTemplateJSON;
    }

    /**
     * Writes the enum constant's toString; importSnapshotLockType reads it back with valueOf, so
     * the two stay in step only while toString returns the constant name.
     */
    private void exportSnapshotLockType(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON) throws JSONException {
        Snapshot.SnapshotLockType snapshotLockType = environmentTemplate.getSnapshotLockType();
        if (snapshotLockType != null) {
            environmentTemplateJSON.put(SNAPSHOT_LOCK_TYPE, environmentTemplate.getSnapshotLockType().toString());
        }
    }

    /**
     * Writes only the status names, for example [["Passed","Approved"],["Released"]], unlike
     * getBasicJSON which expands each name to status JSON; import recreates any missing status by
     * name.
     */
    private void exportVersionConditions(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON) throws JSONException {
        List<VersionCondition> conditions = environmentTemplate.getVersionConditionList();
        JSONArray versionConditions = new JSONArray();
        for (VersionCondition condition : conditions) {
            JSONArray statusArray = new JSONArray();
            for (String statusName : condition.getStatusNames()) {
                statusArray.put(statusName);
            }
            versionConditions.put(statusArray);
        }
        environmentTemplateJSON.put(VERSION_CONDITIONS, versionConditions);
    }

    /**
     * Exempt processes are exported by name, because importExemptProcesses resolves names against
     * the target application template's latest processes.
     */
    private void exportExemptProcesses(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON) throws Exception {
        JSONArray processArray = new JSONArray();
        Set<ApplicationProcess> processes = environmentTemplate.getExemptProcesses();
        for (ApplicationProcess process : processes) {
            String name = process.getName();
            processArray.put(name);
        }
        environmentTemplateJSON.put(EXEMPT_PROCESSES, processArray);
    }

    /**
     * A null resource template is reported as missing read permission, and the SecurityException
     * stops the export; the template is otherwise exported in full at EXPORT level.
     */
    private void exportResourceTemplate(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON)
            throws Exception, JSONException {
        ResourceTemplate resourceTemplate = environmentTemplate.getResourceTemplate();
        if (resourceTemplate == null) {
            throw new SecurityException("User does not have read permission to a Resource Template for this Environment Template.");
        }
        JSONObject resourceTemplateJSON = getResourceTemplateResource().toJSON(resourceTemplate, JSONOutputType.EXPORT);
        environmentTemplateJSON.put(RESOURCE_TEMPLATE, resourceTemplateJSON);
    }

    /**
     * Protected factory method returning a fresh ResourceTemplateResource on each call; subclasses
     * can override it to substitute another instance.
     */
    protected ResourceTemplateResource getResourceTemplateResource() {
        return new ResourceTemplateResource();
    }
    
    /**
     * The path segment is converted to a template by EnvironmentTemplateParam; the response holds
     * every output level.
     */
    @GET
    @Path("/{templateParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentTemplate(@PathParam("templateParam") EnvironmentTemplateParam templateParam) throws Exception {
        EnvironmentTemplate envTemplate = templateParam.getValue();
        
        return toJSON(envTemplate, JSONOutputType.ALL);
    }
    
    /**
     * The converted template is used only for its id; the requested version is then loaded by id
     * and version and returned at every output level.
     */
    @GET
    @Path("/{templateParam}/{templateVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSpecificEnvironmentTemplateVersion(@PathParam("templateParam") EnvironmentTemplateParam templateParam,
            @PathParam("templateVersion") int version)
                    throws Exception {
        EnvironmentTemplate envTemplate = templateParam.getValue();
        envTemplate = getEnvironmentTemplateFactory().getEnvironmentTemplateByIdAndVersion(envTemplate.getId(), version);

        return toJSON(envTemplate, JSONOutputType.ALL);
    }
    
    /**
     * Reads the JSON body and applies it to a new or existing template. Defaults: missing color
     * becomes white, missing booleans become false except the two cleanup flags which become true,
     * missing integers become 0. A resource template id is required. Returns only the BASIC view
     * of the saved template.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject save(String input) throws Exception {
        // Malformed input fails here with a JSONException before anything is created or changed.
        JSONObject submittedJson = new JSONObject(input);
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, NAME);
        
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, DESCRIPTION);
        
        UUID environmentTypeId = JSONUtilities.getUUIDFromJsonObject(submittedJson, ENVIRONMENT_TYPE);
        
        String color = JSONUtilities.getStringFromJsonObject(submittedJson, COLOR);
        if (color == null) {
            color = "#ffffff";
        }
        
        Boolean requireApprovals = JSONUtilities.getBooleanFromJsonObject(submittedJson, REQUIRE_APPROVALS);
        // Boolean.TRUE.equals maps a missing or null value to false and keeps true as true.
        requireApprovals = Boolean.TRUE.equals(requireApprovals);

        Boolean noSelfApprovals = JSONUtilities.getBooleanFromJsonObject(submittedJson, NO_SELF_APPROVALS);
        noSelfApprovals = Boolean.TRUE.equals(noSelfApprovals);
        
        String exemptProcessIds = JSONUtilities.getStringFromJsonObject(submittedJson, EXEMPT_PROCESSES);

        Boolean lockSnapshots = JSONUtilities.getBooleanFromJsonObject(submittedJson, LOCK_SNAPSHOTS);
        lockSnapshots = Boolean.TRUE.equals(lockSnapshots);
        String snapshotLockTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, SNAPSHOT_LOCK_TYPE);

        Boolean requireSnapshot = JSONUtilities.getBooleanFromJsonObject(submittedJson, REQUIRE_SNAPSHOT);
        requireSnapshot = Boolean.TRUE.equals(requireSnapshot);
        // optInt falls back to 0 when the key is missing or cannot be read as a number.
        Integer snapshotDaysToKeep = submittedJson.optInt(SNAPSHOT_DAYS_TO_KEEP, 0);
        Integer cleanupDaysToKeep = submittedJson.optInt(CLEANUP_DAYS_TO_KEEP, 0);
        Integer cleanupCountToKeep = submittedJson.optInt(CLEANUP_COUNT_TO_KEEP, 0);
        // These two default to true when absent, unlike the other boolean settings here, which
        // default to false.
        boolean enableProcessHistoryCleanup = submittedJson.optBoolean(ENABLE_PROCESS_HISTORY_CLEANUP, true);
        boolean useSystemDefaultDays = submittedJson.optBoolean(USE_SYSTEM_DEFAULT_DAYS, true);
        // Kept as a nullable Long so that "not submitted" can be told apart from a number in the
        // retention logic below.
        Long historyCleanupDaysToKeep = JSONUtilities.getLongFromJsonObject(submittedJson, HISTORY_DAYS_TO_KEEP);
        
        // In this body the resourceTemplate key holds an id; in the export format the same key
        // holds a whole resource template object.
        UUID resourageTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, RESOURCE_TEMPLATE);
        if (resourageTemplateId == null) {
            throw new UnsupportedOperationException("Cannot create an environment template that does not have a resource template.");
        }
        ResourceTemplate resTemplate = getResourceTemplateFactory().getResourceTemplateForId(resourageTemplateId);
        
        UUID appTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, APPLICATION_TEMPLATE_ID);
        ApplicationTemplate appTemplate = getApplicationTemplateFactory().getApplicationTemplateById(appTemplateId);
        
        // The same team mapping array is used twice: on the new security resource when creating,
        // and on the template after all settings are applied.
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        
        // existingId identifies the template to update; without it a new template is created.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, EXISTING_ID);
        
        EnvironmentTemplate template;
        // Without existingId a new template is created; with one, the stored template is loaded
        // and renamed, and every setting below is then overwritten.
        if (existingId == null) {
            log.debug("No existing Id provided, creating new environment template.");
   
            // The security resource is created first and named after the template, because the
            // factory's create call takes it as an argument.
            SecurityResource resource = getResourceFactory().createResourceForSecured(EnvironmentTemplate.class, name);
            createTeamMappings(resource, teamMappings);

            template = getEnvironmentTemplateFactory().create(name, resource, appTemplate, resTemplate);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Existing Id: %s provided, updating environment template", existingId));
            }
            template = getEnvironmentTemplateFactory().getEnvironmentTemplateById(existingId);
            // The edit permission is checked before any setter runs on the existing template.
            template.assertAction("Edit Basic Settings");
            template.setName(name);
        }

        template.setDescription(description);
        template.setColor(color);
        template.setRequireApprovals(requireApprovals);
        template.setNoSelfApprovals(noSelfApprovals);
        template.setLockSnapshots(lockSnapshots);
        template.setRequireSnapshot(requireSnapshot);
        template.setSnapshotDaysToKeep(snapshotDaysToKeep);
        template.setCleanupDaysToKeep(cleanupDaysToKeep);
        template.setCleanupCountToKeep(cleanupCountToKeep);
        template.setEnableProcessHistoryCleanup(enableProcessHistoryCleanup);
        template.setUseSystemDefaultDays(useSystemDefaultDays);
        // Retention rule: if no value was submitted and the stored value is negative, it becomes
        // 365; a submitted value always wins; otherwise the stored value is kept. Example: stored
        // -1 and nothing submitted gives 365; stored 30 and nothing submitted stays 30; 90
        // submitted gives 90.
        Long prevHistoryCleanupDaysToKeep = template.getHistoryDaysToKeep();
        if (historyCleanupDaysToKeep == null && prevHistoryCleanupDaysToKeep < 0) {
            // When no value is submitted and none is set yet, default to 365 days.
            historyCleanupDaysToKeep = 365L;
            template.setHistoryDaysToKeep(historyCleanupDaysToKeep);
        }
        else if (historyCleanupDaysToKeep != null) {
            template.setHistoryDaysToKeep(historyCleanupDaysToKeep);
        }
        template.setResourceTemplate(resTemplate);
        template.setEnvironmentTypeId(environmentTypeId);
        // Null or "" clears the lock type; any other value must match an enum constant name
        // exactly, or valueOf throws IllegalArgumentException.
        if(StringUtils.isEmpty(snapshotLockTypeString)) {
            template.setSnapshotLockType(null);
        } else {
            template.setSnapshotLockType(Snapshot.SnapshotLockType.valueOf(snapshotLockTypeString));
        }

        // Exempt processes are cleared and rebuilt from the comma-separated ids, matched by exact
        // string against the application template's processes; ids with no match are dropped
        // without error. Example: "a,b" where only a exists adds a; "a, b" compares " b" with its
        // leading space, so b never matches.
        template.clearExemptProcesses();
        if (exemptProcessIds != null) {
            String[] exemptProcessIdsList = exemptProcessIds.split(",");
            for (ApplicationProcess process : appTemplate.getApplicationProcessList()) {
                for (String processId : exemptProcessIdsList) {
                    if (process.getId().toString().equals(processId)) {
                        template.addExemptProcess(process);
                    }
                }
            }
        }
        // Runs after all settings are applied, with the team mapping array read from the body.
        saveTeamMappings(template, teamMappings);
        
        return toJSON(template, JSONOutputType.BASIC);
    }
    
    /**
     * Resolves the path segment to a template and hands it to the factory's delete.
     */
    @DELETE
    @Path("/{templateId}")
    public void delete(@PathParam("templateId") EnvironmentTemplateParam environmentTemplateParam) {
        EnvironmentTemplate envTemplate = environmentTemplateParam.getValue();
        getEnvironmentTemplateFactory().delete(envTemplate);
    }
    
    /**
     * Each commit is rendered by CommitResource and given a 1-based version number by its position
     * in the factory's list. Example: three commits get versions 1, 2 and 3 in that order.
     */
    @GET
    @Path("/{templateParam}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentTemplateChangeLog(@PathParam("templateParam") EnvironmentTemplateParam templateParam) throws Exception {
        JSONArray result = new JSONArray();
        
        EnvironmentTemplate envTemplate = templateParam.getValue();
        
        List<Commit> commits = getEnvironmentTemplateFactory().getCommits(envTemplate);
        long counter = 0;
        
        for (Commit commit : commits) {
            counter++;
            JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);
            historyEntry.put(VERSION, counter);
            result.put(historyEntry);
        }
        
        return result;
    }
    
    /**
     * Lists every version stored under the template's path, each at BASIC plus LINKED level.
     */
    @GET
    @Path("/{templateParam}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentTemplateVersions(@PathParam("templateParam") EnvironmentTemplateParam templateParam) throws Exception {
        EnvironmentTemplate envTemplate = templateParam.getValue();
        
        List<EnvironmentTemplate> envTemplates = getEnvironmentTemplateFactory().getAllTemplateVersionsForPath(envTemplate.getPath());
        
        return toJSON(envTemplates, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }
    
    /**
     * Returns the export JSON as a download. URLEncoder encodes spaces as '+', so the name "My
     * Env" gives filename="My+Env.json" and filename*=UTF-8''My+Env.json; the first form encodes
     * only the name, the second the name with its ".json" suffix.
     */
    @GET
    @Path("/{templateParam}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(@PathParam("templateParam") EnvironmentTemplateParam envTempParam) throws Exception {
        EnvironmentTemplate envTemplate = envTempParam.getValue();
        JSONObject result = toJSON(envTemplate, JSONOutputType.EXPORT);
        String stringResult = result.toString();
        Response.ResponseBuilder builder = (Response.ok(stringResult))
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition",
                        ("attachment; " +
                                "filename=\"" + URLEncoder.encode(result.getString("name"), "UTF-8") + ".json\"; " +
                                "filename*=UTF-8''" + URLEncoder.encode(result.getString("name") + ".json", "UTF-8")));
    
        return builder.build();
    }
                
    /**
     * The multipart endpoint always throws, so an environment template can only be imported
     * through the overload that receives an application template.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.TEXT_HTML})
    public String importEnvironmentTemplate(@FormDataParam("file") String input, @FormDataParam("file") FormDataContentDisposition fileDetail) throws Exception {
        throw new UnsupportedOperationException("cannot import Environment Template Alone");
    }
    
    /**
     * Imports one exported template. A security resource with team mappings is built and the
     * resource template imported first, because both may be needed to create the template. On
     * upgrade, the latest template with the same name under the application template is reused.
     * Scalar settings are applied only when their keys are present, so absent keys keep existing
     * values on an upgrade. Property definitions, exempt processes and team mappings follow, and
     * the template is saved last.
     */
    public EnvironmentTemplate importEnvironmentTemplate(JSONObject environmentTemplateJSON,
            ApplicationTemplate applicationTemplate,
            ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates, boolean isUpgrade) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(environmentTemplateJSON, NAME);
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(environmentTemplateJSON, "teamMappings");
        // This security resource is created before the lookup below and is used only when a new
        // template has to be created.
        SecurityResource securityResource = getEnvironmentTemplateFactory()
                .createResourceForSecured(EnvironmentTemplate.class, name);
        createTeamMappings(securityResource, teamMappings);

        ResourceTemplate resourceTemplate = importResourceTemplate(environmentTemplateJSON, resourceTemplateUpgradeType, createdResourceTemplates);

        EnvironmentTemplate environmentTemplate = getOrCreateEnvironmentTemplate(applicationTemplate, isUpgrade, name,
                securityResource, resourceTemplate);
        importColor(environmentTemplateJSON, environmentTemplate);
        importDescription(environmentTemplateJSON, environmentTemplate);
        importRequireApproval(environmentTemplateJSON, environmentTemplate, isUpgrade);
        importNoSelfApproval(environmentTemplateJSON, environmentTemplate);
        importLockSnapshots(environmentTemplateJSON, environmentTemplate);
        importRequireSnapshots(environmentTemplateJSON, environmentTemplate);
        importSnapshotLockType(environmentTemplateJSON, environmentTemplate);

        importVersionConditions(environmentTemplateJSON, environmentTemplate);
        
        // Unlike save, missing cleanup and retention keys are not defaulted here; the template
        // keeps whatever value it already has.
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(environmentTemplateJSON, CLEANUP_DAYS_TO_KEEP);
        if (cleanupDaysToKeep != null) {
            environmentTemplate.setCleanupDaysToKeep(cleanupDaysToKeep);
        }
        
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(environmentTemplateJSON, CLEANUP_COUNT_TO_KEEP);
        if (cleanupCountToKeep != null) {
            environmentTemplate.setCleanupCountToKeep(cleanupCountToKeep);
        }
        
        Boolean enableProcessHistoryCleanup = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, ENABLE_PROCESS_HISTORY_CLEANUP);
        if (enableProcessHistoryCleanup != null) {
            environmentTemplate.setEnableProcessHistoryCleanup(enableProcessHistoryCleanup);
        }
        
        Boolean useSystemDefaultDays = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, USE_SYSTEM_DEFAULT_DAYS);
        if (useSystemDefaultDays != null) {
            environmentTemplate.setUseSystemDefaultDays(useSystemDefaultDays);
        }
        
        Long historyDaysToKeep = JSONUtilities.getLongFromJsonObject(environmentTemplateJSON, HISTORY_DAYS_TO_KEEP);
        if (historyDaysToKeep != null) {
            environmentTemplate.setHistoryDaysToKeep(historyDaysToKeep);
        }

        importPropertyDefinitions(environmentTemplate, environmentTemplateJSON, isUpgrade);

        importExemptProcesses(environmentTemplateJSON, environmentTemplate, applicationTemplate);
        saveTeamMappings(environmentTemplate, teamMappings);

        // Saved through getVCUtilSession so that subclasses can supply another session.
        getVCUtilSession().saveOrUpdate(environmentTemplate);

        return environmentTemplate;
    }

    /**
     * Protected so subclasses can replace the version-control session used for the final save of
     * an import.
     */
    protected Session getVCUtilSession() {
        return VCUtil.getInstance().getSession();
    }

    /**
     * A missing key leaves the lock type unchanged; a present value must be an exact enum constant
     * name, or valueOf throws IllegalArgumentException.
     */
    private void importSnapshotLockType(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        String snapshotLockTypeString = JSONUtilities.getStringFromJsonObject(environmentTemplateJSON, SNAPSHOT_LOCK_TYPE);
        if(snapshotLockTypeString != null) {
            Snapshot.SnapshotLockType snapshotLockType = Snapshot.SnapshotLockType.valueOf(snapshotLockTypeString);
            environmentTemplate.setSnapshotLockType(snapshotLockType);
        }
    }

    /**
     * Reads the export key "requireSnapshots" and sets the flag only when it is present.
     */
    private void importRequireSnapshots(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        Boolean requireSnapshots = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, REQUIRE_SNAPSHOTS);
        if (requireSnapshots != null) {
            environmentTemplate.setRequireSnapshot(requireSnapshots);
        }
    }

    /**
     * Conditions are replaced only when the key is present; saveEnvironmentConditions asserts the
     * edit permission, clears the existing conditions, then rebuilds them.
     */
    private void importVersionConditions(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) throws Exception {
        JSONArray conditions = JSONUtilities.getJsonArrayFromJsonObject(environmentTemplateJSON, VERSION_CONDITIONS);
        if (conditions != null) {
            saveEnvironmentConditions(environmentTemplate, conditions);
        }
    }

    /**
     * With isUpgrade, the latest template of that name under the application template is reused;
     * if there is none, or it is not an upgrade, a new template is created from the given security
     * and resource templates.
     */
    private EnvironmentTemplate getOrCreateEnvironmentTemplate(ApplicationTemplate applicationTemplate, boolean isUpgrade, String name,
            SecurityResource securityResource, ResourceTemplate resourceTemplate) {
        EnvironmentTemplate environmentTemplate = null;
        if (isUpgrade) {
            environmentTemplate = 
                    getEnvironmentTemplateFactory().getLatestEnvironmentTemplateForName(applicationTemplate, name);
        }
        
        if (environmentTemplate == null) {
            environmentTemplate = getEnvironmentTemplateFactory().create(name, securityResource, applicationTemplate, resourceTemplate);
        }
        return environmentTemplate;
    }

    /**
     * Property definitions are merged into the template's sheet, passing isUpgrade through, and
     * the sheet is then saved directly through the VCUtil session, not through getVCUtilSession.
     */
    private void importPropertyDefinitions(EnvironmentTemplate environmentTemplate, JSONObject environmentTemplateJSON, boolean isUpgrade)
            throws JSONException {
        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(environmentTemplateJSON, PROP_DEFS);
        if (propDefs != null) {
            new PropDefResource().importPropertyDefs(environmentTemplate.getPropSheetDef(), propDefs, isUpgrade);
            VCUtil.getInstance().getSession().saveOrUpdate(environmentTemplate.getPropSheetDef());
        }
    }

    /**
     * Exported process names are mapped to ids through the application template's latest
     * processes; null or unknown names are dropped. A missing key leaves the current exemptions as
     * they are, while a present but empty array sets an empty id list.
     */
    public void importExemptProcesses(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate, ApplicationTemplate applicationTemplate) throws JSONException {
        JSONArray processArray = JSONUtilities.getJsonArrayFromJsonObject(environmentTemplateJSON, EXEMPT_PROCESSES);
        Map<String,UUID> applicationProcessMap = createApplicationProcessMap(applicationTemplate);
        if (processArray != null) {
            List<UUID> processIds = new ArrayList<>(); 
            for (int i = 0; i < processArray.length(); i++) {
                String processName = processArray.getString(i);
                UUID id = getProcessIdIfValid(environmentTemplate, applicationProcessMap, processName);
                if (id != null) {
                    processIds.add(id);
                }
            }
            environmentTemplate.setExemptProcessesByIds(processIds);
        }
    }

    /**
     * Maps process name to id; if two latest processes share a name, the one listed later replaces
     * the earlier in the map.
     */
    private Map<String, UUID> createApplicationProcessMap(ApplicationTemplate applicationTemplate) {
        Map<String, UUID> applicationProcessMap = new HashMap<String, UUID>();
        for (ApplicationProcess process: applicationTemplate.getLatestApplicationProcesses()) {
            applicationProcessMap.put(process.getName(), process.getId());
        }
        return applicationProcessMap;
    }
    
    /**
     * Returns null for a null name or a name not in the map; the environmentTemplate argument is
     * not consulted.
     */
    private UUID getProcessIdIfValid(EnvironmentTemplate environmentTemplate, Map<String, UUID> applicationProcessMap, String processName) {
        if (processName != null) {
            return applicationProcessMap.get(processName);
        }
        return null;
    }

    private void importLockSnapshots(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        Boolean lockSnapshots = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, LOCK_SNAPSHOTS);
        if (lockSnapshots != null) {
            environmentTemplate.setLockSnapshots(lockSnapshots);
        }
    }

    /**
     * The resource template object is required; the caller's map of created resource templates and
     * the upgrade type are passed through unchanged to the resource template import.
     */
    private ResourceTemplate importResourceTemplate(JSONObject environmentTemplateJSON,
            ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates) throws Exception {
        JSONObject resourceTemplateJSON = JSONUtilities.getJsonObjectFromJsonObject(environmentTemplateJSON, RESOURCE_TEMPLATE);
        if (resourceTemplateJSON == null) {
            throw new TranslatableException("No resource template found in Environment JSON.");
        }
        
        return getResourceTemplateResource().importResourceTemplate(
                resourceTemplateJSON, resourceTemplateUpgradeType, createdResourceTemplates);
    }

    /**
     * The flag is set only when present; the approval process is imported only when the flag is
     * true and an approval process object exists, passing isUpgrade through.
     */
    private void importRequireApproval(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate, boolean isUpgrade) throws Exception {
         Boolean requireApprovals = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, REQUIRE_APPROVAL);
         if (requireApprovals != null) {
             environmentTemplate.setRequireApprovals(requireApprovals);
             JSONObject appProvJSON = JSONUtilities.getJsonObjectFromJsonObject(environmentTemplateJSON, APPROVAL_PROCESS);
             if (requireApprovals && appProvJSON != null) {
                 ApprovalProcessResource.getInstance().importApprovalProcessFromJson(appProvJSON, environmentTemplate, isUpgrade);
             }      
         }
    }
    
    /**
     * Sets the flag only when the key is present; an absent key leaves the current value.
     */
    private void importNoSelfApproval(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) throws Exception {
        Boolean noSelfApprovals = JSONUtilities.getBooleanFromJsonObject(environmentTemplateJSON, NO_SELF_APPROVALS);
        if (noSelfApprovals != null) {
            environmentTemplate.setNoSelfApprovals(noSelfApprovals);
        }
   }
    
    /**
     * A missing description leaves the current one in place, unlike save, which sets whatever was
     * submitted, including null.
     */
    private void importDescription(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        String description = JSONUtilities.getStringFromJsonObject(environmentTemplateJSON, DESCRIPTION);
        if (description != null) {
            environmentTemplate.setDescription(description);
        }
    }

    /**
     * A missing color leaves the current one; unlike save, no white default is applied.
     */
    private void importColor(JSONObject environmentTemplateJSON, EnvironmentTemplate environmentTemplate) {
        String color = JSONUtilities.getStringFromJsonObject(environmentTemplateJSON, COLOR);
        if (color != null) {
            environmentTemplate.setColor(color);
        }
    }

    /**
     * Reads the request body as a JSON array of arrays of status names and replaces the template's
     * conditions with them.
     */
    @PUT
    @Path("{environmentTemplateParam}/conditions")
    public void saveEnvironmentConditions(@PathParam("environmentTemplateParam") EnvironmentTemplateParam envTemplateParam, String input) throws Exception {
        EnvironmentTemplate envTemplate = envTemplateParam.getValue();
        JSONArray submittedJson = new JSONArray(IO.readText(IO.reader(input)));
    
        saveEnvironmentConditions(envTemplate, submittedJson);
    }
    
    /**
     * Asserts edit permission, clears all conditions, then turns each inner array into one
     * condition in the given order. Example: [["Passed","Approved"],["Released"]] yields two
     * conditions; a status that is missing or deleted is created as a VERSION status.
     */
    public void saveEnvironmentConditions(EnvironmentTemplate envTemplate, JSONArray conditions) throws Exception {
        envTemplate.assertAction("Edit Basic Settings");
        envTemplate.clearVersionConditions();
        for (int j = 0; j < conditions.length(); j++) {
            List<Status> statusList = new ArrayList<Status>();
            JSONArray statuses = conditions.getJSONArray(j);

            // statuses for the conditions are looked up and created as the system user
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                for (int k = 0; k < statuses.length(); k++) {
                    String statusName = statuses.getString(k);
                    Status status = getStatusFactory().getVersionStatus(statusName);
                    if (status == null || status.isDeleted()) {
                        // try creating a status if it's new or was previously deleted
                        status = getStatusFactory().createStatus(Status.StatusType.VERSION, statusName);
                    }
                    statusList.add(status);
                }
            }
            finally {
                // Restored in finally, so the caller's user comes back even when a lookup or
                // creation throws partway through a condition.
                UserLookup.setUser(user);
            }

            // Built only after all statuses of this inner array are resolved; an exception leaves
            // the conditions added so far and none for this array.
            EnvironmentTemplateVersionCondition newCondition = 
                    new EnvironmentTemplateVersionCondition(envTemplate, statusList);
            envTemplate.addVersionCondition(newCondition);
        }
    }
    
    /**
     * Each factory getter asks FactoryLookup again on every call; no factory reference is cached
     * in this class.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }
    
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
}
