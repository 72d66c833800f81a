/*
 * Exposes application environments over REST. It lists, reads, creates (plain, copied, from a
 * blueprint, from a pattern or from an environment template), updates and deletes them, maps base
 * resources, edits component properties and version conditions, compares two environments, runs
 * compliancy reports and imports exported JSON. Four overridden builders produce the basic,
 * linked, extended and export views of an Environment, and endpoints choose views by passing
 * JSONOutputType values to the inherited toJSON. Several steps swap the thread's current user for
 * the system user through UserLookup and put the caller back in a finally block. Domain objects
 * come from factories that are resolved through FactoryLookup on every call.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.ccl.iwd.internal.IIWDService;
import com.ibm.ccl.iwd.internal.IWDServiceProvider;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentVersionCondition;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.EnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.jobs.Job;
import com.torrotix.ds.web.jobs.JobManager;
import com.torrotix.ds.web.jobs.JobStatus;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.approval.ApprovalProcessResource;
import com.torrotix.ds.web.rest.integration.pattern.ExternalEnvironmentResource;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.rest.inventory.CompliancyEntryResource;
import com.torrotix.ds.web.rest.inventory.DesiredInventoryResource;
import com.torrotix.ds.web.rest.inventory.InventoryResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

@Path("/deploy/environment")
public class EnvironmentResource extends SecuredResource<Environment> {

    /**
     * Property key constants. The agent name, hostname and port keys also become entries of
     * SPECIAL_LOGICAL_NODE_PROP_SUFFIXES in the static block below, each prefixed with a slash.
     */
    public static final String CLOUD_SCRIPT_PACKAGE_NAME = "install_ucd_agent";
    public static final String CLOUD_SCRIPT_AGENT_NAME = "ucd_agent_name";
    public static final String CLOUD_SCRIPT_UCD_HOSTNAME = "ucd_hostname";
    public static final String CLOUD_SCRIPT_UCD_PORT = "ucd_port";
    public static final String LEGACY_DEFAULT_UCD_AGENT_NAME = "ibm-ucdagent";
    /**
     * Unmodifiable list of slash-prefixed suffixes, such as "/name" or "/ucd_port", filled once in
     * the static block. Any add or remove by a caller throws UnsupportedOperationException.
     */
    static final public List<String> SPECIAL_LOGICAL_NODE_PROP_SUFFIXES;
    /**
     * Unmodifiable list of the bare names "name" and "description". These are the same two entries
     * that head the suffix list, but without the leading slash.
     */
    static final public List<String> SPECIAL_LOGICAL_NODE_PROP_NAMES;
    /**
     * Upper bound on the environment ids one /allProperties request may name. 40 ids pass; 41 are
     * rejected with a TranslatableException before any environment is read.
     */
    static final public int MAX_ENVIRONMENT_COMPARISON_ENVIRONMENTS = 40;
    static {
        // Runs once when the class loads, before any instance exists, so both public lists are
        // complete before other code can read them.
        ArrayList<String> list = new ArrayList<String>();
        list.add("/name");
        list.add("/description");
        list.add("/" + CLOUD_SCRIPT_AGENT_NAME);
        list.add("/" + CLOUD_SCRIPT_UCD_HOSTNAME);
        list.add("/" + CLOUD_SCRIPT_UCD_PORT);
        SPECIAL_LOGICAL_NODE_PROP_SUFFIXES = Collections.unmodifiableList(list);

        // A fresh ArrayList is required here because the first list still backs the unmodifiable
        // view stored in SPECIAL_LOGICAL_NODE_PROP_SUFFIXES. Clearing and reusing it would
        // silently change that constant too.
        list = new ArrayList<String>();
        list.add("name");
        list.add("description");
        SPECIAL_LOGICAL_NODE_PROP_NAMES = Collections.unmodifiableList(list);
    }

    /**
     * Shared by every instance. It records agent deletion failures, cloud deletion job errors, the
     * compliancy switch warning and debug output for submitted process requests.
     */
    private static final Logger log = Logger.getLogger(EnvironmentResource.class);

    /**
     * Returns a new instance on every call instead of a shared one, so nothing set on one returned
     * object is visible through another.
     */
    public static EnvironmentResource getInstance() {
        return new EnvironmentResource();
    }

    /**
     * Request URI details injected by JAX-RS per request. In this class only getEnvironments reads
     * it, handing it to DeployTableFilter together with the servlet request.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Looked up through FactoryLookup on each call rather than cached in a field, like the other
     * factory accessors at the end of the class.
     */
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    /**
     * Basic view: the environment's flat settings plus a conditions array. That array holds one
     * inner array per version condition, and each inner array carries one full status object per
     * status name. A condition listing two status names therefore becomes an inner array of two
     * status objects.
     */
    @Override
    protected JSONObject getBasicJSON(Environment environment) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", environment.getId());
        result.put("securityResourceId", environment.getSecurityResourceId());
        result.put("name", environment.getName());
        result.put("description", environment.getDescription());
        result.put("color", environment.getColor());
        result.put("requireApprovals", environment.isRequireApprovals());
        result.put("noSelfApprovals", environment.isNoSelfApprovals());
        result.put("lockSnapshots", environment.isLockSnapshots());
        result.put("snapshotLockType", environment.getSnapshotLockType());
        result.put("calendarId", environment.getCalendar().getId());
        result.put("active", environment.isActive());
        result.put("instanceId", environment.getInstanceId());
        result.put("deleted", environment.isDeleted());
        result.put("templateVersion", environment.getEnvironmentTemplateVersion());
        result.put("templateId", environment.getEnvironmentTemplateId());
        result.put("snapshotDaysToKeep", environment.getSnapshotDaysToKeep());
        result.put("cleanupDaysToKeep", environment.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", environment.getCleanupCountToKeep());
        result.put("enableProcessHistoryCleanup", environment.isEnableProcessHistoryCleanup());
        result.put("useSystemDefaultDays", environment.isUseSystemDefaultDays());
        result.put("historyCleanupDaysToKeep", environment.getHistoryDaysToKeep());
        result.put("requireSnapshot", environment.isRequireSnapshot());
        JSONArray conditionArray = new JSONArray();
        for (VersionCondition condition: environment.getEnvironmentVersionConditionList()) {
            JSONArray conditionStatusArray = new JSONArray();
            for (String statusName : condition.getStatusNames()) {
                // Condition names are resolved as version statuses, the same kind
                // saveEnvironmentConditions stores, not as inventory statuses.
                Status status = getStatusFactory().getVersionStatus(statusName);
                conditionStatusArray.put(StatusResource.getInstance().toJSON(status));
            }
            conditionArray.put(conditionStatusArray);
        }
        result.put("conditions", conditionArray);
        return result;
    }

    /**
     * Linked view of related objects, each rendered through its own resource: both property
     * sheets, the application, the environment template and the blueprint. latestSnapshot and
     * snapshotCompliant appear only when a snapshot exists, and extEnvironment only when external
     * environments exist.
     */
    @Override
    protected JSONObject getLinkedJSON(Environment environment) throws Exception {
        JSONObject result = new JSONObject();

        PropSheet propSheet = environment.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, new JSONOutputType[]{JSONOutputType.BASIC}));

        PropSheet envTempPropSheet = environment.getTemplatePropSheet();
        result.put(
            "templatePropSheet", PropSheetResource.getInstance().toJSON(envTempPropSheet, new JSONOutputType[]{JSONOutputType.BASIC}));

        Application application = environment.getApplication();
        result.put("application", ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC));

        result.put("template", new EnvironmentTemplateResource().toJSON(environment.getEnvironmentTemplate()));

        Snapshot snapshot = environment.getLatestSnapshot();
        // With no snapshot, both snapshot keys are left out entirely instead of being written as
        // null, so clients must test for the key.
        if (snapshot != null) {
            result.put("latestSnapshot", SnapshotResource.getInstance().toJSON(snapshot));
            // Computed against the same snapshot just serialized, telling whether the
            // environment's desired inventory matches it.
            result.put("snapshotCompliant", environment.isDesiredInventoryCompliantWithSnapshot(snapshot));
        }

        result.put("blueprint", new ResourceTemplateResource().toJSON(environment.getResourceTemplate()));

        List<ExternalEnvironment> extEnvironment = environment.getExternalEnvironmentList();
        // A null list and an empty list are treated alike: the extEnvironment key is simply
        // omitted.
        if (extEnvironment != null && extEnvironment.size() > 0) {
            result.put(
                "extEnvironment", new ExternalEnvironmentResource().toJSON(extEnvironment, new JSONOutputType[]{JSONOutputType.BASIC}));
        }

        return result;
    }

    /**
     * Extended view: runs a full compliancy report and adds the system cleanup defaults, exempt
     * process ids and extended security. It also adds the template property sheet and a properties
     * array holding that sheet's direct values, renamed with a template/ prefix.
     */
    @Override
    protected JSONObject getExtendedJSON(Environment environment) throws Exception {
        JSONObject result = new JSONObject();

        // The report object is built under the caller's identity; only run() below happens as the
        // system user.
        CompliancyReport report = new EnvironmentCompliancyReport(environment);
        // run as system user to make sure compliancy doesn't fail because of
        // permissions
        SecurityUser currentUser = UserLookup.getUser();
        // The caller is captured before the swap and restored in finally. An exception inside
        // run() therefore cannot leave the thread acting as the system user for the rest of the
        // request.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            report.run();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        // Serialized after the user is restored, so DesiredInventoryResource works under the
        // caller again.
        result.put("compliancy", DesiredInventoryResource.toJSON(report));
        // System-wide artifact cleanup defaults are sent next to the environment's own
        // cleanupDaysToKeep and cleanupCountToKeep from the basic view.
        result.put("systemCleanupDaysToKeep", SystemConfiguration.getInstance().getArtifactCleanupDaysToKeep());
        result.put("systemCleanupCountToKeep", SystemConfiguration.getInstance().getArtifactCleanupCountToKeep());
        // Comma-joined ids of exempt processes: two processes with ids a and b give "a,b", and no
        // exempt processes give an empty string. saveEnvironment parses the same format back with
        // split(",").
        String exemptProcessIds = "";
        for (ApplicationProcess process : environment.getExemptProcesses()) {
            // The separator goes before every id except the first, because the string is only
            // empty before the first append.
            if (!StringUtils.isEmpty(exemptProcessIds)) {
                exemptProcessIds += ",";
            }
            exemptProcessIds += process.getId();
        }
        result.put("exemptProcesses", exemptProcessIds);
        result.put("extendedSecurity", getExtendedSecurityJSON(environment));

        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        result.put(
            "templatePropSheet", PropSheetResource.getInstance().toJSON(templatePropSheet, new JSONOutputType[]{JSONOutputType.BASIC}));

        JSONArray propArray = new JSONArray();
        // Only values stored directly on the template sheet are listed. Each keeps its JSON form
        // but its name is rewritten, so a value named region is reported as template/region.
        for (PropValue propValue : templatePropSheet.getDirectPropValueList()) {
            JSONObject propValueObject =
                    PropValueResource.getInstance().toJSON(propValue, new JSONOutputType[]{JSONOutputType.BASIC});
            propValueObject.put("name", "template/" + propValue.getName());
            propArray.put(propValueObject);
        }
        result.put("properties", propArray);
        return result;
    }

    /**
     * Export view, the format importEnvironmentFromJson reads back. Related objects are referred
     * to by name rather than by id: template, exempt processes, component sheets and status names.
     * Base resources carry both id and path so import can fall back to the path.
     */
    @Override
    protected JSONObject getExportJSON(Environment environment) throws Exception {
        JSONObject result = new JSONObject();
        // A null name becomes an empty string, and surrounding whitespace is dropped.
        result.put("name", StringUtils.trimToEmpty(environment.getName()));
        result.put("description", environment.getDescription());
        result.put("color", environment.getColor());
        result.put("requireApprovals", environment.isRequireApprovals());
        result.put("noSelfApprovals", environment.isNoSelfApprovals());
        JSONArray exemptProcessNames = new JSONArray();
        for (ApplicationProcess applicationProcess : environment.getExemptProcesses()) {
            exemptProcessNames.put(applicationProcess.getName());
        }
        result.put("exemptProcesses", exemptProcessNames);
        result.put("lockSnapshots", environment.isLockSnapshots());
        // Written under the plural key requireSnapshots, which is the key
        // importEnvironmentFromJson reads. The basic view and saveEnvironment use requireSnapshot
        // instead.
        result.put("requireSnapshots", environment.isRequireSnapshot());
        result.put("cleanupDaysToKeep", environment.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", environment.getCleanupCountToKeep());
        result.put("enableProcessHistoryCleanup", environment.isEnableProcessHistoryCleanup());
        result.put("useSystemDefaultDays", environment.isUseSystemDefaultDays());
        result.put("historyCleanupDaysToKeep", environment.getHistoryDaysToKeep());
        result.put("order", environment.getOrder());
        result.put("active", environment.isActive());
        // Only the template's name is exported. Import resolves it against the latest templates of
        // the target application's template, matching by exact name.
        if (environment.getEnvironmentTemplateId() != null) {
            result.put("environmentTemplate", environment.getEnvironmentTemplate().getName());
        }

        PropSheet propSheet = environment.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, new JSONOutputType[]{JSONOutputType.EXPORT}));

        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        result.put(
            "templatePropSheet",
            PropSheetResource.getInstance().toJSON(templatePropSheet, new JSONOutputType[]{JSONOutputType.EXPORT}));

        // The approval process is exported only when approvals are required, and import only reads
        // approvalProcess under the same condition.
        if (environment.isRequireApprovals()) {
            JSONObject appProcJson =
                    ApprovalProcessResource.getInstance().toJSON(environment.getApprovalProcess(), JSONOutputType.EXPORT);
            result.put("approvalProcess", appProcJson);
        }

        JSONArray baseResourcesJson = new JSONArray();
        // Each base resource is exported with both path and id. Import tries the id first and uses
        // the path when that lookup throws IllegalArgumentException or finds nothing.
        for (Resource baseResource : environment.getBaseResources()) {
            JSONObject baseResourceJson = new JSONObject();
            baseResourceJson.put("path", baseResource.getPath());
            baseResourceJson.put("id", baseResource.getId());
            baseResourcesJson.put(baseResourceJson);
        }
        result.put("baseResources", baseResourcesJson);

        JSONArray compPropertiesJsonArray = new JSONArray();
        // One entry per component of the application: that component's environment-level sheet in
        // export form, with componentName added so import can find the component again.
        for (Component comp : environment.getApplication().getComponentList()) {
            JSONObject compPropsJson = new JSONObject();
            PropSheet compPropSheet = environment.getPropertiesForComponent(comp);
            compPropsJson =
                    PropSheetResource.getInstance().toJSON(compPropSheet, new JSONOutputType[]{JSONOutputType.EXPORT});
            compPropsJson.put("componentName", comp.getName());
            compPropertiesJsonArray.put(compPropsJson);
        }
        result.put("componentPropSheets", compPropertiesJsonArray);

        JSONArray conditionArray = new JSONArray();
        // Conditions are exported as plain status names, nested one array per condition. Import
        // creates any status name that does not yet exist.
        for (VersionCondition condition: environment.getEnvironmentVersionConditionList()) {
            JSONArray statusArray = new JSONArray();
            List<String> statuses = condition.getStatusNames();
            for (String status: statuses) {
                statusArray.put(status);
            }
            conditionArray.put(statusArray);
        }
        result.put("versionConditions", conditionArray);

        // Team mappings come from the inherited getTeamMappings and are passed back to
        // saveTeamMappings on import.
        result.put("teamMappings", getTeamMappings(environment));

        // The lock type is written as its enum constant name so import can parse it with valueOf.
        // A null lock type leaves the key out.
        if (environment.getSnapshotLockType() != null) {
            result.put("snapshotLockType", environment.getSnapshotLockType().name());
        }

        return result;
    }

    /**
     * Resolves an id to an Environment through the factory. Only UUID ids are accepted; any other
     * type triggers an IllegalArgumentException naming the rejected class.
     */
    @Override
    public Environment restore(Object id) {
        if (id instanceof UUID) {
            Environment result = getEnvironmentFactory().getEnvironmentForId((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /**
     * Lists environments through a DeployTableFilter built from the injected uriInfo and the
     * servlet request. The filter also reports which output types were requested, and both its
     * result and those types go to the inherited toResponse.
     */
    @GET
    @Produces({"application/json"})
    public Response getEnvironments(@Context HttpServletRequest request) throws Exception {
        DeployTableFilter<Environment> filter = new DeployTableFilter<Environment>(uriInfo, request, Environment.class);

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Returns only the compliancy part of the extended view, computed the same way: report built
     * for the environment, run as the system user, caller restored in finally.
     */
    @GET
    @Path("/{environmentId}/compliancy")
    @Produces({"application/json"})
    public JSONObject getEnvironmentCompliancy(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        JSONObject result = new JSONObject();
        Environment environment = environmentParam.getValue();
        CompliancyReport report = new EnvironmentCompliancyReport(environment);
        // run as system user to make sure compliancy doesn't fail because of
        // permissions
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            report.run();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        result.put("compliancy", DesiredInventoryResource.toJSON(report));
        return result;
    }

    /**
     * Batch form of the compliancy endpoint. The body must be an object with an environmentIds
     * array of UUID strings, and the result maps each submitted string to its report. A malformed
     * id stops the whole request with the IllegalArgumentException from UUID.fromString, and a
     * repeated id simply overwrites its own key.
     */
    @POST
    @Path("/compliancies")
    @Produces({"application/json"})
    public JSONObject loadEnvironmentCompliancies(String input) throws Exception {
        JSONObject results = new JSONObject();
        JSONObject submittedJson = new JSONObject(input);

        JSONArray environmentIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "environmentIds");

        for (int i = 0; i < environmentIds.length(); i++) {
            String uuid = environmentIds.getString(i);
            UUID id = UUID.fromString(uuid);
            Environment environment = getEnvironmentFactory().getEnvironmentForId(id);
            // The read check runs before the user swap, so it is made against the caller. Moved
            // after the swap, it would be made against the system user instead.
            environment.assertRead();
            CompliancyReport report = new EnvironmentCompliancyReport(environment);
            SecurityUser oldUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                report.run();
            } finally {
                UserLookup.setUser(oldUser);
            }
            // Keyed by the string exactly as submitted, not by the parsed UUID, so the client
            // finds results under its own spelling of each id.
            results.put(uuid, DesiredInventoryResource.toJSON(report));
        }
        return results;
    }

    /**
     * Full view of one environment. That view includes the blueprint and environment template, so
     * read access to each is asserted first when it exists.
     */
    @GET
    @Path("/{environmentId}")
    @Produces({"application/json"})
    public JSONObject getEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        Environment environment = environmentParam.getValue();

        ResourceTemplate resourceTemplate = environment.getResourceTemplate();
        if (resourceTemplate != null) {
            resourceTemplate.assertRead();
        }

        EnvironmentTemplate envTemplate = environment.getEnvironmentTemplate();
        if (envTemplate != null) {
            envTemplate.assertRead();
        }

        return toJSON(environment, JSONOutputType.ALL);
    }

    /**
     * Deletes in a fixed order: permission check, cloud instances, attached base resources, their
     * agents, then the environment itself. Null query flags count as false, and agents are touched
     * only when both flags are true. Any exception before the last step means the environment
     * deletion is never reached.
     */
    @DELETE
    @Path("/{environmentId}")
    public void deleteEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam,
            @QueryParam("deleteCloudInstances") Boolean deleteCloudInstances,
            @QueryParam("deleteAttachedResources") Boolean deleteAttachedResources) throws Exception {
        Environment env = environmentParam.getValue();
        env.assertAction("Delete");
        // Only do agents if deleting attached resources and cloud instances
        boolean deleteAgents = (deleteCloudInstances != null && deleteCloudInstances
                && deleteAttachedResources != null && deleteAttachedResources);
        if (deleteCloudInstances == Boolean.TRUE) {
            // An instance id on the environment selects the deleteIWDCloudInstances path. Without
            // one, the first external environment is removed through its pattern integration
            // provider.
            String instanceId = env.getInstanceId();
            if (instanceId != null) {
                deleteIWDCloudInstances(env);
            }
            else {
                deletePatternCloudInstances(env);
            }
        }
        if (deleteAttachedResources == Boolean.TRUE) {
            // Removing attached resources needs this permission on the environment in addition to
            // Delete, plus read and Delete on every resource.
            env.assertAction("Manage Base Resources");
            // The loop walks a copy, so deleting resources never iterates the environment's own
            // list while it may be changing.
            List<Resource> envResources = new ArrayList<Resource>(env.getBaseResources());
            for (Resource resource : envResources) {
                resource.assertRead();
                resource.assertAction("Delete");
                getResourceFactory().deleteResource(resource);
            }

            if (deleteAgents) {
                // Agents are gathered from the environment's base resources and all their
                // descendants, children before parents.
                List<Agent> agents = gatherAgents(env);
                for (Agent agent : agents) {
                    // The permission check sits outside the try, so a missing Delete permission on
                    // any agent aborts the whole request. Errors from the deletion itself are only
                    // logged, and the loop continues.
                    agent.assertAction("Delete");
                    try {
                        getAgentFactory().deleteAgentWhenOffline(agent);
                    }
                    catch (Exception e) {
                        log.error("Could not delete agent " + agent.getName() + " along with its resources.", e);
                    }
                }
            }
        }
        // Reached only when every earlier step either completed or had its failure caught.
        getEnvironmentFactory().deleteEnvironment(env);
    }

    /**
     * Hands the environment's first external environment to ULandscaperFactory for deletion. With
     * no external environment, or no pattern integration provider, nothing is done. A deletion
     * failure is rethrown as a plain Exception carrying only the message.
     */
    private void deletePatternCloudInstances(Environment env) throws IOException, Exception {
        List<ExternalEnvironment> extEnvironment = env.getExternalEnvironmentList();
        // only the first external environment is deleted
        if (extEnvironment != null && extEnvironment.size() > 0) {
            ExternalEnvironment extEnv = extEnvironment.get(0);
            PatternIntegrationProvider integrationProvider = extEnv.getLandscaperIntegrationProvider();
            if (integrationProvider != null) {
                ULandscaperFactory helper = new ULandscaperFactory(integrationProvider);
                try {
                    helper.delete(extEnv);
                }
                catch (Exception ex) {
                    throw new Exception("Error while deleting cloud instances: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Reads cloudId and patternType from the blueprint's property sheet and deletes the instance
     * in one of two ways. For pattern type NEXT it issues a synchronous REST DELETE through
     * VsysHelper, and a non-OK status throws. For any other type it submits an asynchronous
     * JobManager job; that job's failures become an ERROR JobStatus plus a log entry and never
     * reach deleteEnvironment. Without a cloudId, nothing happens.
     */
    private void deleteIWDCloudInstances(Environment env) throws URISyntaxException, IOException, JSONException,
            GeneralSecurityException, Exception {

        String instanceId = env.getInstanceId();
        ResourceTemplate resourceTemplate = env.getResourceTemplate();
        PropSheet templateProperties = resourceTemplate.getPropSheet();
        String cloudId = templateProperties.getPropValue("cloudId");
        String patternType = templateProperties.getPropValue("patternType");
        if (cloudId != null && instanceId != null) {
            // A cloudId that is not a UUID throws IllegalArgumentException here, before any remote
            // call.
            UUID connectionId = UUID.fromString(cloudId);
            if (connectionId != null) {
                // Final copies let the anonymous Job below capture the connection and the id used
                // in the job name.
                final UUID environmentId = env.getId();
                final CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(connectionId);
                // The equals call is made on the enum name, so a null patternType falls through to
                // the job branch.
                if (VirtualResourceFactory.PatternType.NEXT.name().equals(patternType)) {
                    VsysHelper helper = new VsysHelper(connection);
                    // The instance id is appended to the path unchanged, so id 42 targets
                    // /resources/virtualSystemInstances/42.
                    HttpResponse response = helper.delete("/resources/virtualSystemInstances/" + instanceId);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (!helper.isOk(statusCode)) {
                        throw new Exception("Error while deleting virtual system instance: " + statusCode + " "
                                + helper.getBody(response));
                    }
                }
                else {
                    // The job name combines the action, connection id and environment id, as in
                    // DELETE-<connectionId>-<environmentId>. The work runs later, inside call().
                    JobManager.getInstance().submit(new Job("DELETE" + "-" + connectionId + "-" + environmentId) {
                        @Override
                        public JobStatus call() {

                            IIWDService service = null;
                            try {
                                // The service is created and connected inside the job, so
                                // connection and password decryption errors occur on the job's
                                // thread and are caught below.
                                service = IWDServiceProvider.getInstance().createService();
                                service
                                        .connect(connection.getUrl(), connection.getUsername(),
                                                CryptStringUtil.decrypt(connection.getPassword()));
                                // The instance id must parse as a long. A non-numeric id raises
                                // NumberFormatException, which the catch turns into an ERROR
                                // status.
                                service.deleteVirtualSystem(Long.parseLong(instanceId));
                            }
                            catch (Exception e) {
                                final String msg = "Could not delete cloud environment due to " + e.getMessage();
                                log.error(msg, e);
                                return new JobStatus(JobStatus.Severity.ERROR, msg, e);
                            }
                            return JobStatus.OK_STATUS;
                        }
                    });
                }
            }
        }
    }

    /**
     * Recursive depth-first walk: for each resource, the agents of its whole subtree are added
     * first, then its own agent if it has one. For base resource R with child C, both with agents,
     * the result is [agent of C, agent of R]. No duplicate check is made, so an agent shared by
     * two resources appears twice.
     */
    private List<Agent> gatherAgentsFromBaseResources(List<Resource> envResources) {
        List<Agent> result = new ArrayList<Agent>();
        for (Resource resource : envResources) {
            List<Resource> children = resource.getChildren();
            result.addAll(gatherAgentsFromBaseResources(children));

            Agent agent = resource.getAgent();
            if (agent != null) {
                result.add(agent);
            }
        }
        return result;
    }

    /**
     * Gathers up the agents of the environment's base resources and all of their descendants.
     */
    protected List<Agent> gatherAgents(Environment env) {
        List<Resource> envResources = env.getBaseResources();
        return gatherAgentsFromBaseResources(envResources);
    }

    /**
     * Reports every agent under the environment's base resources with an online flag. ready starts
     * true only when there is at least one agent, and turns false at the first offline one. Three
     * agents with one offline give false, and no agents at all also give false.
     */
    @GET
    @Path("/{environmentId}/agentStatus")
    @Produces({"application/json"})
    public JSONObject getEnvironmentAgentStatus(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        List<Agent> agents = gatherAgents(environment);

        boolean isReady = (agents.size() > 0);

        // The basic view of the environment forms the body; ready and agents are added to it.
        JSONObject result = getInstance().toJSON(environment, JSONOutputType.BASIC);
        JSONArray agentStatuses = new JSONArray();
        for (Agent agent : agents) {
            // Read access is asserted per agent, so one unreadable agent fails the whole request
            // instead of being skipped.
            agent.assertRead();
            JSONObject agentStatus = AgentResource.getInstance().toJSON(agent, JSONOutputType.BASIC);
            agentStatus.put("online", agent.isOnline());
            agentStatuses.put(agentStatus);
            if (!agent.isOnline()) {
                isReady = false;
            }
        }
        result.put("ready", isReady);
        result.put("agents", agentStatuses);
        return result;
    }

    /**
     * Pairs the component's environment property definition sheet with the values this environment
     * holds for that component, both in basic form.
     */
    @GET
    @Path("{environmentId}/componentPropertySheets/{componentId}")
    @Produces({"application/json"})
    public JSONObject getEnvironmentComponentPropertySheets(
            @PathParam("environmentId") EnvironmentParam environmentParam, @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        PropSheetDef compPropSheetDef = component.getEnvironmentPropSheetDef();
        JSONObject propSheetDefJson =
                PropSheetDefResource.getInstance().toJSON(compPropSheetDef, new JSONOutputType[]{JSONOutputType.BASIC});
        PropSheet compPropSheet = environment.getPropertiesForComponent(component);
        JSONObject propSheetJson =
                PropSheetResource.getInstance().toJSON(compPropSheet, new JSONOutputType[]{JSONOutputType.BASIC});
        JSONObject result = new JSONObject();
        result.put("propSheetDef", propSheetDefJson);
        result.put("propSheet", propSheetJson);
        return result;
    }

    /**
     * Pivots component environment properties into one row per property name, sorted
     * alphabetically. Each row lists the components that define the name, with their definition
     * and this environment's value. For component A defining host and port and component B
     * defining port, the rows are host [A] and port [A, B].
     */
    @GET
    @Path("{environmentId}/componentProperties")
    @Produces({"application/json"})
    public JSONArray getEnvironmentComponentProperties(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        // All read checks run before any output is built, so one unreadable component fails the
        // request with no partial result.
        application.assertRead();
        List<Component> componentList = application.getComponentList();
        for (Component component : componentList) {
            component.assertRead();
        }
        JSONArray result = new JSONArray();
        List<String> propertyNames = new ArrayList<String>();
        for (Component component : componentList) {
            PropSheetDef environmentPropSheetDef = component.getEnvironmentPropSheetDef();
            List<PropDef> propDefList = environmentPropSheetDef.getPropDefList();
            for (PropDef propDef : propDefList) {
                String propName = propDef.getName();
                // Names are deduplicated by list lookup so each appears once. Their order does not
                // matter, because the list is sorted afterwards.
                if (!propertyNames.contains(propName)) {
                    propertyNames.add(propName);
                }
            }
        }
        Collections.sort(propertyNames);
        for (String propertyName : propertyNames) {
            JSONObject propertyJson = new JSONObject();
            propertyJson.put("name", propertyName);
            JSONArray propertyComponents = new JSONArray();
            for (Component component : componentList) {
                PropSheetDef envPropSheetDef = component.getEnvironmentPropSheetDef();
                PropDef propDef = envPropSheetDef.getPropDef(propertyName);
                // When the component's own sheet lacks the name, its template definition sheet is
                // consulted. Row names come only from the components' own definitions, so a name
                // that exists solely in a template never gets a row.
                if (propDef == null) {
                    PropSheetDef templatePropSheetDef = envPropSheetDef.getTemplate();
                    if (templatePropSheetDef != null) {
                        propDef = templatePropSheetDef.getPropDef(propertyName);
                    }
                }
                if (propDef != null) {
                    PropSheet propertiesForComponent = environment.getPropertiesForComponent(component);
                    PropValue propValue = propertiesForComponent.getPropValueObject(propertyName);
                    JSONObject componentData = ComponentResource.getInstance().toJSON(component);
                    componentData.put("propDef", PropDefResource.getInstance().toJSON(propDef, new JSONOutputType[0]));
                    componentData
                            .put("propValue", PropValueResource.getInstance().toJSON(propValue, new JSONOutputType[0]));
                    propertyComponents.put(componentData);
                }
            }
            propertyJson.put("components", propertyComponents);
            result.put(propertyJson);
        }
        return result;
    }

    /**
     * Writes component environment properties from a flat JSON object. For each definition the
     * bare property name is looked up first, and the componentName/property key only when the bare
     * one is absent. A bare key therefore applies to every component defining that name: with
     * {"port":"80","B/port":"90"}, component B also gets 80. Definitions with no key in the body
     * keep their stored value.
     */
    @PUT
    @Path("{environmentId}/componentProperties")
    public void saveEnvironmentComponentProperties(@PathParam("environmentId") EnvironmentParam environmentParam, String input)
            throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        Environment environment = environmentParam.getValue();
        // Permission is checked on the environment once; component access is then checked per
        // component before anything is written.
        environment.assertAction("Manage Properties");
        Application application = environment.getApplication();
        List<Component> componentList = application.getComponentList();
        for (Component component : componentList) {
            component.assertRead();
        }
        for (Component component : componentList) {
            PropSheetDef environmentPropSheetDef = component.getEnvironmentPropSheetDef();
            PropSheet propSheet = environment.getPropertiesForComponent(component);
            for (PropDef propDef : environmentPropSheetDef.getPropDefList()) {
                String propertyName = propDef.getName();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, propertyName);
                String label = null;
                if (value == null) {
                    value =
                            JSONUtilities.getStringFromJsonObject(submittedJson,
                                (component.getName() + "/" + propertyName));
                }
                if (value != null) {
                    // HTTP-based definitions also get a display label built from their allowed
                    // values; every other type ends with a null label.
                    if (propDef.getType().isHttpBased()) {
                        List<PropDefAllowedValue> allowedValues = propDef.getHttpPropInfo().getAllowedValues();
                        // Single select: the label is taken from the first allowed value equal to
                        // the submitted value, and stays null when none matches.
                        if (propDef.getType() == PropDef.PropDefType.HTTP_SELECT) {
                            for (PropDefAllowedValue allowedValue : allowedValues) {
                                if (allowedValue.getValue().equals(value)) {
                                    label = allowedValue.getLabel();
                                    break;
                                }
                            }
                        }
                        else {
                            // Other HTTP-based types: the submitted value is split on commas and
                            // each part is mapped to its label, keeping the part itself when it
                            // has no label. With allowed values a→Alpha and b→Beta, "a,c" gives
                            // the label "Alpha,c". Parts are not trimmed, so "a, b" looks up " b".
                            Map<String, String> value2label = new HashMap<String, String>();
                            for (PropDefAllowedValue allowedValue : allowedValues) {
                                value2label.put(allowedValue.getValue(), allowedValue.getLabel());
                            }
                            List<String> labels = new ArrayList<String>();
                            for (String splitVal : value.split(",")) {
                                String mappedLabel = value2label.get(splitVal);
                                if (StringUtil.isEmpty(mappedLabel)) {
                                    mappedLabel = splitVal;
                                }
                                labels.add(mappedLabel);
                            }
                            label = StringUtils.join(labels, ',');
                        }
                    }

                    PropValue propValue = null;
                    // Secure definitions go through setSecurePropValue, others through
                    // setPropValue. Both return the stored value object that then receives the
                    // label.
                    if (propDef.isSecure()) {
                        propValue = propSheet.setSecurePropValue(propDef.getName(), value);
                    }
                    else {
                        propValue = propSheet.setPropValue(propDef.getName(), value);
                    }

                    // The label is set on every write, so a non-HTTP property has any earlier
                    // label replaced by null.
                    propValue.setLabel(label);
                }
            }
        }
    }

    /**
     * For each component of the first environment's application, merges the desired inventory
     * entries of both environments and marks which side holds each one. Entries match on version
     * id and status together. If environment 1 has v1 Active and environment 2 has v1 Active and
     * v2 Active, the rows are v1 with both flags and v2 with environment2 only. A flag key is
     * written only when true, never as false.
     */
    @GET
    @Path("/{environmentId}/compareVersions/{otherId}")
    @Produces({"application/json"})
    public JSONArray getEnvironmentVersionComparison(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Application application = environment.getApplication();
        application.assertRead();
        JSONArray result = new JSONArray();
        Map<Component, List<DesiredInventoryEntry>> environmentDesired = environment.getDesiredInventoryMap();
        Map<Component, List<DesiredInventoryEntry>> otherDesired = other.getDesiredInventoryMap();
        for (Component component : application.getComponentList()) {
            component.assertRead();
            // A component absent from either inventory map counts as having no entries, so the
            // merge and the flag loops need no null checks.
            List<DesiredInventoryEntry> environmentVersions = environmentDesired.get(component);
            List<DesiredInventoryEntry> otherVersions = otherDesired.get(component);
            if (environmentVersions == null) {
                environmentVersions = new ArrayList<DesiredInventoryEntry>();
            }
            if (otherVersions == null) {
                otherVersions = new ArrayList<DesiredInventoryEntry>();
            }
            // merge the versions of both environments, skipping duplicates
            List<DesiredInventoryEntry> allVersions = new ArrayList<DesiredInventoryEntry>();
            allVersions.addAll(environmentVersions);
            for (DesiredInventoryEntry otherVersionEntry : otherVersions) {
                boolean isDuplicate = false;
                for (DesiredInventoryEntry duplicateCheck : allVersions) {
                    // The same version with a different status is not a duplicate and yields its
                    // own row.
                    if (duplicateCheck.getVersionUuid().equals(otherVersionEntry.getVersionUuid()) && duplicateCheck.getStatus().equals(otherVersionEntry.getStatus())) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (!isDuplicate) {
                    allVersions.add(otherVersionEntry);
                }
            }
            // iterate through all version and for each, determine if it is in
            // the environment's, and/or the other environment's desired inventories
            // or both
            for (DesiredInventoryEntry entry : allVersions) {
                // create the json object for this version entry
                JSONObject entryJson = new JSONObject();
                Version version = getDeployConfigFactory().getVersionForId(entry.getVersionUuid());
                String statusName = entry.getStatus();
                // Entry statuses are resolved as inventory statuses, unlike the version statuses
                // used by conditions.
                Status status = getStatusFactory().getInventoryStatus(statusName);
                entryJson.put("version", VersionResource.getInstance().toJSON(version));
                entryJson.put("status", StatusResource.getInstance().toJSON(status));
                entryJson.put("component", ComponentResource.getInstance().toJSON(component));
                for (DesiredInventoryEntry envCheck : environmentVersions) {
                    if (envCheck.getVersionUuid().equals(entry.getVersionUuid()) && envCheck.getStatus().equals(entry.getStatus())) {
                        entryJson.put("environment1", true);
                    }
                }
                for (DesiredInventoryEntry envCheck : otherVersions) {
                    if (envCheck.getVersionUuid().equals(entry.getVersionUuid()) && envCheck.getStatus().equals(entry.getStatus())) {
                        entryJson.put("environment2", true);
                    }
                }
                result.put(entryJson);
            }
        }
        return result;
    }

    /**
     * Picks at most one desired version of the component per environment for a file comparison. If
     * either environment desires more than one, only tooMany is returned. Otherwise each side's
     * single version is added when it exists: one version against none gives just
     * environment1Version, and none on both sides gives an empty object.
     */
    @GET
    @Path("/{environmentId}/compareFiles/{otherId}/{componentId}")
    @Produces({"application/json"})
    public JSONObject getEnvironmentFileComparisonForPath(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam, @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Component component = componentParam.getValue();
        Map<Component, List<DesiredInventoryEntry>> environmentDesired = environment.getDesiredInventoryMap();
        Map<Component, List<DesiredInventoryEntry>> otherDesired = other.getDesiredInventoryMap();

        List<DesiredInventoryEntry> environmentVersions = environmentDesired.get(component);
        List<DesiredInventoryEntry> otherEnvironmentVersions = otherDesired.get(component);
        if (environmentVersions == null) {
            environmentVersions = new ArrayList<DesiredInventoryEntry>();
        }
        if (otherEnvironmentVersions == null) {
            otherEnvironmentVersions = new ArrayList<DesiredInventoryEntry>();
        }
        List<Version> versions = new ArrayList<Version>();
        List<Version> otherVersions = new ArrayList<Version>();
        for (DesiredInventoryEntry inventoryEntry : environmentVersions) {
            versions.add(getDeployConfigFactory().getVersionForId(inventoryEntry.getVersionUuid()));
        }
        for (DesiredInventoryEntry inventoryEntry : otherEnvironmentVersions) {
            otherVersions.add(getDeployConfigFactory().getVersionForId(inventoryEntry.getVersionUuid()));
        }
        JSONObject versionJsonObject = new JSONObject();
        if (versions.size() > 1 || otherVersions.size() > 1) {
            versionJsonObject.put("tooMany", true);
        }
        else {
            if (versions.size() > 0) {
                versionJsonObject.put("environment1Version", VersionResource.getInstance().toJSON(versions.get(0)));
            }
            if (otherVersions.size() > 0) {
                versionJsonObject.put("environment2Version", VersionResource.getInstance().toJSON(otherVersions.get(0)));
            }
        }
        return versionJsonObject;
    }

    /**
     * Compares the active property values of one component in two environments: one row per
     * property name found on either side, sorted by name. A null sheet counts as having no
     * properties. When one side lacks a name, its map returns null, and the jettison put with a
     * null value leaves that environmentN key out of the row.
     */
    @GET
    @Path("/{environmentId}/compareProperties/{otherId}/{componentId}")
    @Produces({"application/json"})
    public JSONArray getEnvironmentPropertyComparison(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam, @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Component component = componentParam.getValue();
        PropSheet environmentProps = environment.getActivePropsForComponent(component);
        PropSheet otherProps = other.getActivePropsForComponent(component);
        // collect the unique property names of both environments
        List<String> propNames = new ArrayList<String>();
        Map<String, String> envPropMap = new HashMap<String, String>();
        Map<String, String> otherPropMap = new HashMap<String, String>();
        if (environmentProps != null) {
            for (String name : environmentProps.getPropValueNames()) {
                if (!propNames.contains(name)) {
                    propNames.add(name);
                }
                envPropMap.put(name, environmentProps.getSafePropValue(name));
            }
        }
        if (otherProps != null) {
            for (String name : otherProps.getPropValueNames()) {
                if (!propNames.contains(name)) {
                    propNames.add(name);
                }
                otherPropMap.put(name, otherProps.getSafePropValue(name));
            }
        }
        Collections.sort(propNames);
        JSONArray result = new JSONArray();
        for (String propName : propNames) {
            JSONObject propJson = new JSONObject();
            propJson.put("name", propName);
            propJson.put("environment1Value", envPropMap.get(propName));
            propJson.put("environment2Value", otherPropMap.get(propName));
            result.put(propJson);
        }
        return result;
    }

    /**
     * Returns the getAllPropertiesJSONForEnvironment output for each requested environment, keyed
     * by environment id. The size limit is checked before any id is resolved. Naming the same
     * environment twice yields one key, written twice.
     */
    @GET
    @Path("/allProperties")
    @Produces({"application/json"})
    public JSONObject getAllPropertiesForEnvironments(@Required @Description("List of environment ids that the user wants to get the properties of.") @QueryParam("id") List<EnvironmentParam> environmentParams)
            throws Exception {
        if (environmentParams.size() > MAX_ENVIRONMENT_COMPARISON_ENVIRONMENTS) {
            throw new TranslatableException("You cannot fetch more than " + MAX_ENVIRONMENT_COMPARISON_ENVIRONMENTS +
                    " environments-worth of properties at a time");
        }

        JSONObject resultJson = new JSONObject();
        for (EnvironmentParam param : environmentParams) {
            Environment environment = param.getValue();
            UUID id = environment.getId();
            resultJson.put(id.toString(), getAllPropertiesJSONForEnvironment(environment));
        }
        return resultJson;
    }

    /**
     * Single-environment form of /allProperties: the same object, without the id key wrapped
     * around it.
     */
    @GET
    @Path("/{environmentId}/allProperties")
    @Produces({"application/json"})
    public JSONObject getAllPropertiesForEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        return getAllPropertiesJSONForEnvironment(environment);
    }

    @GET
    @Path("/{environmentId}/resources")
    @Produces({"application/json"})
    public JSONArray getEnvironmentResourceTree(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        // Switching the Hibernate session to COMMIT flush mode stops automatic flushes before
        // queries for the rest of this session, not just this call. Pending changes are written
        // only at commit.
        UDTxManagerLookup.get().getSession().setFlushMode(FlushMode.COMMIT);
        Environment environment = environmentParam.getValue();
        List<Resource> resourceList = environment.getBaseResources();
        List<Resource> finResList = new ArrayList<Resource>();
        // Unreadable base resources are silently left out here, whereas other endpoints assert
        // read and fail.
        for (Resource resource : resourceList) {
            if (resource.hasRead()) {
                finResList.add(resource);
            }
        }
        return ResourceResource.getInstance().formResourceTree(finResList, false);
    }

    /**
     * Attaches one existing resource as a base resource. Only the environment's Manage Base
     * Resources permission is checked here, and ResourceParam resolves the resource.
     */
    @POST
    @Path("/{environmentId}/resources/{resourceId}")
    public void addEnvironmentResource(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("resourceId") ResourceParam resourceParam) {
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Base Resources");
        Resource resource = resourceParam.getValue();
        environment.addBaseResource(resource);
    }

    /**
     * The body is a JSON array of resource id strings. Each is resolved through a new
     * ResourceParam and attached in order, so a bad id fails after the earlier ones have already
     * been added within the request.
     */
    @POST
    @Path("/{environmentId}/resources")
    public void addEnvironmentResources(@PathParam("environmentId") EnvironmentParam environmentParam, String requestBody)
            throws Exception {
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Base Resources");
        JSONArray submittedJson = new JSONArray(requestBody);
        for (int i = 0; i < submittedJson.length(); i++) {
            String resourceIdString = submittedJson.getString(i);
            ResourceParam resourceParam = new ResourceParam(resourceIdString);
            Resource resource = resourceParam.getValue();
            environment.addBaseResource(resource);
        }
    }

    @DELETE
    @Path("/{environmentId}/resources/{resourceId}")
    public void removeEnvironmentResource(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("resourceId") ResourceParam resourceParam) {
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Base Resources");
        Resource resource = resourceParam.getValue();
        environment.removeBaseResource(resource);
    }

    /**
     * Wraps the single component in a list to reuse getResourcesForComponents. Read access is
     * asserted per resource, so one unreadable resource fails the whole request.
     */
    @GET
    @Path("/{environmentId}/resourcesForComponent/{componentId}")
    @Produces({"application/json"})
    public JSONArray getEnvironmentResourcesForComponent(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        JSONArray resourceJsonArray = new JSONArray();
        List<Component> components = new ArrayList<Component>();
        components.add(component);
        for (Resource resource : environment.getResourcesForComponents(components)) {
            resource.assertRead();
            resourceJsonArray.put(ResourceResource.getInstance().toJSON(resource, JSONOutputType.BASIC));
        }
        return resourceJsonArray;
    }

    /**
     * Returns each resource mapped to the component in this environment, with its current
     * inventory entries under an inventory key. The map's key order decides the output order.
     */
    @GET
    @Path("/{environmentId}/{componentId}/currentInventory")
    @Produces({"application/json"})
    public JSONArray getCurrentInventoryForEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        JSONArray result = new JSONArray();
        Map<Resource, List<ResourceInventoryEntry>> resourceMap =
                getEnvironmentFactory().getCurrentResourceInventoryMapForComponent(environment, component);
        for (Resource resource : resourceMap.keySet()) {
            resource.assertRead();
            JSONObject resourceObj = ResourceResource.getInstance().toJSON(resource, JSONOutputType.BASIC);
            JSONArray inventory = new JSONArray();
            for (ResourceInventoryEntry inventoryEntry : resourceMap.get(resource)) {
                JSONObject inventoryEntryObj = InventoryResource.toJSON(inventoryEntry);
                inventory.put(inventoryEntryObj);
            }
            resourceObj.put("inventory", inventory);
            result.put(resourceObj);
        }
        return result;
    }

    /**
     * Same lookup as resourcesForComponent, but only resources that are active and whose resolved
     * agent is online are returned.
     */
    @GET
    @Path("/{environmentId}/executableResourcesForComponent/{componentId}")
    @Produces({"application/json"})
    public JSONArray getEnvironmentExecutableResourcesForComponent(
            @PathParam("environmentId") EnvironmentParam environmentParam, @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        JSONArray resourceJsonArray = new JSONArray();
        List<Component> components = new ArrayList<Component>();
        components.add(component);
        for (Resource resource : environment.getResourcesForComponents(components)) {
            resource.assertRead();
            Agent agent = resource.resolveAgent();
            if (resource.isActive() && agent.isOnline()) {
                resourceJsonArray.put(ResourceResource.getInstance().toJSON(resource, JSONOutputType.BASIC));
            }
        }
        return resourceJsonArray;
    }

    /**
     * Lists resources that lack desired versions. Unlike the other compliancy endpoints, the
     * report itself runs as the caller. Only each resource lookup happens as the system user,
     * after which read access is asserted as the caller. Resources with no missing versions are
     * left out, and children holds the compliancy entries.
     */
    @GET
    @Path("/{environmentId}/noncompliantResources")
    @Produces({"application/json"})
    public JSONArray getEnvironmentNoncompliantResources(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        CompliancyReport report = new EnvironmentCompliancyReport(environment);
        report.run();
        JSONArray result = new JSONArray();
        Set<String> resourceIds = report.getNoncompliantResources();
        for (String resourceId : resourceIds) {
            // get the resource as the system user so the lookup doesn't fail
            // due to security permissions
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            Resource resource;
            try {
                // The noncompliant set holds ids as strings, so each is parsed back to a UUID. The
                // user swap covers only this lookup.
                resource = getResourceFactory().getResourceForId(UUID.fromString(resourceId));
            }
            finally {
                UserLookup.setUser(currentUser);
            }
            resource.assertRead();
            JSONObject resourceJsonObject =
                    ResourceResource.getInstance().toJSON(resource, JSONOutputType.BASIC, JSONOutputType.SECURITY);

            List<CompliancyEntry> entries = report.getMissingVersionsForResource(resourceId);
            if (entries.size() > 0) {
                resourceJsonObject.put("children",
                    CompliancyEntryResource.getInstance().toJSON(entries, new JSONOutputType[0]));
                result.put(resourceJsonObject);
            }

        }
        return result;
    }

    /**
     * Ungrouped form, equivalent to /latestDesiredInventory/false.
     */
    @GET
    @Path("/{environmentId}/latestDesiredInventory/")
    @Produces({"application/json"})
    public JSONArray getLatestDesiredInventory(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        return getAllLatestDesiredInventory(environmentParam, false);
    }

    /**
     * Returns the environment's desired inventory entries, skipping entries for the application
     * itself and for components no longer in its component list. With groupVersions false, each
     * entry is one element. With groupVersions true, the first entry per component is the element
     * and later ones go into its additionalVersions array: entries A:v1, B:v1, A:v2 become [A:v1
     * with additionalVersions [A:v2], B:v1].
     */
    @GET
    @Path("/{environmentId}/latestDesiredInventory/{groupVersions}")
    @Produces({"application/json"})
    public JSONArray getAllLatestDesiredInventory(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("groupVersions") Boolean groupVersions) throws Exception {
        Environment environment = environmentParam.getValue();
        JSONArray result = new JSONArray();
        JSONObject cachedResults = null;
        if (groupVersions) {
            // Holds one JSON object per component id while grouping. Meanwhile, result collects
            // the component ids in first-seen order.
            cachedResults = new JSONObject();
        }
        List<DesiredInventoryEntry> entries =
                InventoryService.getInstance().getDesiredEntriesForEnvironment(environment.getId().toString());
        for (DesiredInventoryEntry entry : entries) {
            // Skip inventory entries for the application itself.
            if (entry.getComponentUuid().equals(environment.getApplication().getId())) {
                continue;
            }
            JSONObject entryJson = DesiredInventoryResource.toJSON(entry);
            // get the component as the system user so the lookup doesn't fail
            // due to security permissions
            SecurityUser currentUser = UserLookup.getUser();
            // The swap covers only the component lookup and reading its id. The caller is back in
            // place before the active property sheet is read.
            UserLookup.setUser(UserLookup.getSystemUser());
            Component component;
            String compId;
            try {
                component = getComponentFactory().getComponentForId(entry.getComponentUuid());
                compId = component.getId().toString();
            }
            finally {
                UserLookup.setUser(currentUser);
            }
            PropSheet propSheet = environment.getActivePropsForComponent(component);
            if (propSheet != null) {
                // propVersion is the relative version of the component's active property sheet in
                // this environment. It is present only when such a sheet exists.
                entryJson.put("propVersion", propSheet.getPersistenceData().getRelativeVersion());
            }
            if (environment.getApplication().getComponentList().contains(component)) {
                if (groupVersions) {
                    if (cachedResults.has(compId)) {
                        JSONObject cachedEntry = cachedResults.getJSONObject(compId);
                        JSONArray cachedArray = null;
                        if (cachedEntry.has("additionalVersions")) {
                            cachedArray = cachedEntry.getJSONArray("additionalVersions");
                        }
                        else {
                            cachedArray = new JSONArray();
                        }
                        // Later entries for the same component are appended to the first entry's
                        // additionalVersions array, which is created on first need.
                        cachedArray.put(entryJson);
                        cachedEntry.put("additionalVersions", cachedArray);
                        cachedResults.put(compId, cachedEntry);
                    }
                    else {
                        cachedResults.put(compId, entryJson);
                        // Only the id goes into result here; it is replaced by the grouped object
                        // after the loop.
                        result.put(compId);
                    }
                }
                else {
                    result.put(entryJson);
                }
            }
        }
        if (groupVersions) {
            // toJSONArray returns the objects for the ids in result, in that order. Jettison
            // returns null when the name array is empty, which the next check turns into an empty
            // array.
            result = cachedResults.toJSONArray(result);
        }
        if (result == null) {
            result = new JSONArray();
        }
        return result;
    }

    /**
     * Returns all desired inventory entries of the environment, without the application and
     * component filtering done by latestDesiredInventory.
     */
    @GET
    @Path("/{environmentId}/desiredInventory")
    @Produces({"application/json"})
    public JSONArray getDesiredInventoryByEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        List<DesiredInventoryEntry> entries =
                InventoryService.getInstance().getDesiredEntriesForEnvironment(environment.getId().toString());
        return DesiredInventoryResource.toJSON(entries);
    }

    /**
     * Returns the existing values of the component's environment properties in this environment.
     */
    @GET
    @Path("/{environmentId}/mappingProperties/{componentId}")
    @Produces({"application/json"})
    public JSONObject getPropertiesForMapping(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        PropSheet propSheet = environment.getPropertiesForComponent(component);
        JSONObject result = new JSONObject();
        JSONArray properties = new JSONArray();
        for (PropDef property : component.getEnvironmentPropSheetDef().getPropDefList()) {
            PropValue existingValue = propSheet.getPropValueObject(property.getName());
            // Definitions with no stored value are skipped, so the array can be shorter than the
            // definition list.
            if (existingValue != null) {
                properties.put(PropValueResource.getInstance().toJSON(existingValue, new JSONOutputType[0]));
            }
        }
        result.put("properties", properties);
        return result;
    }

    /**
     * Unlike saveEnvironmentComponentProperties, this writes every definition of the component.
     * That includes definitions whose key is absent from the body: they get whatever the JSON
     * lookup returned instead of keeping their stored value. The response is an empty object.
     */
    @PUT
    @Path("/{environmentId}/mappingProperties/{componentId}")
    @Produces({"application/json"})
    public JSONObject savePropertiesForMapping(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam, String input) throws JSONException, IOException {
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Properties");
        environment.getApplication().assertRead();
        Component component = componentParam.getValue();
        PropSheet propSheet = environment.getPropertiesForComponent(component);
        PropSheetDef propSheetDef = component.getEnvironmentPropSheetDef();
        // put, not post
        JSONObject submittedJson = new JSONObject(input);
        for (PropDef property : propSheetDef.getPropDefList()) {
            String submittedValue = JSONUtilities.getStringFromJsonObject(submittedJson, property.getName());
            if (property.isSecure()) {
                propSheet.setSecurePropValue(property.getName(), submittedValue);
            }
            else {
                propSheet.setPropValue(property.getName(), submittedValue);
            }
        }
        return new JSONObject();
    }

    /**
     * Reports required properties that have no value, in two lists: environmentData per component
     * of the application, and resourceData per resource mapped to those components.
     */
    @GET
    @Path("/{environmentId}/validateProperties")
    @Produces({"application/json"})
    public JSONObject getEnvironmentPropertyValidation(@PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        application.assertRead();
        JSONObject result = new JSONObject();
        Map<String, Component> name2Component = application.getComponentMap();
        JSONArray componentsJson = getAllMissingEnvironmentProperties(environment, name2Component);
        result.put("environmentData", componentsJson);

        JSONArray resources = getAllMissingResourceProperties(environment, new ArrayList<Component>(name2Component.values()));
        result.put("resourceData", resources);
        return result;
    }

    /**
     * Each query's IN list holds at most 500 sheet definitions; 1203 definitions run as three
     * queries over [0,500), [500,1000) and [1000,1203). An empty input issues no query and returns
     * an empty map. A sheet definition with no property definitions gets no key, so callers must
     * test for null.
     */
    Map<UUID, Set<PropDef>> materializePropDefsForPropSheetDef(List<PropSheetDef> psds) {
        // Load the property definitions of all given sheet definitions in batches of 500,
        // grouped by the id of their sheet definition.
        Map<UUID, Set<PropDef>> result = new HashMap<UUID, Set<PropDef>>();
        Session sess = UDTxManagerLookup.get().getSession();
        int end = psds.size();
        int curLoc = 0;
        while(curLoc < end) {
            // subList is a view of psds, bounded by end so the last batch can be shorter.
            List<PropSheetDef> curBatch = psds.subList(curLoc, Math.min(curLoc+500, end));
            Criteria crit = sess.createCriteria(PropDef.class);
            crit.add(Restrictions.in("propSheetDef", curBatch));

            @SuppressWarnings("unchecked")
            List<PropDef> pds = crit.list();
            for (PropDef pd : pds) {
                PropSheetDef curPropSheetDef = pd.getPropSheetDef();
                UUID id = curPropSheetDef.getId();
                Set<PropDef> curPds = result.get(id);
                if (curPds == null) {
                    curPds = new HashSet<PropDef>();
                    result.put(id, curPds);
                }
                curPds.add(pd);
            }

            // Advances by the same bound used for the batch, so the loop ends exactly at end.
            curLoc = Math.min(curLoc+500, end);
        }

        return result;
    }

    /**
     * Creates or updates an environment from one JSON body. existingId selects update; otherwise
     * the source is chosen in this order: copyId, blueprintId, cloudBlueprint, an environment
     * template of the application's template, or a plain environment. Settings then come from the
     * template when there is one, and from the body otherwise. External environment data is saved,
     * and the basic and linked views are returned.
     */
    @PUT
    @Produces({"application/json"})
    public JSONObject saveEnvironment(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        Application application = getApplicationFactory().getApplicationForId(applicationId);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String color = JSONUtilities.getStringFromJsonObject(submittedJson, "color");
        if (color == null) {
            // An absent color defaults to white.
            color = "#ffffff";
        }
        Boolean requireApprovals = JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireApprovals");
        // A missing or null flag becomes false; the same holds for noSelfApprovals and
        // lockSnapshots.
        requireApprovals = Boolean.TRUE.equals(requireApprovals);
        Boolean noSelfApprovals = JSONUtilities.getBooleanFromJsonObject(submittedJson, "noSelfApprovals");
        noSelfApprovals = Boolean.TRUE.equals(noSelfApprovals);
        String exemptProcessIds = JSONUtilities.getStringFromJsonObject(submittedJson, "exemptProcesses");
        Boolean lockSnapshots = JSONUtilities.getBooleanFromJsonObject(submittedJson, "lockSnapshots");
        lockSnapshots = Boolean.TRUE.equals(lockSnapshots);
        String snapshotLockTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "snapshotLockType");

        // optInt yields 0 when the key is absent, so absent retention values are stored as 0 on
        // the non-template path.
        Integer snapshotDaysToKeep = submittedJson.optInt("snapshotDaysToKeep", 0);

        Integer cleanupDaysToKeep = submittedJson.optInt("cleanupDaysToKeep", 0);

        Integer cleanupCountToKeep = submittedJson.optInt("cleanupCountToKeep", 0);

        // Both cleanup switches default to true when absent.
        boolean enableProcessHistoryCleanup = submittedJson.optBoolean("enableProcessHistoryCleanup", true);

        boolean useSystemDefaultDays = submittedJson.optBoolean("useSystemDefaultDays", true);

        // Left null when absent; the history rule further down decides what null means.
        Long historyDaysToKeep = JSONUtilities.getLongFromJsonObject(submittedJson, "historyCleanupDaysToKeep");

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        UUID blueprintId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "blueprintId");
        UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");

        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        // template to use when creating environment.
        UUID templateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");

        // Not normalized like the other flags, so whatever the lookup returns is passed to
        // setRequireSnapshot unchanged.
        Boolean requireSnapshot = JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireSnapshot");

        boolean useTemplate = false;
        EnvironmentTemplate envTemplate = null;
        Integer templateVersion = null;

        // check to see if application has a template attached
        if (application.getApplicationTemplateId() != null) {
            // The environment template is resolved against the application template, preferring
            // templateId over templateName. useTemplate records whether one was found, for the
            // security resource created below.
            ApplicationTemplate appTemplate = application.getApplicationTemplate();

            // get templateId or templateName if any.
            envTemplate = getEnvironmentTemplate(appTemplate, templateId, templateName);

            if (envTemplate != null) {
                useTemplate = true;
                // check to see if appTemplate is tracking Trunk.
                if (application.getApplicationTemplateVersion().intValue() == -1) {
                    templateVersion = -1;
                }
                else {
                    templateVersion = envTemplate.getPersistenceData().getRelativeVersion();
                }
            }
        }

        Environment environment = null;
        if (existingId != null) {
            // Update path: only the name, the template version and the team mappings change here.
            // Description and the remaining settings are applied after the branches, as for new
            // environments. envTemplate is replaced by the environment's own template, so a
            // template named in the body cannot change it.
            environment = getEnvironmentFactory().getEnvironmentForId(existingId);
            environment.assertAction("Edit Basic Settings");
            environment.setName(name);
            envTemplate = environment.getEnvironmentTemplate();
            if (envTemplate != null) {
                envTemplate.assertRead();
                environment.setEnvironmentTemplateVersion(templateVersion);
            }

            saveTeamMappings(environment, teamMappings);
        }
        else {
            // A new security resource is created first, and the team mappings are attached to it
            // before the environment itself exists.
            SecurityResource secResource = getEnvironmentFactory().createResourceForSecured(Environment.class, name, useTemplate);
            createTeamMappings(secResource, teamMappings);

            if (copyId != null) {
                // Copy path: the new environment takes its template from the source environment.
                // Because copyId is set, its template properties are not overwritten from the body
                // later.
                Environment original = getEnvironmentFactory().getEnvironmentForId(copyId);
                environment = getEnvironmentFactory().createEnvironment(name, original, secResource);
                envTemplate = environment.getEnvironmentTemplate();
            }
            // check if the new environment is from a blueprint
            else if (blueprintId != null) {
                // Blueprint path: the blueprint and base resource are resolved by id, then
                // CloudEnvironmentHelper provisions using the whole request body.
                UUID baseResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "baseResourceId");
                ResourceTemplate template = getResourceTemplateFactory().getResourceTemplateForId(blueprintId);
                Resource baseResource = getResourceFactory().getResourceForId(baseResourceId);
                environment =
                        getEnvironmentFactory().createEnvironment(name, application, template, baseResource, secResource);
                CloudEnvironmentHelper.getInstance().provision(environment, template, submittedJson);
            }
            else {
                String cloudBlueprint = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");
                // check if the new environment is from a pattern
                if (cloudBlueprint != null) {
                    // Pattern path: createCloudEnvironment commits the new environment and submits
                    // a process request before returning.
                    environment = createCloudEnvironment(submittedJson, application, teamMappings, secResource);
                }
                else {
                    // check for environment template
                    if (envTemplate != null) {

                        String appName = application.getName();
                        UUID baseResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "baseResourceId");

                        // The base resource is taken from baseResourceId when given. Otherwise it
                        // is looked up by the application's name, and created under that name when
                        // no such resource exists.
                        Resource appResource = null;
                        if (baseResourceId != null) {
                            appResource = getResourceFactory().getResourceForId(baseResourceId);
                        }
                        else {
                            appResource = getResourceFactory().getResourceForName(appName, null, null);
                        }

                        if (appResource == null) {
                            SecurityResource resourceSecResource =
                                    getResourceFactory().createResourceForSecured(Resource.class, appName);
                            appResource = getResourceFactory().createResource(appName, null, resourceSecResource);
                        }

                        // The caller is captured, and the Manage Environments check runs as the
                        // caller before the swap to the system user inside the try. Creation from
                        // the template then happens as the system user, and the caller is restored
                        // in finally.
                        SecurityUser user = UserLookup.getUser();
                        ResourceTemplate envTempResourceTemplate;
                        //Management of Environments is an application permission.
                        application.assertAction("Manage Environments");
                        try {
                            // create the environment from the template as the system user
                            UserLookup.setUser(UserLookup.getSystemUser());

                            envTempResourceTemplate = envTemplate.getResourceTemplate();
                            environment =
                                    getEnvironmentFactory().createEnvironment(name, application, envTempResourceTemplate, appResource,
                                        secResource, envTemplate);
                            // The template version is set while still running as the system user,
                            // right after creation.
                            environment.setEnvironmentTemplateVersion(templateVersion);
                        }
                        finally {
                            UserLookup.setUser(user);
                        }

                        // Provisioning runs after the caller is restored.
                        CloudEnvironmentHelper.getInstance().provision(environment, envTempResourceTemplate, submittedJson);
                    }
                    else {
                        environment = getEnvironmentFactory().createEnvironment(name, application, secResource);
                    }

                }
            }
        }
        // The description from the body applies on every path, including updates.
        environment.setDescription(description);

        // Template path: template settings override anything sent in the body. The body's template
        // properties are stored, except for a copy, whose template properties came from its
        // source.
        if (envTemplate != null) {
            envTemplate.assertRead();
            if (copyId == null) {
                setEnvironmentTemplatePropertiesFromJson(environment, envTemplate, submittedJson);
            }
            fillEnvironmentSettingsFromEnvironmentTemplate(envTemplate, environment);
        }
        else {
            environment.setColor(color);
            environment.setRequireApprovals(requireApprovals);
            environment.setNoSelfApprovals(noSelfApprovals);
            environment.setLockSnapshots(lockSnapshots);
            environment.setRequireSnapshot(requireSnapshot);
            // An empty or absent lock type clears it. Any other string must be an exact
            // SnapshotLockType constant name, or valueOf throws IllegalArgumentException.
            if (StringUtils.isEmpty(snapshotLockTypeString)) {
                environment.setSnapshotLockType(null);
            }
            else {
                environment.setSnapshotLockType(Snapshot.SnapshotLockType.valueOf(snapshotLockTypeString));
            }
            // An absent exemptProcesses key leaves the list untouched. An empty string clears it,
            // since splitting "" yields one empty id that matches no process. "a,b" exempts the
            // application's processes with ids a and b; unknown ids are ignored.
            if (exemptProcessIds != null) {
                environment.clearExemptProcesses();
                for (ApplicationProcess process : application.getApplicationProcessList()) {
                    for (String processId : exemptProcessIds.split(",")) {
                        if (process.getId().toString().equals(processId)) {
                            environment.addExemptProcess(process);
                        }
                    }
                }
            }

            environment.setSnapshotDaysToKeep(snapshotDaysToKeep);
            environment.setCleanupDaysToKeep(cleanupDaysToKeep);
            environment.setCleanupCountToKeep(cleanupCountToKeep);
            // History retention: a value in the body is always stored. With no value and a
            // negative stored value, 365 is stored; with no value and a non-negative stored value,
            // nothing changes. So stored -1 with absent input gives 365, and stored 30 with absent
            // input keeps 30.
            Long prevHistoryDaysToKeep = environment.getHistoryDaysToKeep();
            // Prevent negative history clean up
            if (historyDaysToKeep == null && prevHistoryDaysToKeep < 0) {
                historyDaysToKeep = 365L;
                environment.setHistoryDaysToKeep(historyDaysToKeep);
            }
            else if (historyDaysToKeep != null) {
                environment.setHistoryDaysToKeep(historyDaysToKeep);
            }

            environment.setEnableProcessHistoryCleanup(enableProcessHistoryCleanup);
            environment.setUseSystemDefaultDays(useSystemDefaultDays);
        }

        // Runs on every path, including updates, and does nothing when the body has no
        // externalEnvironment object.
        saveExternalEnvironmentData(submittedJson, environment);
        return toJSON(environment, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * Copies the body's values into the environment's template property sheet, following the
     * template's property sheet definition, through PropSheetResource.
     */
    public void setEnvironmentTemplatePropertiesFromJson(Environment environment, EnvironmentTemplate envTemplate, JSONObject json)
            throws Exception {
        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        PropSheetDef templatePropSheetDef = envTemplate.getPropSheetDef();
        PropSheetResource.getInstance().setTemplateBasedPropSheetValuesFromJson(templatePropSheet, templatePropSheetDef, json);
    }

    /**
     * Copies cleanup and history retention, color, approval, snapshot lock and require-snapshot
     * settings from the template. Exempt processes are added to whatever the environment already
     * has; nothing is cleared. enableProcessHistoryCleanup, useSystemDefaultDays and
     * snapshotDaysToKeep are not copied.
     */
    private void fillEnvironmentSettingsFromEnvironmentTemplate(EnvironmentTemplate envTemplate, Environment environment) {
        environment.setCleanupCountToKeep(envTemplate.getCleanupCountToKeep());
        environment.setCleanupDaysToKeep(envTemplate.getCleanupDaysToKeep());
        environment.setHistoryDaysToKeep(envTemplate.getHistoryDaysToKeep());

        environment.setColor(envTemplate.getColor());
        environment.setLockSnapshots(envTemplate.isLockSnapshots());
        environment.setRequireApprovals(envTemplate.isRequireApprovals());
        environment.setNoSelfApprovals(envTemplate.isNoSelfApprovals());
        environment.setSnapshotLockType(envTemplate.getSnapshotLockType());
        environment.setRequireSnapshot(envTemplate.isRequireSnapshot());

        for (ApplicationProcess process : envTemplate.getExemptProcesses()) {
            environment.addExemptProcess(process);
        }

    }

    /**
     * Records an external environment only when the body holds an externalEnvironment object and
     * some pattern integration provider's URL prefixes its blueprintURL. The comparison ignores
     * letter case, so a provider URL that differs from the blueprint URL only in case still
     * matches. The first matching provider wins, and with no match nothing is stored.
     */
    private void saveExternalEnvironmentData(JSONObject submittedJson, Environment environment) {
        JSONObject externalEnvironmentJson =
                JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "externalEnvironment");
        if (externalEnvironmentJson != null) {
            String externalId = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "id");
            String externalName = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "name");
            String extBlueprintId = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "blueprintId");
            String extBlueprintVersion = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "blueprintVersion");
            String extBlueprintName = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "blueprintName");
            String extBlueprintURL = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "blueprintURL");
            String extConfigId = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "configId");
            String extConfigVersion = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "configVersion");
            String extConfigName = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "configName");
            JSONObject parameters = JSONUtilities.getJsonObjectFromJsonObject(externalEnvironmentJson, "parameters");

            PatternIntegrationProvider integrationProvider = null;
            List<PatternIntegrationProvider> allProviders = getPatternIntegrationProviderFactory().getAllIntegrationProviders();
            for (PatternIntegrationProvider provider : allProviders) {
                if (extBlueprintURL.toLowerCase().startsWith(provider.getUrl().toLowerCase())) {
                    integrationProvider = provider;
                    break;
                }
            }
            if (integrationProvider != null) {
                getExternalEnvironmentFactory().createExternalEnvironment(externalId, externalName, integrationProvider,
                    environment, extBlueprintId, extBlueprintVersion, extBlueprintName, extBlueprintURL, extConfigId,
                    extConfigVersion, extConfigName, parameters);
            }
        }

    }

    /**
     * Runs the pattern application process registered for cloudBlueprintLocation against an
     * existing environment. The request sent to submitProcessRequest carries the environment id,
     * the whole body as properties, and the process id. The caller's user is put back in finally,
     * whatever submitProcessRequest leaves current. Returns the environment's basic view.
     */
    @PUT
    @Path("/{environmentId}/apply")
    @Produces({"application/json"})
    public JSONObject applyToEnvironment(String input, @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Properties");
        environment.assertAction("Manage Base Resources");
        Application application = environment.getApplication();
        application.assertRead();
        JSONObject submittedJson = new JSONObject(input);
        String blueprintLocation = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprintLocation");
        String blueprintName = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");

        PatternApplicationProcess patternApplicationProcess =
                getPatternApplicationProcessFactory().getPatternApplicationProcess(application, blueprintLocation);
        // When no process exists for the location, the failure message names cloudBlueprint, not
        // the location.
        if (patternApplicationProcess == null) {
            throw new TranslatableException("Application process not found for blueprint '%s'", blueprintName);
        }

        ApplicationParam applicationParam = new ApplicationParam(application);

        JSONObject applicationProcessRequestJson = new JSONObject();
        applicationProcessRequestJson.put("environmentId", environment.getId().toString());
        applicationProcessRequestJson.put("properties", submittedJson);
        applicationProcessRequestJson.put("applicationProcessId", patternApplicationProcess.getId().toString());

        SecurityUser currentUser = UserLookup.getUser();

        try {
            JSONObject result =
                    ApplicationResource.getInstance().submitProcessRequest(applicationParam,
                        applicationProcessRequestJson.toString());

            if (log.isDebugEnabled()) {
                log.debug("Running application process request: "
                        + JSONUtilities.getStringFromJsonObject(result, "requestId"));
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        return toJSON(environment, JSONOutputType.BASIC);
    }

    /**
     * Creates a plain environment, commits it, then submits the pattern application process for
     * cloudBlueprintLocation, as applyToEnvironment does. When the provider lookup returns null,
     * the method ends in the TranslatableException at the bottom without creating anything.
     */
    private Environment createCloudEnvironment(JSONObject submittedJson, Application application, JSONArray teamMappings,
            SecurityResource secResource) throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        String blueprintLocation = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprintLocation");
        String blueprintName = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");

        UUID integrationProviderId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "integrationProviderId");

        PatternIntegrationProvider integrationProvider =
                getPatternIntegrationProviderFactory().getIntegrationProviderForId(integrationProviderId);
        Environment environment = null;
        if (integrationProvider != null) {
            TxManager txman = UDTxManagerLookup.get();

            environment = getEnvironmentFactory().createEnvironment(name, application, secResource);

            // commit the new environment before submitting the process request
            txman.commitAndBegin();

            try {
                PatternApplicationProcess patternApplicationProcess =
                        getPatternApplicationProcessFactory().getPatternApplicationProcess(application, blueprintLocation);
                if (patternApplicationProcess == null) {
                    throw new TranslatableException("Application process not found for blueprint '%s'", blueprintName);
                }

                ApplicationParam applicationParam = new ApplicationParam(application);

                JSONObject applicationProcessRequestJson = new JSONObject();
                applicationProcessRequestJson.put("environmentId", environment.getId().toString());
                applicationProcessRequestJson.put("properties", submittedJson);
                applicationProcessRequestJson.put("applicationProcessId", patternApplicationProcess.getId().toString());

                SecurityUser currentUser = UserLookup.getUser();

                try {
                    JSONObject result =
                            ApplicationResource.getInstance().submitProcessRequest(applicationParam,
                                applicationProcessRequestJson.toString());

                    if (log.isDebugEnabled()) {
                        log.debug("Running application process request: "
                                + JSONUtilities.getStringFromJsonObject(result, "requestId"));
                    }
                }
                finally {
                    UserLookup.setUser(currentUser);
                }

                return environment;
            }
            catch (Exception ex) {
                // The earlier commit already made the environment durable, so a rollback would not
                // remove it. Instead it is deleted, and that deletion is committed before the
                // exception is rethrown.
                getEnvironmentFactory().deleteEnvironment(environment);
                txman.commitAndBegin();
                throw ex;
            }
        }
        throw new TranslatableException("Failed to get cloud connection.");
    }

    /**
     * Accessor returning the instance from UDeployServer.getInstance.
     */
    protected UDeployServer getUDeployServer() {
        return UDeployServer.getInstance();
    }

    /**
     * Returns, in the component's own order and in basic form, the versions this environment
     * accepts as decided by canAcceptVersion.
     */
    @GET
    @Path("{environmentId}/versions/{componentId}")
    @Produces({"application/json"})
    public JSONArray getComponentVersionsForEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam compParam) throws Exception {
        Environment env = environmentParam.getValue();
        Component comp = compParam.getValue();
        List<Version> compVersions = comp.getVersionList();
        List<Version> result = new ArrayList<Version>();
        for (Version version : compVersions) {
            if (env.canAcceptVersion(version)) {
                result.add(version);
            }
        }
        return VersionResource.getInstance().toJSON(result, new JSONOutputType[] {JSONOutputType.BASIC});
    }

    /**
     * Replaces all version conditions with those in the body: an array of arrays of status names,
     * each inner array becoming one condition. One condition's names, joined with commas, may not
     * exceed 255 characters. Names of length 100, 100 and 54 give 254 characters plus 2 commas,
     * 256, and fail on the third name.
     */
    @PUT
    @Path("{environmentId}/conditions")
    public void saveEnvironmentConditions(@PathParam("environmentId") EnvironmentParam environmentParam, String input)
            throws Exception {
        Environment environment = environmentParam.getValue();
        environment.assertAction("Edit Basic Settings");
        environment.getApplication().assertRead();
        // The body is read through IO into text before parsing. Existing conditions are cleared
        // before any new one is validated.
        JSONArray submittedJson = new JSONArray(IO.readText(IO.reader(input)));
        environment.clearEnvironmentVersionConditions();
        for (int j = 0; j < submittedJson.length(); j++) {
            List<Status> statusList = new ArrayList<Status>();
            JSONArray statuses = submittedJson.getJSONArray(j);
            int commas = statuses.length() - 1;
            int characters = 0;
            for (int k = 0; k < statuses.length(); k++) {
                String statusName = statuses.getString(k);
                characters += statusName.length();
                // The full comma count is added from the first name on, so each check measures the
                // names seen so far plus every separator the final joined string will need.
                if (characters + commas > 255) {
                    throw new TranslatableException(
                            "Too many characters. Please provide a list of statuses with less then 255 characters.");
                }
                statusList.add(getStatusFactory().getVersionStatus(statusName));
            }
            EnvironmentVersionCondition newCondition = new EnvironmentVersionCondition(environment, statusList);
            environment.addEnvironmentVersionCondition(newCondition);
        }
    }

    /**
     * Lets an admin set a JVM-wide system property; nothing in this class reads it back. It holds
     * for the whole process, across all threads, until the JVM stops or the property is cleared.
     * Any other user gets an AirSecurityException and nothing is changed.
     */
    @GET
    @Path("/disableEnvironmentCompliancy")
    @Produces({"application/json"})
    public JSONObject disableEnvironmentCompliancy() throws org.codehaus.jettison.json.JSONException {
        JSONObject result = new JSONObject();
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            // The key is the class's full name followed by .disableCompliancy.
            System.setProperty("com.torrotix.ds.web.rest.config.EnvironmentResource" + ".disableCompliancy", "true");
            String message = "Environment compliancy has been disabled on this server";
            log.warn(message);
            result.put("result", message);
            return result;
        }
        throw new AirSecurityException("Only the built in admin user can disable compliancy.");
    }

    /**
     * Resolves an id through the environment factory, returning the result as UDSecured.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        Environment env = getEnvironmentFactory().getEnvironmentForId(id);
        return env;
    }

    /**
     * Creates or updates the application's environment named in the export JSON. Unlike
     * saveEnvironment, each setting is applied only when its key is present, so absent keys keep
     * existing values. A new environment is built from the named template when the application has
     * a template and a template of that name is found, otherwise plainly. An existing environment
     * only has its template switched when one is found.
     */
    public Environment importEnvironmentFromJson(JSONObject envJson, Application app, boolean isUpgrade) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(envJson, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(envJson, "environmentTemplate");
        Environment env = app.getEnvironment(name);
        EnvironmentTemplate envTemp = null;
        if (app.getApplicationTemplateId() != null && templateName != null) {
            List<EnvironmentTemplate> envTemplates =
                    FactoryLookup.getEnvironmentTemplateFactory().getLatestEnvironmentTemplates(app.getApplicationTemplate());
            // There is no break: if several latest templates share the name, the last one wins.
            for (EnvironmentTemplate template : envTemplates) {
                if (templateName.equals(template.getName())) {
                    envTemp = template;
                }
            }
        }
        if (env == null) {
            if (envTemp == null) {
                SecurityResource resource = getEnvironmentFactory().createResourceForSecured(Environment.class, name);
                env = getEnvironmentFactory().createEnvironment(name, app, resource);
            }
            else {
                SecurityResource resource = getEnvironmentFactory().createResourceForSecured(Environment.class, name, true);
                env = getEnvironmentFactory().createEnvironmentFromTemplate(name, app, envTemp, resource);
            }
        }
        else {
            if (envTemp != null) {
                env.setEnvironmentTemplate(envTemp);
            }
        }
        JSONArray teams = JSONUtilities.getJsonArrayFromJsonObject(envJson, "teamMappings");
        // Team mappings are replaced only when the key is present.
        if (teams != null) {
            saveTeamMappings(env, teams);
        }
        String color = JSONUtilities.getStringFromJsonObject(envJson, "color");
        String description = JSONUtilities.getStringFromJsonObject(envJson, "description");
        Boolean requireApprovals = JSONUtilities.getBooleanFromJsonObject(envJson, "requireApprovals");
        Boolean noSelfApprovals = JSONUtilities.getBooleanFromJsonObject(envJson, "noSelfApprovals");
        Integer daysToKeep = JSONUtilities.getIntegerFromJsonObject(envJson, "cleanupDaysToKeep");
        Integer countToKeep = JSONUtilities.getIntegerFromJsonObject(envJson, "cleanupCountToKeep");
        Boolean enableProcessHistoryCleanup = JSONUtilities.getBooleanFromJsonObject(envJson, "enableProcessHistoryCleanup");
        Boolean useSystemDefaultDays = JSONUtilities.getBooleanFromJsonObject(envJson, "useSystemDefaultDays");
        Long historyDaysToKeep = JSONUtilities.getLongFromJsonObject(envJson, "historyCleanupDaysToKeep");
        Integer order = JSONUtilities.getIntegerFromJsonObject(envJson, "order");
        Boolean active = JSONUtilities.getBooleanFromJsonObject(envJson, "active");
        JSONArray exemptProcessNames = JSONUtilities.getJsonArrayFromJsonObject(envJson, "exemptProcesses");
        Boolean lockSnapshots = JSONUtilities.getBooleanFromJsonObject(envJson, "lockSnapshots");
        Boolean requireSnapshots = JSONUtilities.getBooleanFromJsonObject(envJson, "requireSnapshots");
        if (description != null) {
            env.setDescription(description);
        }
        if (color != null) {
            env.setColor(color);
        }
        if (requireApprovals != null) {
            env.setRequireApprovals(requireApprovals);
        }
        if (noSelfApprovals != null) {
            env.setNoSelfApprovals(noSelfApprovals);
        }
        if (daysToKeep != null) {
            env.setCleanupDaysToKeep(daysToKeep);
        }
        if (countToKeep != null) {
            env.setCleanupCountToKeep(countToKeep);
        }
        if (enableProcessHistoryCleanup != null) {
            env.setEnableProcessHistoryCleanup(enableProcessHistoryCleanup);
        }
        if (useSystemDefaultDays != null) {
            env.setUseSystemDefaultDays(useSystemDefaultDays);
        }
        if (historyDaysToKeep != null) {
            env.setHistoryDaysToKeep(historyDaysToKeep);
        }
        if (order != null) {
            env.setOrder(order);
        }
        if (lockSnapshots != null) {
            env.setLockSnapshots(lockSnapshots);
        }
        if (requireSnapshots != null) {
            env.setRequireSnapshot(requireSnapshots);
        }

        String lockTypeStr = JSONUtilities.getStringFromJsonObject(envJson, "snapshotLockType");
        if (lockTypeStr != null) {
            // The lock type must be an exact enum constant name, as getExportJSON writes it.
            Snapshot.SnapshotLockType lockType = Snapshot.SnapshotLockType.valueOf(lockTypeStr);
            env.setSnapshotLockType(lockType);
        }

        // A present list replaces all exempt processes. Names are matched against the
        // application's processes, unknown names are ignored, and every process with a matching
        // name is added.
        if (exemptProcessNames != null) {
            env.clearExemptProcesses();
            for (int i = 0; i < exemptProcessNames.length(); i++) {
                String processName = exemptProcessNames.getString(i);
                for (ApplicationProcess process : app.getApplicationProcessList()) {
                    if (process.getName().equals(processName)) {
                        env.addExemptProcess(process);
                    }
                }
            }
        }
        if (active != null) {
            env.setActive(active);
        }
        PropSheet envPropSheet = env.getPropSheet();
        JSONObject envPropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(envJson, "propSheet");
        // Each property sheet is imported only when its key is present, passing the environment's
        // existing sheet and the JSON to importPropSheet.
        if (envPropSheetJson != null) {
            PropSheetResource.getInstance().importPropSheet(envPropSheet, envPropSheetJson);
        }

        PropSheet templatePropSheet = env.getTemplatePropSheet();
        JSONObject templatePropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(envJson, "templatePropSheet");
        if (templatePropSheetJson != null) {
            PropSheetResource.getInstance().importPropSheet(templatePropSheet, templatePropSheetJson);
        }

        JSONArray comPropertySheetsJson = JSONUtilities.getJsonArrayFromJsonObject(envJson, "componentPropSheets");
        if (comPropertySheetsJson != null) {
            for (int i = 0; i < comPropertySheetsJson.length(); i++) {
                JSONObject compPropSheetJsonObject = comPropertySheetsJson.getJSONObject(i);
                String compName = JSONUtilities.getStringFromJsonObject(compPropSheetJsonObject, "componentName");
                // Components are found by name through the component factory, not from the
                // application's own component list.
                Component comp = getComponentFactory().getComponentForName(compName);
                PropSheet compPropSheet = env.getPropertiesForComponent(comp);
                PropSheetResource.getInstance().importPropSheet(compPropSheet, compPropSheetJsonObject);
            }
        }

        // Checked after the body's requireApprovals was applied, so it reflects the imported flag
        // or, when that key is absent, the existing one.
        if (env.isRequireApprovals()) {
            JSONObject approvalProcJson = JSONUtilities.getJsonObjectFromJsonObject(envJson, "approvalProcess");
            ApprovalProcessResource.getInstance().importApprovalProcessFromJson(approvalProcJson, env, isUpgrade);
        }

        JSONArray baseResourcesJson = JSONUtilities.getJsonArrayFromJsonObject(envJson, "baseResources");
        if (baseResourcesJson != null) {
            // Reconciles base resources with the JSON, starting from the currently attached set.
            // Listed resources are kept, listed ones not yet attached are attached, and the rest
            // are detached. With R1 and R2 attached and JSON [R2, R3], R2 is kept, R3 added and R1
            // removed. Both adding and removing need Map to Environments on the resource;
            // otherwise it is left as is.
            List<Resource> excessBaseResources = new ArrayList<Resource>(env.getBaseResources());
            for (int i = 0; i < baseResourcesJson.length(); i++) {
                JSONObject baseResourceJson = baseResourcesJson.getJSONObject(i);
                UUID baseResourceId = JSONUtilities.getUUIDFromJsonObject(baseResourceJson, "id");
                String baseResourcePath = JSONUtilities.getStringFromJsonObject(baseResourceJson, "path");
                Resource baseResource = null;
                // An IllegalArgumentException from the id lookup, or a null result, sends the
                // entry to the path lookup. A SecurityException from either lookup is logged and
                // the entry is skipped.
                try {
                    // look for the base resource by ID first, then by path
                    try {
                        baseResource = getResourceFactory().getResourceForId(baseResourceId);
                    }
                    catch (IllegalArgumentException ignore) {
                        // fall back to the path lookup below
                    }
                    if (baseResource == null) {
                        baseResource = getResourceFactory().getResourceForPath(baseResourcePath);
                    }
                }
                catch (SecurityException e) {
                    // We assume that the security exception is due to the resource not existing on
                    // this server.
                    log.warn("Could not find base resource with path " + baseResourcePath
                            + " on this server, or the user does not have permission to add it");
                }
                if (baseResource != null) {
                    if (excessBaseResources.contains(baseResource)) {
                        // it is in the json, so remove it from the list of base
                        // resources to clean up
                        excessBaseResources.remove(baseResource);
                    }
                    else {
                        if (baseResource.hasAction("Map to Environments")) {
                            // only add it if it wasn't there originally
                            env.addBaseResource(baseResource);
                        }
                    }
                }
            }
            for (Resource excessResource : excessBaseResources) {
                if (excessResource.hasAction("Map to Environments")) {
                    // clean up the base resources that are not in the json import
                    env.removeBaseResource(excessResource);
                }
            }
        }

        // Conditions from the JSON are added to those the environment already has; nothing is
        // cleared first. Status names not yet known are created as version statuses.
        JSONArray conditionArray = JSONUtilities.getJsonArrayFromJsonObject(envJson, "versionConditions");
        if (conditionArray != null) {
            for (int i = 0; i < conditionArray.length(); i++) {
                JSONArray statusArray = conditionArray.getJSONArray(i);
                List<Status> statuses = new ArrayList<Status>();
                for (int j = 0; j < statusArray.length(); j++) {
                    String statusName = statusArray.getString(j);
                    Status status = getStatusFactory().getVersionStatus(statusName);
                    if (status == null) {
                        status = getStatusFactory().createStatus(Status.StatusType.VERSION, statusName);
                    }
                    statuses.add(status);
                }
                EnvironmentVersionCondition condition = new EnvironmentVersionCondition(env, statuses);
                env.addEnvironmentVersionCondition(condition);
            }
        }

        return env;
    }

    /**
     * @return The host name of this server's configured external URL.
     */
    public String getUCDHostName() {
        // The configured URL is trimmed before parsing, and only the host is returned, without
        // scheme, port or path. A malformed URL becomes a TranslatableException that is given the
        // parse error.
        String externalURLString = SystemConfiguration.getInstance().getExternalURL().trim();
        URL externalURL;
        try {
            externalURL = new URL(externalURLString);
        }
        catch (MalformedURLException e) {
            throw new TranslatableException("Invalid external URL: " + externalURLString, e);
        }
        return externalURL.getHost();
    }

    /**
     * Finds an environment template of the application template, preferring id over name. An
     * application template at relative version -1 searches version -1; any other is matched at the
     * application template's commit. With neither id nor name, the result is null.
     */
    private EnvironmentTemplate getEnvironmentTemplate(ApplicationTemplate appTemplate, UUID id, String name) {
        EnvironmentTemplate result = null;
        EnvironmentTemplateFactory factory = FactoryLookup.getEnvironmentTemplateFactory();
        // check to see if trunk
        if (appTemplate.getPersistenceData().getRelativeVersion() == -1) {
            if (id != null) {
                result = factory.getEnvironmentTemplateByIdAndVersion(id, -1);
            }
            else if (name != null) {
                result = factory.getEnvironmentTemplateByNameAndVersion(appTemplate, name, -1);
            }
        }
        else {
            long commit = appTemplate.getPersistenceData().getCommit();
            // get the environment template associated with the commit of the app template.
            if (id != null) {
                result = factory.getEnvironmentTemplateByIdAndCommit(id, commit);
            }
            else if (name != null) {
                result = factory.getEnvironmentTemplateByNameAndCommit(appTemplate, name, commit);
            }
        }
        return result;
    }

    /**
     * Collects three groups of property values in basic form. environmentProperties holds the
     * environment's own values. environmentTemplateProperties is keyed by template id and is an
     * empty object when there is no template. componentProperties is keyed by component id;
     * components the caller cannot read are left out silently rather than failing the request.
     */
    public JSONObject getAllPropertiesJSONForEnvironment(Environment environment) throws Exception {
        PropValueResource propValueResource = PropValueResource.getInstance();
        JSONObject resultJson = new JSONObject();

        PropSheet envPropSheet = environment.getPropSheet();
        JSONArray envPropArray = new JSONArray();
        for (PropValue propValue : envPropSheet.getPropValueList()) {
            envPropArray.put(propValueResource.toJSON(propValue, new JSONOutputType[]{JSONOutputType.BASIC}));
        }
        resultJson.put("environmentProperties", envPropArray);

        JSONObject envTempPropJson = new JSONObject();
        EnvironmentTemplate environmentTemplate = environment.getEnvironmentTemplate();
        if (environmentTemplate != null) {
            PropSheet envTemplPropSheet = environment.getTemplatePropSheet();
            JSONArray envTempArray = new JSONArray();
            for (PropValue propValue : envTemplPropSheet.getPropValueList()) {
                envTempArray.put(propValueResource.toJSON(propValue, new JSONOutputType[]{JSONOutputType.BASIC}));
            }
            envTempPropJson.put(environmentTemplate.getId().toString(), envTempArray);
        }
        resultJson.put("environmentTemplateProperties", envTempPropJson);

        JSONObject compPropJson = new JSONObject();
        for (Component component : environment.getApplication().getComponentList()) {
            if (component.hasRead()) {
                PropSheet compPropSheet = environment.getPropertiesForComponent(component);
                JSONArray compPropArray = new JSONArray();
                for (PropValue propValue : compPropSheet.getPropValueList()) {
                    compPropArray.put(propValueResource.toJSON(propValue, new JSONOutputType[]{JSONOutputType.BASIC}));
                }
                compPropJson.put(component.getId().toString(), compPropArray);
            }
        }
        resultJson.put("componentProperties", compPropJson);
        return resultJson;
    }

    /**
     * Returns one entry per component, listing the names of required environment properties that
     * have no value. Sheets are requested in one batch at version -1 for all component names, and
     * definitions in one batch too. A null or empty value counts as missing, and every component
     * appears, with an empty array when nothing is missing.
     */
    protected JSONArray getAllMissingEnvironmentProperties(Environment environment,
        Map<String, Component> name2Component) throws Exception {
        // get the property sheets. Version is '-1' (the latest version)
        Set<ComponentVersionKey> keys = new HashSet<ComponentVersionKey>();
        for (String componentName : name2Component.keySet()) {
            keys.add(new ComponentVersionKey(componentName, -1));
        }
        Map<ComponentVersionKey, PropSheet> componentVersion2PropSheet =
                environment.getPropertiesForByComponentsVersionKey(environment, name2Component, keys);
        // comp name -> env prop sheet def
        Map<String, PropSheetDef> componentName2PropSheetDef =
                getEnvironmentFactory().getEnvironmentPropSheetDefsForComponents(new ArrayList<Component>(
                    name2Component.values()));
        // scan the components/properties
        JSONArray componentsJson = new JSONArray();
        for (String componentName : name2Component.keySet()) {
            JSONArray missingEnvironmentProperties = new JSONArray();
            Component component = name2Component.get(componentName);
            PropSheet envPropSheet = componentVersion2PropSheet.get(new ComponentVersionKey(componentName, -1));
            PropSheetDef envPropSheetDef = componentName2PropSheetDef.get(componentName);
            // possibly a deactivated component
            if (envPropSheetDef == null) {
                envPropSheetDef = component.getEnvironmentPropSheetDef();
            }
            for (PropDef propDef : envPropSheetDef.getPropDefList()) {
                String value = null;
                if (envPropSheet != null) {
                    value = envPropSheet.getPropValue(propDef.getName());
                }
                if (StringUtils.isEmpty(value) && propDef.isRequired()) {
                    missingEnvironmentProperties.put(propDef.getName());
                }
            }
            JSONObject componentEntry = ComponentResource.getInstance().toJSON(component);
            componentEntry.put("missingEnvironmentProperties", missingEnvironmentProperties);
            componentsJson.put(componentEntry);
        }
        return componentsJson;
    }

    /**
     * Returns one entry per resource mapped to the components, listing required role properties
     * that have no value as roleName/propertyName. Resources are deduplicated and sorted, and read
     * access is asserted per resource. Property sheet groups and property definitions are then
     * loaded in batches rather than per resource. Resources without a role get an empty array.
     */
    protected JSONArray getAllMissingResourceProperties(Environment environment, List<Component> components) throws Exception {
        Set<Resource> allResources = new HashSet<Resource>(environment.getResourcesForComponents(components));
        List<Resource> sortedResources = new ArrayList<Resource>(allResources);
        // Sorting relies on Resource being Comparable, and the sorted order is the order of the
        // output.
        Collections.sort(sortedResources);
        JSONArray resources = new JSONArray();
        // Get all Prop Sheets for all Resources in one batch.
        List<String> propSheetGroupPaths = new ArrayList<String>();
        for (Resource res : sortedResources) {
            res.assertRead();
            propSheetGroupPaths.add(res.getPropSheetGroupPath());
        }
        Map<UUID, Map<String, PropSheet>> resIdToRolePropSheetMap = new HashMap<UUID, Map<String, PropSheet>>();
        // All property sheet groups are fetched in one call, and each group's path is mapped back
        // to its resource id.
        List<PropSheetGroup> propSheetGroups =
                PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupsForPaths(propSheetGroupPaths, true);
        for (PropSheetGroup psg : propSheetGroups) {
            String path = psg.getPersistenceData().getPath();
            UUID resId = VCPathHelper.getInstance().getResourceIdForPath(path);

            Map<String, PropSheet> roleToPropSheet = new HashMap<String, PropSheet>();
            for (PropSheet propSheet : psg.getPropSheetSet()) {
                // The sheet name is read as the system user, with the user swapped and restored
                // once per sheet.
                SecurityUser user = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    String propSheetName = propSheet.getName();
                    if (propSheetName != null) {
                        // only named (role) property sheets are mapped
                        roleToPropSheet.put(propSheetName, propSheet);
                    }
                }
                finally {
                    UserLookup.setUser(user);
                }
            }
            resIdToRolePropSheetMap.put(resId, roleToPropSheet);
        }

        List<PropSheetDef> psds = new ArrayList<PropSheetDef>();
        for (Resource resource : sortedResources) {
            ResourceRole role = resource.getRole();
            if (role != null) {
                psds.add(role.getPropSheetDef());
            }
        }
        // Loads the property definitions of every role's sheet definition at once, grouped by
        // sheet definition id.
        Map<UUID, Set<PropDef>> psdToPDs = materializePropDefsForPropSheetDef(psds);

        for (Resource resource : sortedResources) {
            ResourceRole role = resource.getRole();
            JSONArray missingResourceProperties = new JSONArray();
            if (role != null) {
                Set<PropDef> psdSet = psdToPDs.get(role.getPropSheetDef().getId());
                if (psdSet != null) {
                    UUID resId = resource.getId();
                    final String roleName = role.getName();
                    PropSheet propSheet = resIdToRolePropSheetMap.get(resId).get(roleName);
                    // Definitions come from a HashSet, so the order of the missing names within
                    // one resource is not fixed.
                    for (PropDef propDef : psdSet) {
                        String value = null;
                        if (propSheet != null) {
                            value = propSheet.getPropValue(propDef.getName());
                        }
                        if (value == null || StringUtils.isEmpty(value)) {
                            if (propDef.isRequired()) {
                                missingResourceProperties.put((role.getName() + "/" + propDef.getName()));
                            }
                        }
                    }
                }
            }
            JSONObject resourceEntry = ResourceResource.getInstance().toJSON(resource);
            resourceEntry.put("missingResourceProperties", missingResourceProperties);
            resources.put(resourceEntry);
        }
        return resources;
    }

    /**
     * These private accessors each resolve their factory through FactoryLookup on every call and
     * keep nothing in fields.
     */
    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }

    private ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return FactoryLookup.getExternalEnvironmentFactory();
    }

    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        return FactoryLookup.getPatternApplicationProcessFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
}
