/*
 * Serves the REST endpoints under /deploy/component. They list, filter and summarize components,
 * read and save one component, delete, export and import or upgrade components as JSON, compare
 * the files of two versions, start version imports on an integration agent, and run a single
 * component process. The overrides getBasicJSON, getLinkedJSON, getExtendedJSON and getExportJSON
 * build the basic, linked, extended and export JSON forms used by the inherited toJSON calls.
 * Import and upgrade uploads are checked for shape (one object or an array), and each component
 * then goes through createOrUpgrade to createComponentFromJSON or upgradeComponentFromJSON, which
 * share helpers for templates, property definitions, property sheets, processes and tags.
 * Persistence goes through factories fetched from FactoryLookup on each call; the only instance
 * state is the injected uriInfo that feeds DeployTableFilter, and several lookups switch
 * UserLookup to the system user and restore the caller in a finally block.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetGroupResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.JSONUtilities.JSONObjectStringComparator;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord.SourceConfigExecutionStatus;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Component.ComponentType;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.Version.VersionType;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.util.zos.ZOSComponentVersionsUtils;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.plugin.SourceConfigPluginParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.process.ProcessResource.ProcessUpgradeType;
import com.torrotix.ds.web.rest.resource.ResourceRoleResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.LongType;
import org.hibernate.type.Type;

/**
 * Extends SecuredResource with Component as the secured type. restore and getSecuredById turn ids
 * into components for the inherited code, and the JSON hooks decide what each output type
 * contains.
 */
@Path("/deploy/component")
public class ComponentResource extends SecuredResource<Component> {
    private static final Logger log = Logger.getLogger(ComponentResource.class);

    /**
     * Keys of the counters returned by getComponentStats. They share one map with the SUCCESS and
     * FAILURE status names, so their spelling is exactly what clients see as JSON keys.
     */
    private static final String NO_VERSON_KEY = "NO VERSION";
    private static final String IMPORTING_KEY = "IMPORTING";
    private static final String NO_ARTIFACT_KEY = "NO ARTIFACT";

    /**
     * Injected by JAX-RS on container-built instances and passed, together with the servlet
     * request, to every DeployTableFilter built in this class.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Builds a fresh instance with new, outside the container, so uriInfo stays null on it. Such
     * instances suit only methods that never build a DeployTableFilter, such as the toJSON calls
     * made from other resources.
     */
    public static ComponentResource getInstance() {
        return new ComponentResource();
    }

    /**
     * Policy for a component template named in imported JSON, applied by importComponentTemplate
     * and upgradeComponentFromJSON. When the template is absent, every value except
     * FAIL_IF_DOESNT_EXIST imports it as new, and so does a null policy. When it exists,
     * FAIL_IF_EXISTS throws, UPGRADE_IF_EXISTS re-imports over it, USE_EXISTING_IF_EXISTS keeps it
     * untouched, CREATE_NEW_IF_EXISTS imports a copy under a new name, and a null policy throws.
     */
    public enum ComponentTemplateUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS
    }

    /**
     * Used to look up versions by id, both for the version comparison and for running a process
     * that takes a version.
     */
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    /**
     * Flat summary of a component: identity, flags, cleanup limits, template version and basic tag
     * JSON. Optional fields are added only when set, so clients must allow for missing keys.
     */
    @Override
    protected JSONObject getBasicJSON(Component component)
        throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", component.getId());
        result.put("securityResourceId", component.getSecurityResourceId());
        result.put("name", component.getName());
        result.put("description", component.getDescription());
        result.put("created", component.getCreatedTime());
        String componentType = null;
        // A null component type is reported as STANDARD, so the componentType key always holds a
        // type name.
        if (component.getComponentType() != null) {
            componentType = component.getComponentType().toString();
        }
        else {
            componentType = ComponentType.STANDARD.toString();
        }
        result.put("componentType", componentType);
        result.put("ignoreQualifiers", component.getIgnoreQualifiers());
        result.put("importAutomatically", component.isImportAutomatically());
        result.put("useVfs", component.isUseVfs());
        result.put("active", component.isActive());
        result.put("integrationFailed", component.isIntegrationFailed());
        result.put("deleted", component.isDeleted());
        // getDefaultVersionType must be non-null here, because toString is called on it without a
        // check.
        result.put("defaultVersionType", component.getDefaultVersionType().toString());
        result.put("cleanupDaysToKeep", component.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", component.getCleanupCountToKeep());
        result.put("templateVersion", component.getComponentTemplateVersion());

        result.put("tags", new TagResource().toJSON(component.getTags(), JSONOutputType.BASIC));

        // templateTags appears only for components with a template and uses TagResource's default
        // output types. The component's own tags are asked for in BASIC form.
        ComponentTemplate template = component.getComponentTemplate();
        if (template != null) {
            result.put("templateTags", new TagResource().toJSON(template.getTags()));
        }

        // These ids are written as strings, and the key is left out when the id is unset.
        if (component.getVersionCreationProcessId() != null) {
            result.put("versionCreationProcessId", component.getVersionCreationProcessId().toString());
        }

        if (component.getVersionCreationEnvironmentId() != null) {
            result.put("versionCreationEnvironmentId", component.getVersionCreationEnvironmentId().toString());
        }

        // Only the owning user's display name goes into the JSON.
        SecurityUser user = component.getUser();
        if (user != null) {
            result.put("user", user.getDisplayName());
        }

        return result;
    }

    /**
     * Adds references to related objects. The source config plugin is included in basic and linked
     * form only when set. The template, integration agent and integration tag are always passed to
     * their resources' toJSON, even when the component has none and the argument is null.
     */
    @Override
    protected JSONObject getLinkedJSON(Component component)
        throws Exception {
        JSONObject result = new JSONObject();

        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPlugin", new SourceConfigPluginResource().toJSON(sourceConfigPlugin,
                JSONOutputType.BASIC, JSONOutputType.LINKED));
        }

        result.put("template", ComponentTemplateResource.getInstance().toJSON(component.getComponentTemplate()));
        result.put("integrationAgent", AgentResource.getInstance().toJSON(component.getIntegrationAgent()));
        result.put("integrationTag", new TagResource().toJSON(component.getIntegrationTag()));

        return result;
    }

    /**
     * Detail data for a single component: flattened property values, the applications the caller
     * may read, template source-config values, the environment and version definition sheets, the
     * custom and template property sheets, the resource role, the system cleanup defaults and
     * extended security. Every part needs further lookups per component.
     */
    @Override
    protected JSONObject getExtendedJSON(Component component)
        throws Exception {
        JSONObject result = new JSONObject();

        result.put("properties",
            PropSheetGroupResource.getInstance().getPropertyValueArray(component.getPropSheetGroup()));
        // Reuses the applications endpoint by wrapping the component in a ComponentParam, so the
        // same read-permission filter applies here.
        result.put("applications", getComponentApplications(new ComponentParam(component)));

        ComponentTemplate componentTemplate = component.getComponentTemplate();
        // Template source-config values and hasTemplateRead are written only when a template is
        // attached. The source values also need the template's source config sheet to exist.
        if (componentTemplate != null) {
            PropSheet sourceConfigPropSheet = componentTemplate.getSourceConfigPropSheet();
            if (sourceConfigPropSheet != null) {
                result.put("templateSourceProperties", PropValueResource.getInstance().toJSON(
                    sourceConfigPropSheet.getPropValueList()));
            }
            result.put("hasTemplateRead", component.getComponentTemplate().hasRead());
        }

        // Result of the component's own check that the stored source config plugin name matches
        // the attached plugin.
        result.put("sourceConfigPluginNameMatchesPlugin", component.doesSourceConfigPluginNameMatchSourceConfigPlugin());

        PropSheetDef environmentDefinitionGroup = component.getEnvironmentPropSheetDef();
        result.put("environmentPropSheetDef", PropSheetDefResource.getInstance().toJSON(
            environmentDefinitionGroup, JSONOutputType.BASIC));

        PropSheetDef versionDefinitionGroup = component.getVersionPropSheetDef();
        result.put("versionPropSheetDef", PropSheetDefResource.getInstance().toJSON(
            versionDefinitionGroup, JSONOutputType.BASIC));

        PropSheet propSheet = component.getCustomPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.ALL));

        PropSheet templatePropSheet = component.getTemplatePropSheet();
        result.put("templatePropSheet", PropSheetResource.getInstance().toJSON(
            templatePropSheet, JSONOutputType.BASIC));

        ResourceRole resourceRole = component.getResourceRole();
        result.put("resourceRole", ResourceRoleResource.getInstance().toJSON(resourceRole, JSONOutputType.ALL));

        // System-wide artifact cleanup limits go next to the component's own limits, so one
        // response carries both sets of values.
        SystemConfiguration systemConfig = SystemConfiguration.getInstance();
        result.put("systemCleanupDaysToKeep", systemConfig.getArtifactCleanupDaysToKeep());
        result.put("systemCleanupCountToKeep", systemConfig.getArtifactCleanupCountToKeep());

        result.put("extendedSecurity", getExtendedSecurityJSON(component));

        return result;
    }

    /**
     * Portable form used by the export endpoints. It holds no ids or security resource ids and
     * names the plugin only by name. Dependent objects are embedded in their own EXPORT form:
     * template, property definitions, property sheet group, active direct processes, config
     * templates, linked generic processes, team mappings and tags. The keys written here match the
     * ones createComponentFromJSON reads, so renaming one on either side breaks round-tripping.
     */
    @Override
    protected JSONObject getExportJSON(Component component) throws Exception {
        JSONObject result = new JSONObject();

        // The name is trimmed, and a null name becomes an empty string, so exportComponent can
        // always read a string back for the file name.
        result.put("name", StringUtils.trimToEmpty(component.getName()));
        result.put("description", component.getDescription());
        result.put("created", component.getCreatedTime());
        String componentType = null;
        if (component.getComponentType() != null) {
            componentType = component.getComponentType().toString();
        }
        else {
            componentType = ComponentType.STANDARD.toString();
        }
        result.put("componentType", componentType);
        result.put("ignoreQualifiers", component.getIgnoreQualifiers());
        result.put("importAutomatically", component.isImportAutomatically());
        result.put("useVfs", component.isUseVfs());
        result.put("active", component.isActive());
        result.put("deleted", component.isDeleted());
        result.put("defaultVersionType", component.getDefaultVersionType().toString());
        result.put("cleanupDaysToKeep", component.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", component.getCleanupCountToKeep());
        // The template is embedded whole in EXPORT form, and the import paths hand it to
        // importTemplateFromJSON when no template of that name exists.
        result.put("componentTemplate",
                        ComponentTemplateResource.getInstance().toJSON(component.getComponentTemplate(), JSONOutputType.EXPORT));

        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            // Only the plugin name is exported. The import paths resolve it with
            // getLatestPluginForName, which picks the newest plugin with that name on the
            // importing server.
            result.put("sourceConfigPluginName", sourceConfigPlugin.getName());
        }

        // Each definition sheet contributes only the list from getDirectPropDefList, and its key
        // is left out when the sheet is absent.
        PropSheetDef envPropSheetDef = component.getEnvironmentPropSheetDef();
        if (envPropSheetDef != null) {
            result.put("envPropDefs", PropDefResource.getInstance().toJSON(
                            envPropSheetDef.getDirectPropDefList(), JSONOutputType.EXPORT));
        }

        PropSheetDef resourcePropSheetDef = component.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            result.put("resPropDefs", PropDefResource.getInstance().toJSON(
                            resourcePropSheetDef.getDirectPropDefList(), JSONOutputType.EXPORT));
        }

        PropSheetDef templatePropSheetDef = component.getVersionPropSheetDef();
        if (templatePropSheetDef != null) {
            result.put("versionPropDefs", PropDefResource.getInstance().toJSON(
                            templatePropSheetDef.getDirectPropDefList(), JSONOutputType.EXPORT));
        }

        PropSheetGroup propSheetGroup = component.getPropSheetGroup();
        if (propSheetGroup != null) {
            result.put("propSheetGroup", PropSheetGroupResource.getInstance().toJSON(
                            propSheetGroup, JSONOutputType.EXPORT));
        }

        // Only active processes held directly by the component are exported.
        result.put("processes", ComponentProcessResource.getInstance().toJSON(component.getDirectActiveComponentProcessList(), JSONOutputType.EXPORT));

        List<ConfigTemplate> configTemplates = getConfigTemplateFactory().getConfigTemplatesForComponent(component);
        result.put("configTemplates", ConfigTemplateResource.getInstance().toJSON(configTemplates, JSONOutputType.EXPORT));

        // Linked generic processes are exported only after each one has passed its read check; see
        // exportGenericProcesses.
        JSONArray genericProcessesJson = exportGenericProcesses(component);
        result.put("genericProcesses", genericProcessesJson);

        // Team mappings come from the inherited getTeamMappings, and the import paths replay them
        // with saveTeamMappings.
        result.put("teamMappings", getTeamMappings(component));
        result.put("tags", new TagResource().toJSON(component.getTags(), JSONOutputType.BASIC));

        return result;
    }

    /**
     * Runs assertRead over the whole set of linked generic processes before any EXPORT JSON is
     * built. Serialization therefore starts only once the set as a whole has passed the read
     * check.
     */
    private JSONArray exportGenericProcesses(Component component) throws Exception {

        Set<SecuredPersistentProcess> processes = component.getLinkedGenericProcesses();

        for (SecuredPersistentProcess proc : processes) {
            proc.assertRead();
        }

        JSONArray genericProcessesJson = ProcessResource.getInstance().toJSON(processes, JSONOutputType.EXPORT);


        return genericProcessesJson;
    }

    /**
     * Converts the ids used by the inherited resource code. Only UUIDs are accepted; any other id
     * type throws IllegalArgumentException naming its class.
     */
    @Override
    public Component restore(Object id) {
        if (id instanceof UUID) {
            Component result = getComponentFactory().getComponentForId((UUID)id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /**
     * @return Returns all the Components available to the current user.
     * @throws Exception If a problem occurs.
     */
    @GET
    @Produces({"application/json"})
    public Response getComponents(@Context HttpServletRequest request)
        throws Exception {
        // DeployTableFilter builds the Component query from uriInfo and the request. toResponse
        // renders the result in the output types the request asked for.
        DeployTableFilter<Component> filter =
            new DeployTableFilter<Component>(uriInfo, request, Component.class);

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Returns a summary with totals other aggregated information about all of the
     * Components available to the current user.
     * 
     * @param request Request containing filter information.
     * @return JSONObject containing the total information.
     * @throws Exception Case of something bad.
     */
    @SuppressWarnings("unchecked")
    @GET
    @Path("/stats")
    @Produces({"application/json"})
    public JSONObject getComponentStats(@Context HttpServletRequest request)
        throws Exception {
        
        // Each counter starts at zero, so the increments can unbox the values returned by get, and
        // all five keys appear in the response even when their count is zero.
        Map<String, Integer> totalStats = new HashMap<String, Integer>();
        totalStats.put(NO_VERSON_KEY, 0);
        totalStats.put(IMPORTING_KEY, 0);
        totalStats.put(NO_ARTIFACT_KEY, 0);
        totalStats.put(SourceConfigExecutionStatus.FAILURE.name(), 0);
        totalStats.put(SourceConfigExecutionStatus.SUCCESS.name(), 0);
            
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo,
            request, Component.class);
        
        // Only components that pass the request's filter are counted. Their ids go to one batched
        // details query instead of one query per component.
        List<Component> componentList = filter.getResult().getResults();
        List<UUID> idList = new ArrayList<UUID>();
        for (Component component : componentList) {
            idList.add(component.getId());
        }        

        // Details come back as string maps keyed by component id. A component may have no entry at
        // all, and the gap check further down counts it as having no version.
        Map<UUID, Map<String, String>> detailsMap = getComponentFactory().getComponentDetails(idList);
        
        for (UUID key : detailsMap.keySet()) {
            Map<String, String> componentDetails = detailsMap.get(key);
            if (componentDetails != null) {
                // The status value names its counter, so an entry whose status is SUCCESS or
                // FAILURE bumps the matching pre-seeded key.
                String status = componentDetails.get("status");
                if (status != null) {
                    totalStats.put(status, totalStats.get(status) + 1);
                }
                
                // A missing or null versionName counts as no version. The artifact check runs only
                // for components that have a version, so one detail entry adds to at most one of
                // NO VERSION and NO ARTIFACT.
                if (!componentDetails.containsKey("versionName") 
                    || componentDetails.get("versionName") == null) {
                    totalStats.put(NO_VERSON_KEY, totalStats.get(NO_VERSON_KEY) + 1);
                }
                else {
                    if (!componentDetails.containsKey("hasArtifact") 
                        || componentDetails.get("hasArtifact") == null) {
                        totalStats.put(NO_ARTIFACT_KEY, totalStats.get(NO_ARTIFACT_KEY) + 1);
                    }
                }
                
                // Importing is counted separately from the version checks, so one component can
                // add to both IMPORTING and NO VERSION or NO ARTIFACT.
                if (componentDetails.containsKey("importing") && componentDetails.get("importing") != null) {
                    totalStats.put(IMPORTING_KEY, totalStats.get(IMPORTING_KEY) + 1);
                }
            }
            else {
                // A key whose detail map is null counts the same as a component without a version.
                totalStats.put(NO_VERSON_KEY, totalStats.get(NO_VERSON_KEY) + 1);
            }
        }
        
        // add any missing Components that didn't get details retrieved for them.
        if (detailsMap.size() < componentList.size()) {
            // Example: 10 filtered components but only 7 detail entries adds 3 to NO VERSION. The
            // subtraction assumes the details map holds only ids from idList.
            int missingDetails = componentList.size() - detailsMap.size();
            totalStats.put(NO_VERSON_KEY, totalStats.get(NO_VERSON_KEY) + missingDetails);
        }
        
        // HashMap iteration order is unspecified, so the JSON keys come out in no fixed order and
        // clients must read each value by key.
        JSONObject jsonObject = new JSONObject();
        for (String key : totalStats.keySet()) {
            jsonObject.put(key, totalStats.get(key));
        }
        
        return jsonObject;
    }

    /**
     * @return Returns all the Components available to the current user in a single
     * call with all of the detail data needed to create the initial Component Dashboard UI.
     * 
     * @throws Exception If a problem occurs.
     */
    @SuppressWarnings("unchecked")
    @GET
    @Path("/details")
    @Produces({"application/json"})
    public Response getComponentsWithDetails(@Context HttpServletRequest request)
        throws Exception {

        // get the base component data
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo,
            request, Component.class);
        // The query result is kept so its Content-Range string can go out with the response.
        QueryResult<Component> result = filter.getResult();
        List<Component> componentList = result.getResults();
        List<UUID> idList = new ArrayList<UUID>();
        for (Component component : componentList) {
            idList.add(component.getId());
        }        

        // get the components details, etc
        Map<UUID, Map<String, String>> detailsMap;
        // One batched call fetches the details for every listed id.
        detailsMap = getComponentFactory().getComponentDetails(idList);
        
        // add the details as new properties to the component json data
        JSONArray jsonArray = new JSONArray();
        for (Component component : componentList) {
            // Each component is rendered in the requested output types, and then its detail
            // strings are copied in as extra top-level keys. A detail key that equals a key
            // already in the component JSON overwrites it.
            JSONObject componentJSON = toJSON(component, filter.getRequestedOutputTypes());
            Map<String, String> componentDetails = detailsMap.get(component.getId());
            if (componentDetails != null) {
                for (String key : componentDetails.keySet()) {
                    componentJSON.put(key, componentDetails.get(key));
                }
            }
            jsonArray.put(componentJSON);
        }
        
        // The response is built by hand instead of through toResponse, so the merged array can be
        // sent with the filter result's Content-Range header.
        return Response.status(200)
        .entity(jsonArray)
        .header("Content-Range", result.getContentRangeString())
        .build();
    }
    
    /**
     * Returns root nodes for a grouped view. sort=team lists the teams in which the current user
     * holds the Component read action, and sort=tag lists all component tags with their colors.
     * Any other value throws TranslatableException.
     */
    @Deprecated // Use /team and /tag endpoints (below) for filtering components
    @GET
    @Path("/all/sort")
    @Produces({"application/json"})
    public JSONArray getAllComponentsSort(@QueryParam("sort") String sort)
        throws Exception {
        JSONArray result = new JSONArray();

        if( sort.equals("team")) {
            JSONObject teamJson = new JSONObject();
            // The read action is the one the security schema defines for the Component class, and
            // only teams where the user holds it are listed.
            Action action = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Component.class);
            SecurityUser user = UserLookup.getUser();
            List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeamsWhereUserHasAction(user, action);
            for (TeamSpace team : teams) {
                teamJson.put("name", team.getName())
                    .put("id", team.getId())
                    .put("description", team.getDescription())
                    .put("isRoot", true)
                    .put("type", "team");
                    result.put(teamJson);
                    // A fresh object is made for each team. JSONArray.put stores the object
                    // itself, so reusing one object would turn every entry into the last team.
                    teamJson = new JSONObject();
            }
            return result;
        }
        if (sort.equals("tag")) {
            JSONObject tagJson = new JSONObject();
            List<Tag> tags = getTagFactory().getAllComponentTags();
            for (Tag tag : tags) {
                tagJson.put("name", tag.getName())
                    .put("id", tag.getId())
                    .put("description", tag.getDescription())
                    .put("isRoot", true)
                    .put("color", tag.getColor())
                    .put("type", "tag");
                    result.put(tagJson);
                    // A fresh object for each tag, for the same reason as in the team branch.
                    tagJson = new JSONObject();
            }
            return result;
        }
        throw new TranslatableException("Improper sort query");
    }


    /**
     * Alias route that returns exactly what team/{teamId} returns.
     */
    @Deprecated // Use /team endpoint
    @GET
    @Path("all/team/{teamId}")
    @Produces({"application/json"})
    public JSONArray getComponentsByTeamDeprecated(@PathParam("teamId") String teamId)
            throws Exception {
            return getComponentsByTeam(teamId);
    }

    @GET
    @Path("team/{teamId}")
    @Produces({"application/json"})
    public JSONArray getComponentsByTeam(@PathParam("teamId") String teamId)
            throws Exception {
        JSONArray componentJson = new JSONArray();
        // The team is resolved from its id string through the security team factory. Each
        // component is rendered in basic, linked and security form.
        List<Component> components = getComponentFactory().getComponentsForTeam(SecurityConfiguration.getTeamFactory().getTeamById(teamId));
        for (Component component : components) {
            componentJson.put(toJSON(component, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY));
        }
        return componentJson;
    }

    /**
     * @param teamId The team to get components for.
     * @return All the JSON data for the Components in a single Team.
     * @throws Exception If a problem occurs.
     */
    @SuppressWarnings("unchecked")
    @GET
    @Path("team/details/{teamId}")
    @Produces({"application/json"})
    public JSONArray getComponentDetailsByTeam(@PathParam("teamId") String teamId)
            throws Exception {

        // get the base component data
        List<Component> componentList = getComponentFactory().getComponentsForTeam(
            SecurityConfiguration.getTeamFactory().getTeamById(teamId));
        // Same detail merge as getComponentsWithDetails, but for the components of one team, with
        // fixed output types and no paging header.
        List<UUID> idList = new ArrayList<UUID>();
        for (Component component : componentList) {
            idList.add(component.getId());
        }

        // get the components details, etc
        Map<UUID, Map<String, String>> detailsMap;
        detailsMap = getComponentFactory().getComponentDetails(idList);

        // add the details as new properties to the component json data
        JSONArray jsonArray = new JSONArray();
        for (Component component : componentList) {
            JSONObject componentJSON = toJSON(component, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY);
            Map<String, String> componentDetails = detailsMap.get(component.getId());
            if (componentDetails != null) {
                for (String key : componentDetails.keySet()) {
                    componentJSON.put(key, componentDetails.get(key));
                }
            }
            jsonArray.put(componentJSON);
        }

        return jsonArray;
    }

    @Deprecated
    @GET
    @Path("all/tag/{tagId}")
    @Produces({"application/json"})
    public JSONArray getComponentsByTag(@PathParam("tagId") String tagId)
        throws Exception {
        JSONArray componentJson = new JSONArray();
        // The tag id must be a UUID string, since UUID.fromString throws IllegalArgumentException
        // on a malformed one. The components are asked for with the factory's boolean flag set to
        // true.
        Tag tag = getTagFactory().getTagForId(UUID.fromString(tagId));
        List<Component> components = getComponentFactory().getComponentsForTag(tag, true);
        for (Component component : components) {
            componentJson.put(toJSON(component, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY));
        }
        return componentJson;
    }

    /**
     * @return Returns all of the Components in the system.
     * @throws Exception If a problem occurs.
     */
    @Deprecated
    @GET
    @Path("/allFull")
    @Produces({"application/json"})
    public JSONArray getAllComponentsFull()
        throws Exception {
        // Renders every component the factory returns in ALL output types, extended data included,
        // so the cost grows with the number of components and their related objects.
        List<Component> components = getComponentFactory().getAllComponents();
        return toJSON(components, JSONOutputType.ALL);
    }

    /**
     * Returns each Component with the summed size on disk of its versions for reporting
     * @return List of each Component's id, name and the size on disk of its versions
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @GET
    @Path("/componentSizeReport")
    @Produces({"application/json"})
    public JSONArray getComponentSizeReport(@Context HttpServletRequest request)
        throws Exception {

        // The filter supplies a Criteria that carries the request's restrictions. The projection
        // set next replaces the entity result with three plain columns per row.
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo,
            request, Component.class);

        // Alias and Hibernate type for the SQL projection column, so the summed size is read back
        // as a Long.
        String[] columnAliases = new String[]{ "sizeOnDisk" };
        Type[] columnTypes = new Type[] { new LongType() };

        Criteria criteria = filter.createCriteria();

        ProjectionList projectionList = Projections.projectionList();
        // The order of the projections fixes the row layout: index 0 is the id, 1 the name and 2
        // sizeOnDisk. The loop further down reads the values by these positions.
        projectionList.add(Projections.id());
        projectionList.add(Projections.property("name"));
        // Correlated SQL subquery in which Hibernate replaces {alias} with the root table alias of
        // the Component query. SUM over no rows gives SQL NULL, so a component without versions
        // gets a null size rather than 0.
        projectionList.add(Projections.sqlProjection(
            "(select sum(v.size_on_disk)"
            + " from ds_version v"
            + " where v.component_id = {alias}.id)"
            + " as sizeOnDisk", columnAliases, columnTypes));

        criteria.setProjection(projectionList);

        // build the result
        JSONArray result = new JSONArray();

        for (Object output : criteria.list()) {
            Object[] rowObjects = (Object[])output;

            JSONObject componentJson = new JSONObject();
            componentJson.put("id", rowObjects[0]);
            componentJson.put("name", rowObjects[1]);
            componentJson.put("sizeOnDisk", rowObjects[2]);
            // Every row carries the simple class name, which is always "Component".
            componentJson.put("class", Component.class.getSimpleName());

            result.put(componentJson);
        }

        return result;
    }

    /**
     * @param compParam The component to get from the database.
     * @return All the data for the given Component.
     * @throws Exception If a problem occurs.
     */
    @GET
    @Path("/{componentId}")
    @Produces({"application/json"})
    public JSONObject getComponent(@PathParam("componentId") ComponentParam compParam)
        throws Exception {
        // ComponentParam resolves the path id to the component, and the response uses every output
        // type.
        Component component = compParam.getValue();
        return toJSON(component, JSONOutputType.ALL);
    }

    /**
     * @param input JSON object with an array of the ids of the components to delete.
     * @throws JSONException
     */
    @DELETE
    @Path("/delete")
    @Produces({"application/json"})
    public void deleteComponents(String input) throws JSONException {
        // Expected body: {"componentIds": ["<uuid>", ...]}.
        JSONObject submittedJson = new JSONObject(input);

        JSONArray componentArray = submittedJson.getJSONArray("componentIds");
        if ( componentArray == null ) {
            throw new TranslatableException("No components specified.");
        }

        // Every id is wrapped in a ComponentParam before the first deletion. Each one is resolved
        // with getValue only inside the delete loop, just before its component is deleted.
        List<ComponentParam> componentParams = new ArrayList<ComponentParam>();
        for ( int i=0; i < componentArray.length(); i++ ) {
            String id = componentArray.getString(i);
            componentParams.add(new ComponentParam(id));
        }

        for (ComponentParam param : componentParams) {
            Component component = param.getValue();
            getComponentFactory().deleteComponent(component);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Import/Export
    ///////////////////////////////////////////////////////////////////////////

    @GET
    @Path("/{componentId}/export")
    @Produces({"application/json"})
    public Response exportComponent(@PathParam("componentId") ComponentParam compParam)
        throws Exception {

        Component component = compParam.getValue();
        // EXPORT form. The file name is read back from this JSON, so it starts from the trimmed
        // name.
        JSONObject result = toJSON(component, JSONOutputType.EXPORT);

        // Pretty-printed with an indent of four spaces.
        String stringResult = result.toString(4);
        // The component name is passed through ImportExportHelper.getValidFileName before it is
        // used in the header.
        String fileName = ImportExportHelper.getValidFileName(result.getString("name"));

        // Content-disposition carries both a URL-encoded plain filename and a UTF-8 filename*
        // parameter. For a file name "a b" both parts become a+b.json, because URLEncoder turns
        // spaces into plus signs.
        Response.ResponseBuilder builder = Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"" + URLEncoder.encode(fileName, "UTF-8")
                + ".json" + "\"" + "; filename*=UTF-8''" + URLEncoder.encode(fileName + ".json", "UTF-8"));
        return builder.build();

    }


    /**
     * This must be a String because the Jersey-core doesn't support UUID query parameters.
     *
     * @param idsString Comma delimited UUIDs of Components to export.
     * @return Export of Components associated with the UUIDs.
     * @throws Exception
     */
    @GET
    @Path("/export")
    @Produces({"application/json"})
    public Response exportComponents(@QueryParam("ids") String idsString)
        throws Exception {

        List<Component> components = new ArrayList<Component>();

        // pull out the UUIDs from the input
        String[] tmpIds = idsString.split(",");
        // The ids must be separated by commas with no spaces. Each piece goes straight to
        // UUID.fromString, which throws IllegalArgumentException for a piece with a leading space
        // or any malformed text. An empty ids value also fails, because split returns one empty
        // piece.
        List<UUID> ids = new ArrayList<UUID>();
        for (String tmpId : tmpIds) {
            UUID id = UUID.fromString(tmpId);
            ids.add(id);
        }

        // One batched lookup for all ids. The order of the exported array is the order the factory
        // returns, not the order of the ids string.
        components.addAll(getComponentFactory().getManyComponents(ids));

        // Convert to JSON
        JSONArray result = toJSON(components, JSONOutputType.EXPORT);

        // Write file
        String fileName = "components-" + RandomStringUtils.randomAlphanumeric(8) + ".json";

        // Random file name, for example components-a1B2c3D4.json. The array is pretty-printed with
        // four-space indents, and the content type is set explicitly.
        Response.ResponseBuilder builder = Response.ok(result.toString(4))
                .header("Pragma", "public")
                .header("Content-type", "application/json")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"" + fileName + "\"" +
                             "; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8"));
        return builder.build();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Applications
    ///////////////////////////////////////////////////////////////////////////

    @GET
    @Path("/{componentId}/applications")
    @Produces({"application/json"})
    public JSONArray getComponentApplications(@PathParam("componentId") ComponentParam compParam)
    throws Exception {
        Component component = compParam.getValue();

        JSONArray result = new JSONArray();

        // Only applications the current user can read are returned, each in ApplicationResource's
        // default output types.
        List<Application> applications = getApplicationFactory().getApplicationsWithReadPermissionForComponent(component);

        for (Application application : applications) {
            result.put(ApplicationResource.getInstance().toJSON(application));
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Versions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Do not use the get versions REST endpoint, it is deprecated.
     */
    @Deprecated
    @GET
    @Path("/{componentId}/versions/{inactive}")
    @Produces({"application/json"})
    public Response getComponentVersions(@PathParam("componentId") ComponentParam compParam,
            @PathParam("inactive") Boolean inactive, @Context HttpServletRequest request)
        throws Exception {
        Component component = compParam.getValue();

        // The query runs over Version and is limited to this component by the equality filter
        // added next.
        DeployTableFilter<Version> filter = new DeployTableFilter<Version>(uriInfo,
            request, Version.class);

        filter.addFilter("component", QueryFilter.FilterType.EQUALS, component);

        // Only active versions are listed unless the path flag asks for inactive ones. In that
        // case any active filter that arrived with the request is also removed, so every version
        // of the component is eligible.
        if (inactive.booleanValue() != true) {
            filter.addFilter("active", QueryFilter.FilterType.EQUALS, Boolean.TRUE);
        }

        // include inactive versions by dropping the active filter
        if (inactive.booleanValue() == true) {
            filter.removeFilter("active");
        }

        // Status names need a correlated subquery, so they are attached to this Criteria by hand
        // instead of through the generic filter.
        Criteria criteria = filter.createCriteria();

        // check to see if requesting by status - this going to require a subquery
        QueryFilter.Filter statusFilter = filter.getFilter("statuses");
        if (statusFilter != null) {
            // for each value in the filter add a subquery
            for (Object rawStatusName : statusFilter.getValues()) {
                // One EXISTS subquery for each requested status, all added to the outer criteria.
                // A version must therefore carry every listed status, each matched
                // case-insensitively by ilike.
                String statusName = (String)rawStatusName;

                // build the subquery
                DetachedCriteria statusCriteria = DetachedCriteria.forClass(Version.class, "versionEntity");
                // The subquery ties itself to the outer version through the alias parentEntity,
                // which the Criteria from createCriteria must define.
                statusCriteria.setProjection(Projections.property("id"));

                // in the subquery we want to compare the ID of the parent entity
                statusCriteria.add(Restrictions.eqProperty("versionEntity.id", "parentEntity.id"));

                statusCriteria.createCriteria("statuses")
                    .add(Restrictions.ilike("statusName", statusName));

                // add the subquery to the actual criteria for our version
                criteria.add(Subqueries.exists(statusCriteria));
            }
            // remove so it does not get built twice
            filter.removeFilter("statuses");
        }

        // Paging and output types still come from the filter. getResult receives the Criteria
        // extended with the status subqueries.
        return VersionResource.getInstance().toResponse(
            filter.getResult(criteria), filter.getRequestedOutputTypes());
    }


    /**
     * @param compParam The component to get the latest version of.
     * @return The latest version of the given Component.
     * @throws Exception If a problem occurs.
     */
    @GET
    @Path("/{componentId}/latestVersion")
    @Produces({"application/json"})
    public JSONObject getLatestActiveVersion(@PathParam("componentId") ComponentParam compParam)
        throws Exception {
        Component component = compParam.getValue();
        // Which version counts as the latest is decided by
        // ComponentFactory.getLatestVersionForComponent.
        Version latestVersion = getComponentFactory().getLatestVersionForComponent(component);
        return VersionResource.getInstance().toJSON(latestVersion, JSONOutputType.BASIC);
    }


    /**
     * This REST endpoint retrieves the latest active version for a given component that the given
     * environment can accept.
     *
     * @param compParam
     * @param envParam
     * @param statusName If given, only versions that have this status are considered.
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{componentId}/latestVersionByEnvironment/{environmentId}")
    @Produces({"application/json"})
    public JSONObject getLatestActiveVersionByEnvironment(
        @PathParam("componentId") ComponentParam compParam,
        @PathParam("environmentId") EnvironmentParam envParam,
        @QueryParam("statusName") String statusName)
        throws Exception {
        Component component = compParam.getValue();
        Environment environment = envParam.getValue();
        Status status = null;

        // A null, empty or whitespace-only statusName means no status filter. Otherwise the
        // version status is looked up by name.
        if ((statusName != null) && (!statusName.trim().equals(""))) {
            status = getStatusFactory().getVersionStatus(statusName);
        }

        Version goodVersion = null;

        // Linear scan that keeps the newest version the environment accepts. A candidate must be
        // acceptable, carry the status when one was given, and have a strictly later created time
        // than the current pick. Example: times 100, 300, 300 pick the first 300, because a tie
        // never replaces the pick. With no match, null goes to toJSON.
        for (Version version : component.getActiveVersionList()) {
            if (
                environment.canAcceptVersion(version)
                && ((status == null) || (version.hasStatus(status)))
                && ((goodVersion == null)
                || (goodVersion.getCreatedTime() < version.getCreatedTime()))
            ) {
                goodVersion = version;
            }
        }

        return VersionResource.getInstance().toJSON(goodVersion, JSONOutputType.BASIC);
    }


    @GET
    @Path("/{componentId}/versionsByEnvironment/{environmentId}")
    @Produces({"application/json"})
    public JSONArray getActiveVersionsByEnvironment(@PathParam("componentId") ComponentParam compParam,
                                                    @PathParam("environmentId") EnvironmentParam envParam,
                                                    @QueryParam("name") String filterString)
            throws Exception {
        Component component = compParam.getValue();
        Environment environment = envParam.getValue();

        List<Version> versionList = new ArrayList<Version>();

        // Without a name filter, the component's active versions are used. With one, the factory
        // matches names against a pattern that uses % as its wildcard.
        if (StringUtils.isEmpty(filterString)) {
            versionList = component.getActiveVersionList();
        } else {
            // A backslash followed by * becomes a plain *, every * then becomes %, and a trailing
            // % is added if missing, so matching works on prefixes. Example: "1.*-beta" becomes
            // "1.%-beta%" and "2.0" becomes "2.0%".
            filterString = filterString.replace("\\*", "*");
            filterString = filterString.replace('*', '%');
            if (!filterString.endsWith("%")) {
                filterString = filterString + "%";
            }

            versionList = getComponentFactory().getVersionsForComponentLikeName(component, filterString);
        }

        JSONArray versionJsonArray = new JSONArray();

        // Only versions the environment can accept are returned, each in basic form, in the order
        // of the list.
        for (Version version : versionList) {
            if (environment.canAcceptVersion(version)) {
                JSONObject versionJsonObject = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
                versionJsonArray.put(versionJsonObject);
            }
        }

        return versionJsonArray;
    }

    @GET
    @Path("/{componentId}/{versionId}/compareVersions/{otherId}")
    @Produces({"application/json"})
    public JSONArray getComponentVersionComparison(@PathParam("componentId") ComponentParam compParam,
                                                   @PathParam("versionId") String version_id,
                                                   @PathParam("otherId") String other_id)
            throws Exception {
        // for z/OS components only meta-only entries from Codestation are compared
        Map<String, FileMetadata> latestVersionPaths = new HashMap<String, FileMetadata>();
        // Both versions are looked up by id. The component, and with it the ZOS flag that decides
        // how both versions are read, comes from the first version.
        UUID versionId = UUID.fromString(version_id);
        Version version = getDeployConfigFactory().getVersionForId(versionId);
        Component component = version.getComponent();
        CodestationService cs = CodestationServiceLookup.get();
        // getComponentType must be non-null here, because equals is called on its result.
        boolean isZOSComponnet = component.getComponentType().equals(ComponentType.ZOS);
        // Container (directory) metadata for each version, keyed by path. The two maps are kept
        // apart so that a member is always matched with a container from its own version.
        Map<String, FileMetadata> zosContainerMap = new HashMap<String, FileMetadata>();
        Map<String, FileMetadata> otherContainerMap = new HashMap<String, FileMetadata>();
        try {

            // For ZOS, a FILE entry becomes a comparable entry, and a DIRECTORY entry is stored as
            // a container. A sequential container, matched ignoring case, is also listed as an
            // entry. For other component types only FILE entries count, and directories are
            // skipped.
            for (FileMetadata m : cs.getMetadata(version.getId(), null)) {
                if (isZOSComponnet) {
                    if (m.isMetaOnly()) {
                        if (m.getType() == FileMetadata.Type.FILE) {
                            latestVersionPaths.put(m.getPath(), m);
                        }
                        else if (m.getType() == FileMetadata.Type.DIRECTORY) {
                            // zosContainerMap holds this version's containers. The other
                            // version's containers go into otherContainerMap.
                            zosContainerMap.put(m.getPath(), m);
                            // sequential data sets are listed as entries themselves
                            if (StringUtils.equalsIgnoreCase("sequential", m.getZosContainerType())) {
                                latestVersionPaths.put(m.getPath(), m);
                            }
                        }
                    }
                }
                else {
                    if (m.getType() == FileMetadata.Type.FILE) {
                        latestVersionPaths.put(m.getPath(), m);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            // ignore
        }

        // A version whose metadata is not found adds no entries, so every path of the other
        // version then shows as present on one side only.
        Map<String, FileMetadata> latestOtherPaths = new HashMap<String, FileMetadata>();
        UUID otherId = UUID.fromString(other_id);
        Version other = getDeployConfigFactory().getVersionForId(otherId);

        try {
            // Same sorting of entries as for the first version, filling the other version's path
            // and container maps.
            for (FileMetadata m : cs.getMetadata(other.getId(), null)) {
                if (isZOSComponnet) {
                    if (m.isMetaOnly()) {
                        if (m.getType() == FileMetadata.Type.FILE) {
                            latestOtherPaths.put(m.getPath(), m);
                        }
                        else if (m.getType() == FileMetadata.Type.DIRECTORY) {
                            otherContainerMap.put(m.getPath(), m);
                            // sequential data sets are listed as entries themselves
                            if (StringUtils.equalsIgnoreCase("sequential", m.getZosContainerType())) {
                                latestOtherPaths.put(m.getPath(), m);
                            }
                        }
                    }
                } else {
                    if (m.getType() == FileMetadata.Type.FILE) {
                        latestOtherPaths.put(m.getPath(), m);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            // ignore
        }
        // Union of both versions' paths: the first version's paths, then the other's paths not
        // already listed. The order does not matter here, because the results are sorted by name
        // at the end.
        List<String> allPaths = new ArrayList<String>();
        allPaths.addAll(latestVersionPaths.keySet());

        for (String path : latestOtherPaths.keySet()) {
            if (!allPaths.contains(path)) {
                allPaths.add(path);
            }
        }

        List<JSONObject> orderedResults = new ArrayList<JSONObject>();
        for (String path : allPaths) {
            JSONObject fileJsonObject = new JSONObject();

            FileMetadata versionEntry = latestVersionPaths.get(path);
            FileMetadata otherEntry = latestOtherPaths.get(path);

            // A path present in both versions is kept only when showComparison finds a difference.
            // A path present on one side only is always kept.
            if (versionEntry != null && otherEntry != null) {
                if (!showComparison(versionEntry, otherEntry, isZOSComponnet, zosContainerMap, otherContainerMap)) {
                    continue;
                }
            }
            // Display name. For ZOS the artifact action suffix is stripped and the directory name
            // converted through ZOSComponentVersionsUtils, while the download key keeps the raw
            // path.
            String name = path;
            if (isZOSComponnet) {

                name = ZOSComponentVersionsUtils.removeZosArtifactActionSuffixFromMetaPath(name);
                name = ZOSComponentVersionsUtils.convertCurrentDirectoryName(name);
                String zosArtifactType = "";
                // The artifact type is worked out from whichever side has the entry, preferring
                // the first version, together with that side's container map.
                FileMetadata notNullEntry = versionEntry;
                Map<String, FileMetadata> notNullContainerMap = zosContainerMap;
                if (null == notNullEntry) {
                    notNullEntry = otherEntry;
                    notNullContainerMap = otherContainerMap;
                }
                FileMetadata containerMeta = notNullContainerMap.get(ZOSComponentVersionsUtils.getZosContainerMetaPath(path));
                 zosArtifactType = ZOSComponentVersionsUtils.getDisplayZosAtifactType(notNullEntry, containerMeta);
                // A FILE whose container type is "file", ignoring case, is flagged with
                // isUnixFile, written as the string "true".
                if (notNullEntry.getType() == FileMetadata.Type.FILE
                        && StringUtils.equalsIgnoreCase(notNullEntry.getZosContainerType(), "file")) {
                    fileJsonObject.put("isUnixFile", "true");
                }

                fileJsonObject.put("artifactType", zosArtifactType);
            }
            fileJsonObject.put("name", name);
            fileJsonObject.put("download", path);

            // Modification times are written only for the sides that have the entry, and a null
            // time is sent as 0.
            if (versionEntry != null) {
                Long modified = versionEntry.getLastModified();
                fileJsonObject.put("version1Modified", modified != null ? modified : 0);
            }

            if (otherEntry != null) {
                Long modified = otherEntry.getLastModified();
                fileJsonObject.put("version2Modified", modified != null ? modified : 0);
            }
            // ZOS property and deploy-type differences are computed only when both sides exist.
            // Directories are compared as containers, and files as members together with each
            // side's enclosing container.
            if (isZOSComponnet && versionEntry != null && otherEntry != null) {
                if (versionEntry.getType() == FileMetadata.Type.DIRECTORY) {
                    if (ZOSComponentVersionsUtils.isContainersDifferent(versionEntry, otherEntry)) {
                        JSONArray propertiesDifferences = ZOSComponentVersionsUtils
                                .getContainerPropertyDifferencesJson(
                                        versionEntry, otherEntry, true);
                        JSONObject deploytypeDifferences = ZOSComponentVersionsUtils.getContainerDeployTypeDifferenceJson(
                                versionEntry, otherEntry);
                        fileJsonObject.put("zosPropertiesChanges", true);
                        fileJsonObject.put("zosPropertyDifferences", propertiesDifferences);
                        fileJsonObject.put("zosDeployTypeDifferences", deploytypeDifferences);
                    }
                }
                else if (versionEntry.getType() == FileMetadata.Type.FILE) {
                    String f1ContainerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(versionEntry.getPath());
                    FileMetadata f1Container = zosContainerMap.get(f1ContainerPath);
                    String f2ContainerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(otherEntry.getPath());
                    FileMetadata f2Container = otherContainerMap.get(f2ContainerPath);
                    if (ZOSComponentVersionsUtils.isMembersDifferent(
                            versionEntry, f1Container, otherEntry, f2Container)) {
                        JSONArray propertiesDifferences =
                            ZOSComponentVersionsUtils.getPDSMemberPropertyDifferencesJson(
                                versionEntry, f1Container, otherEntry, f2Container, true);
                        JSONObject deploytypeDifferences =
                            ZOSComponentVersionsUtils.getMemberDeployTypeDifferentJson(
                                versionEntry, f1Container, otherEntry, f2Container);
                        fileJsonObject.put("zosPropertiesChanges", true);
                        fileJsonObject.put("zosPropertyDifferences", propertiesDifferences);
                        fileJsonObject.put("zosDeployTypeDifferences", deploytypeDifferences);
                    }
                }
            }


            // changes holds the path when both sides have the entry, which after the filter means
            // they differ. It holds false when the path exists on one side only.
            if (versionEntry != null && otherEntry != null) {
                fileJsonObject.put("changes", path);
            }
            else {
                fileJsonObject.put("changes", false);
            }

            orderedResults.add(fileJsonObject);
        }

        // Sorted on the name field, so the response order does not depend on HashMap iteration.
        Collections.sort(orderedResults, new JSONObjectStringComparator("name"));

        JSONArray fileJsonArray = new JSONArray();
        for (JSONObject result : orderedResults) {
            fileJsonArray.put(result);
        }

        return fileJsonArray;
    }

    /**
     * Decides whether a path present in both versions differs, and returns false when either side
     * is null. For ZOS files a different lastModified is enough; equal times fall back to a member
     * comparison that includes each side's container. ZOS directories are compared as containers,
     * and any other ZOS entry type gives false. Non-ZOS entries differ when their hashes differ,
     * and ObjectUtils.equals treats two null hashes as equal. Example: member times 1000 and 1000
     * with matching member data give false, so the path is left out of the result.
     */
    private boolean showComparison(FileMetadata f1, FileMetadata f2, boolean iszOSTypeComponent
                               , Map<String, FileMetadata> containerMap, Map<String, FileMetadata> otherContainerMap) {
        boolean result = false;
        if (f1 != null && f2 != null) {
            if (iszOSTypeComponent) {
                if (f1.getType() == FileMetadata.Type.FILE) {
                    result = !ObjectUtils.equals(f1.getLastModified(), f2.getLastModified());
                    if (!result) {
                        String f1ContainerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(f1.getPath());
                        FileMetadata f1Container = containerMap.get(f1ContainerPath);
                        String f2ContainerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(f2.getPath());
                        FileMetadata f2Container = otherContainerMap.get(f2ContainerPath);
                        result = ZOSComponentVersionsUtils.isMembersDifferent(f1, f1Container, f2, f2Container);
                    }
                }
                else if (f1.getType() == FileMetadata.Type.DIRECTORY) {
                    result = ZOSComponentVersionsUtils.isContainersDifferent(f1, f2);
                }
            }
            else {
                result = !ObjectUtils.equals(f1.getHash(), f2.getHash());
            }
        }
        return result;
    }
    ///////////////////////////////////////////////////////////////////////////
    // Tags
    ///////////////////////////////////////////////////////////////////////////
    @GET
    @Path("tags")
    @Produces({"application/json"})
    public JSONArray getAllComponentTags() throws Exception {
        // All component tags, in basic form.
        List<Tag> tags = getTagFactory().getAllComponentTags();
        return new TagResource().toJSON(tags, JSONOutputType.BASIC);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Integration
    ///////////////////////////////////////////////////////////////////////////

    @GET
    @Path("/{componentId}/integrationFailed")
    @Produces({"text/plain"})
    public boolean getIntegrationFailed(@PathParam("componentId") ComponentParam compParam) {

        // Returns the component's stored flag as plain text; clearIntegrationErrors resets it.
        Component component = compParam.getValue();
        return component.isIntegrationFailed();
    }

    @PUT
    @Path("/clearIntegrationErrors")
    @Produces({"text/plain"})
    public Response clearIntegrationErrors(String input)
        throws Exception {

        // Body has the same shape as for deletion: a componentIds array of UUID strings. Each id
        // is resolved straight through the factory rather than through ComponentParam, and its
        // integrationFailed flag is set to false in turn.
        JSONObject submittedJson = new JSONObject(input);
        JSONArray componentArray = submittedJson.getJSONArray("componentIds");
        if ( componentArray == null ) {
            throw new TranslatableException("No components specified.");
        }

        for ( int i=0; i < componentArray.length(); i++ ) {
            String idStr = componentArray.getString(i);
            UUID id = UUID.fromString(idStr);
            Component component = getComponentFactory().getComponentForId(id);
            component.setIntegrationFailed(false);
        }

        return Response.ok().build();
    }

    @PUT
    @Path("/{componentId}/integrate")
    @Produces({"application/json"})
    public Response runComponentIntegration(@PathParam("componentId") ComponentParam compParam, String input)
            throws Exception {

        Response response = null;

        Component component = compParam.getValue();

        // The optional properties object supplies values for the plugin's import property
        // definitions.
        JSONObject submittedJson = new JSONObject(input);

        JSONArray propertiesJson = new JSONArray();
        JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        // Without a source config plugin nothing is started, and the call still answers 200.
        if (sourceConfigPlugin != null) {

            PropSheetDef versionPropSheetDef = sourceConfigPlugin.getImportPropSheetDef();
            // Builds a [{name, value}] array in definition order, with one entry for every import
            // property definition. A definition absent from the submission gets whatever
            // getStringFromJsonObject returns for a missing key. Without a properties object the
            // array stays empty.
            if (submittedProperties != null) {
                for (PropDef propDef : versionPropSheetDef.getPropDefList()) {
                    String propDefName = propDef.getName();
                    String submittedValue =
                        JSONUtilities.getStringFromJsonObject(submittedProperties, propDefName);

                    JSONObject entry = new JSONObject();
                    entry.put("name", propDefName);
                    entry.put("value", submittedValue);
                    propertiesJson.put(entry);
                }
            }

            // The agent comes from SourceConfigExecutionService for this component. It is checked
            // for a running import before the new execution record is created.
            Agent agent = SourceConfigExecutionService.getInstance().getIntegrationAgent(component);
            boolean isSourceConfigRunning =
                getSourceConfigExecutionRecordFactory().isSourceConfigRunningOnAgent(agent);
            // Every manual request is recorded under the label "Manual Version Import", with the
            // property array stored as a JSON string.
            SourceConfigExecutionRecord record = getSourceConfigExecutionRecordFactory().createSourceConfigExecutionRecord(
                "Manual Version Import", component, agent);
            record.setPropertyData(propertiesJson.toString());

            // An idle agent is sent the task now, with status EXECUTING. A busy agent leaves the
            // record in WAITING, and nothing in this method sends it later.
            if (isSourceConfigRunning == false) {
                record.setStatus(SourceConfigExecutionStatus.EXECUTING);
                log.debug("Setting Executing Status");
                SourceConfigExecutionService.getInstance().sendSourceConfigTask(record);
            }
            else {
                record.setStatus(SourceConfigExecutionStatus.WAITING);
                log.debug("Agent " + agent + " is already running a version import. Queuing...");
            }
        }

        response = Response.ok().build();

        return response;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Processes
    ///////////////////////////////////////////////////////////////////////////

    @GET
    @Path("/{componentId}/processes/{inactive}")
    @Produces({"application/json"})
    public JSONArray getComponentProcesses(@PathParam("componentId") ComponentParam compParam,
            @PathParam("inactive") Boolean inactive)
        throws Exception {
        Component component = compParam.getValue();
        JSONArray componentProcessJsonArray = new JSONArray();
        // true lists every process, false only active ones. Each process is rendered in basic and
        // linked form.
        List<ComponentProcess> componentProcesses = getComponentProcessList(component, inactive);

        for (ComponentProcess componentProcess : componentProcesses) {
            componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }

        return componentProcessJsonArray;
    }
    @GET
    @Path("/{componentId}/processesForStepPalette")
    @Produces({"application/json"})
    public JSONArray getActivityTreeForComponent(@PathParam("componentId") ComponentParam compParam)
            throws Exception, JSONException {

        Component component = compParam.getValue();

        JSONArray childJsonArray = new JSONArray();
        // Only active processes are offered to the step palette.
        List<ComponentProcess> componentProcesses = component.getActiveComponentProcessList();

        for (ComponentProcess componentProcess : componentProcesses) {
            // Processes that take a version are left out, so every node built here runs without a
            // version.
            if(!componentProcess.isTakesVersion()){
                JSONObject componentProcessJson = ComponentProcessResource.getInstance().toJSON(componentProcess, JSONOutputType.ALL);
                // Processes that carry a component template id also embed the component's default
                // JSON.
                if(componentProcess.getComponentTemplateId() != null){
                    componentProcessJson.put("component", getInstance().toJSON(component));
                }
                componentProcessJson.put("hasChildren", false);
                componentProcessJson.put("type", "componentProcess");
                // The node path is <componentId>/<processName>, for example <uuid>/deploy. The
                // nodes are always leaves.
                componentProcessJson.put("path", component.getId() + "/" + componentProcess.getName());
                childJsonArray.put(componentProcessJson);
            }
        }
        return childJsonArray;
    }
    @GET
    @Path("/{componentId}/fullProcesses/{inactive}")
    @Produces({"application/json"})
    public JSONArray getFullComponentProcesses(@PathParam("componentId") ComponentParam compParam,
            @PathParam("inactive") Boolean inactive)
        throws Exception {
        Component component = compParam.getValue();
        JSONArray componentProcessJsonArray = new JSONArray();
        // Same selection as getComponentProcesses, but each process is rendered in ALL output
        // types.
        List<ComponentProcess> componentProcesses = getComponentProcessList(component, inactive);

        for (ComponentProcess componentProcess : componentProcesses) {
            componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, JSONOutputType.ALL));
        }

        return componentProcessJsonArray;
    }

    /**
     * true returns every process, false only active ones. The Boolean is unboxed, so it must not
     * be null.
     */
    private List<ComponentProcess> getComponentProcessList(Component component, Boolean inactive) {
    List<ComponentProcess> componentProcesses;
        if (inactive) {
            componentProcesses = component.getComponentProcessList();
        }
        else {
            componentProcesses = component.getActiveComponentProcessList();
        }
        return componentProcesses;
    }

    @GET
    @Path("/{componentId}/configTemplates")
    @Produces({"application/json"})
    public JSONArray getComponentConfigTemplates(@PathParam("componentId") ComponentParam compParam)
                    throws Exception
    {
        Component component = compParam.getValue();
        // Config templates linked to this component, in ConfigTemplateResource's default output
        // types.
        List<ConfigTemplate> configTemplates = getConfigTemplateFactory().getConfigTemplatesForComponent(component);
        return new ConfigTemplateResource().toJSON(configTemplates);
    }

    @GET
    @Path("/{componentId}/executableProcesses")
    @Produces({"application/json"})
    public JSONArray getExecutableComponentProcesses(@PathParam("componentId") ComponentParam compParam)
        throws Exception {
        Component component = compParam.getValue();
        JSONArray componentProcessJsonArray = new JSONArray();
        for (ComponentProcess componentProcess : component.getActiveComponentProcessList()) {

            // Active processes are filtered by userCanExecute for this component, so the list
            // depends on the caller.
            if (componentProcess.userCanExecute(component)) {
                componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess,JSONOutputType.ALL));
            }
        }
        return componentProcessJsonArray;
    }

    @GET
    @Path("/{componentId}/pasteProcess/{copyComponentProcessId}")
    @Produces({"application/json"})
    public JSONObject pasteComponentProcess(@PathParam("componentId") ComponentParam compParam,
            @PathParam("copyComponentProcessId") UUID copyComponentProcessId)
        throws Exception {

        Component component = compParam.getValue();
        // The source process is looked up by id alone, so it can belong to any component.
        // validateCopy runs before anything is created, and createComponentProcess attaches the
        // copy to the target component.
        ComponentProcess copyComponentProcess = getComponentProcessFactory().getComponentProcessForId(copyComponentProcessId);

        // Validates the copy, will throw exceptions if cannot copy.
        copyComponentProcess.validateCopy();

        // creates the new process from the copied one
        ComponentProcess newProcess = getComponentProcessFactory().createComponentProcess(component, copyComponentProcess);

        return ComponentProcessResource.getInstance().toJSON(newProcess);
    }

    @GET
    @Path("/{componentId}/processesWithVersion")
    @Produces({"application/json"})
    public JSONArray getComponentProcessesWithVersion(@PathParam("componentId") ComponentParam compParam)
        throws Exception {
        Component component = compParam.getValue();

        JSONArray componentProcessJsonArray = new JSONArray();

        // Scans the full process list, so inactive processes that take a version are included too.
        for (ComponentProcess componentProcess : component.getComponentProcessList()) {
            if (componentProcess.isTakesVersion()) {
                JSONObject jsonObject = ComponentProcessResource.getInstance()
                    .toJSON(componentProcess, JSONOutputType.ALL);
                componentProcessJsonArray.put(jsonObject);
            }
        }

        return componentProcessJsonArray;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Other Stuff to classify:
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Given a component and a list of status names finds and returns the latest version that matches
     * all the statuses.
     *
     * @param compParam
     * @param desiredStatusNames
     * @return The latest Version matching the criteria, or null if there is none.
     * @throws Exception
     */
    @GET
    @Path("/{componentId}/versionByStatuses")
    @Produces({"application/json"})
    public JSONObject getMostRecentComponentVersionByStatus(@PathParam("componentId") ComponentParam compParam,
            @QueryParam("statuses") List<String> desiredStatusNames)
        throws Exception {

        Component component = compParam.getValue();
        JSONObject result = null;

        // Only active versions are used, and this list is sorted in place next.
        List<Version> versionList = component.getActiveVersionList();

        // sort the list by descending created time
        Collections.sort(versionList, new Comparator<Version>() {
                @Override
                public int compare(Version o1, Version o2) {
                    if (o1.getCreatedTime() < o2.getCreatedTime()) {
                        return 1;
                    }
                    else if(o1.getCreatedTime() > o2.getCreatedTime()) {
                        return -1;
                    }
                    return 0;
                }
        });

        // The first match, and therefore the newest, is the version whose status names include
        // every requested name. An empty statuses list matches the newest version, and no match
        // leaves the result null.
        for (Version version : versionList) {
            List<String> versionStatusNames = new ArrayList<String>();
            for (VersionStatus vs : version.getStatusList()) {
                versionStatusNames.add(vs.getStatus().getName());
            }

            if (versionStatusNames.containsAll(desiredStatusNames)) {
                result = VersionResource.getInstance().toJSON(version,
                    JSONOutputType.BASIC, JSONOutputType.LINKED);
                break;
            }
        }

        return result;
    }


    /**
     * @param input A stringified JSON object or array of the components to upgrade
     * @param fileDetail
     * @return A textarea wrapped status containing either success or a failed message with an error message.
     * @throws Exception
     */
    @POST
    @Path("/upgrade")
    @Consumes( MediaType.MULTIPART_FORM_DATA )
    @Produces({"text/html"})
    public String upgradeComponent(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail,
            @QueryParam("upgradeType") ComponentTemplateUpgradeType type,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType) throws Exception {
        // Wraps the upgrade result JSON in a textarea element. A failure leaves upgradeComponents
        // as a TextareaWrappedException thrown by handleImportError, so this return is reached
        // only on success.
        return "<textarea>" + upgradeComponents(input, fileDetail, type, processUpgradeType) + "</textarea>";
    }

    @POST
    @Path("/import")
    @Consumes( MediaType.MULTIPART_FORM_DATA )
    @Produces({"text/html"})
    public String importComponent(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail,
            @QueryParam("upgradeType") ComponentTemplateUpgradeType type,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType) throws Exception {
        // Same wrapping for a plain import. upgradeType and processUpgradeType still apply to the
        // templates and generic processes inside the upload.
        return "<textarea>" + importComponents(input, fileDetail, type, processUpgradeType) + "</textarea>";
    }

    /**
     * The first JSON token decides the shape of the upload. An array is decryption-checked as a
     * whole before any element is processed, and each element then goes through createOrUpgrade
     * with doUpgrade true, so existing names are upgraded and new ones created. A single object
     * returns that component's JSON with status ok added. Parse errors become "Bad JSON format",
     * and every failure ends in handleImportError, which throws.
     */
    private String upgradeComponents(String input, FormDataContentDisposition fileDetail, ComponentTemplateUpgradeType type, ProcessUpgradeType processUpgradeType)
                    throws Exception
    {
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();

        try {
            JSONTokener tokener = new JSONTokener(input);
            // nextValue reads only the first value to learn its type; the full input is parsed
            // again by the branch that matches.
            Object jsonClass = tokener.nextValue();

            if (jsonClass instanceof JSONArray) {
                JSONArray componentsJson = new JSONArray(input);
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentsJson);
                for (int i = 0; i < componentsJson.length(); i++) {
                    JSONObject upgradedComponentJson = createOrUpgrade(componentsJson.getJSONObject(i), type, processUpgradeType, true);
                    resultArray.put(upgradedComponentJson);
                }
                result.put("components", resultArray);
                result.put("status", "ok");
            }
            else if (jsonClass instanceof JSONObject) {
                JSONObject componentJson = new JSONObject(input);
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentJson);
                result = createOrUpgrade(componentJson, type, processUpgradeType, true);
                result.put("status", "ok");
            }
            else
                throw new TranslatableException("Bad JSON Format");

        }
        catch (JSONException je) {
            handleImportError(result, new TranslatableException("Bad JSON format", je));
        }
        catch (Exception e) {
            handleImportError(result, e);
        }
        return result.toString(4);
    }

    /**
     * Same shape check as for upgrades, but with doUpgrade false. Array elements are created
     * through createOrUpgrade, and a single object goes straight to createComponentFromJSON, so an
     * existing name fails with an error.
     */
    private String importComponents(String input, FormDataContentDisposition fileDetail,
            ComponentTemplateUpgradeType type, ProcessUpgradeType processUpgradeType)
                    throws Exception {
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();

        try {
            JSONTokener tokener = new JSONTokener(input);
            Object jsonClass = tokener.nextValue();

            if (jsonClass instanceof JSONArray) {
                JSONArray componentsJson = new JSONArray(input);
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentsJson);
                for (int i = 0; i < componentsJson.length(); i++) {
                    JSONObject createdComponentJson = createOrUpgrade(componentsJson.getJSONObject(i), type, processUpgradeType, false);
                    resultArray.put(createdComponentJson);
                }
                result.put("components", resultArray);
                result.put("status", "ok");
            }
            else if (jsonClass instanceof JSONObject) {
                JSONObject componentJson = new JSONObject(input);
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentJson);
                result = createComponentFromJSON(componentJson, type, processUpgradeType);
                result.put("status", "ok");
            }
            else {
                throw new TranslatableException("Bad JSON Format");
            }
        }
        catch (JSONException je) {
            handleImportError(result, new TranslatableException("Bad JSON format", je));
        }
        catch (Exception e) {
            handleImportError(result, e);
        }
        return result.toString(4);
    }

    /**
     * Combined import and upgrade entry driven by doUpgrade, which does not look ahead at the
     * first token but tries the array form and then the object form.
     */
    private String importOrUpgradeComponents(String input, FormDataContentDisposition fileDetail, ComponentTemplateUpgradeType type,
            ProcessUpgradeType processUpgradeType, boolean doUpgrade)
                    throws Exception
    {
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();

        // Check to see if the input was an array of components
        JSONArray componentsJson = null;
        JSONObject componentJson = null;

        // A JSONException thrown while constructing the array leaves componentsJson null, and that
        // null selects the single-object attempt after this block.
        try {
            componentsJson = new JSONArray(input);
            ImportExportHelper.assertAllValuesCanBeDecrypted(componentsJson);
            for (int i = 0; i < componentsJson.length(); i++) {
                JSONObject imported = createOrUpgrade(componentsJson.getJSONObject(i), type, processUpgradeType, doUpgrade);
                resultArray.put(imported);
            }
            result.put("components", resultArray);
            result.put("status", "ok");

        }
        catch (JSONException e) {
            // If an exception is thrown, this will be null and we will go down the single import path (below)
        }
        catch (Exception e) {
            handleImportError(result, e);
        }
        if (componentsJson == null) {
            // Try single import
            try {
                componentJson = new JSONObject(input);
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentJson);
                result = createOrUpgrade(componentJson, type, processUpgradeType, doUpgrade);
                result.put("status", "ok");
            }
            catch (JSONException e) {
                handleImportError(result, new TranslatableException("Bad JSON format"));
            }
            catch (Exception e) {
                handleImportError(result, e);
            }
         }
        return result.toString(4);
    }

    /**
     * Falls back to creation when an upgrade is asked for but no component has the given name, so
     * an upgrade upload can also bring in new components. Example: doUpgrade true with name "web"
     * absent goes to createComponentFromJSON.
     */
    private JSONObject createOrUpgrade(JSONObject input, ComponentTemplateUpgradeType tempType,
            ProcessUpgradeType procType, boolean doUpgrade) throws Exception {
        if (doUpgrade) {
            String name = JSONUtilities.getStringFromJsonObject(input, "name");
            Component comp = getComponentFactory().getComponentForName(name);
            if (comp == null) {
                doUpgrade = false;
            }
        }
        JSONObject result;
        if (doUpgrade) {
            result = upgradeComponentFromJSON(input, tempType, procType);
        }
        else {
            result = createComponentFromJSON(input, tempType, procType);
        }

        return result;
    }



    /**
     * Creates a new component from export JSON in a fixed order. It rejects a taken name, reads
     * the settings, imports linked generic processes, then resolves or imports the template and
     * creates the component from it, or creates a plain component. Plugin, property group,
     * settings, definition sheets, custom sheet, processes and config templates follow, then team
     * mappings and tags. The returned JSON is rendered before team mappings and tags are applied,
     * so it does not show them.
     */
    private JSONObject createComponentFromJSON(JSONObject inputJson, ComponentTemplateUpgradeType templateUpgradeType,
            ProcessUpgradeType processUpgradeType) throws Exception {
        JSONObject result = null;
        String name = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(inputJson, "description");
        String componentTypeName = JSONUtilities.getStringFromJsonObject(inputJson, "componentType");
        // The name must be free. comp is therefore still null after this check, and the template
        // branch always creates the component from the template.
        Component comp = getComponentFactory().getComponentForName(name);
        if (comp != null) {
            throw new TranslatableException("Component already exists with name: %s", name);
        }
        // Missing booleans become false, and missing cleanup limits become 0.
        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(inputJson, "importAutomatically");
        importAutomatically = Boolean.TRUE.equals(importAutomatically);
        Boolean useVfs = JSONUtilities.getBooleanFromJsonObject(inputJson, "useVfs");
        useVfs = Boolean.TRUE.equals(useVfs);
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(inputJson, "cleanupDaysToKeep");
        if (cleanupDaysToKeep == null) {
            cleanupDaysToKeep = 0;
        }

        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(inputJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            cleanupCountToKeep = 0;
        }

        // defaultVersionType is required. Enum.valueOf throws IllegalArgumentException for an
        // unknown name and NullPointerException for null.
        Version.VersionType type = Version.VersionType.valueOf(
            JSONUtilities.getStringFromJsonObject(inputJson, "defaultVersionType"));

        String sourceConfigPluginName = JSONUtilities.getStringFromJsonObject(inputJson, "sourceConfigPluginName");
        // Resolved by name to the newest plugin with that name. The plugin's component property
        // map starts empty and is passed empty to every creation and set call in this method.
        SourceConfigPlugin sourceConfigPlugin = getSourceConfigPluginFactory().getLatestPluginForName(
            sourceConfigPluginName);
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();

        // check to see if the component has a generic process, if needed import it
        JSONArray genericProcArray = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "genericProcesses");
        // Generic processes are imported before the template and the component exist, following
        // processUpgradeType, with the whole component JSON passed along.
        if (genericProcArray != null) {
            for (int i=0; i<genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                ProcessResource.getInstance().importProcessForUpgradeType(processUpgradeType, genericProcObject, inputJson);
            }
        }

        // check to see if the component has a template, if needed import/get existing one
        ComponentTemplate compTemp = null;
        JSONObject templateJson = JSONUtilities.getJsonObjectFromJsonObject(inputJson, "componentTemplate");
        if (templateJson != null) {
            // Applies the template policy; see ComponentTemplateUpgradeType.
            compTemp = importComponentTemplate(comp, name, templateJson, compTemp,
                            templateUpgradeType, processUpgradeType, sourceConfigPlugin, sourceConfigProperties);

            if (comp == null) { // then creating new component from template
                // A new security resource named after the component is created first and handed to
                // the factory.
                SecurityResource resource = getResourceFactory().createResourceForSecured(
                    Component.class, name);

                comp = getComponentFactory().createComponentFromTemplate(name, compTemp, sourceConfigPlugin,
                                sourceConfigProperties, resource);
                // Components created here from a template get template version -1.
                comp.setComponentTemplateVersion(-1);
            }

            if ( !compTemp.equals(comp.getComponentTemplate()) ) {
                // switch the component to the imported template if it differs
                comp.setComponentTemplate(compTemp);
            }
        }else {
            SecurityResource resource = getResourceFactory().createResourceForSecured(Component.class, name);
            comp = getComponentFactory().createComponent(
                name, sourceConfigPlugin, sourceConfigProperties, resource);
            // Only the plain branch sets componentType, falling back to STANDARD. A component
            // created from a template keeps the type the factory gave it.
            if ( componentTypeName == null ) {
                componentTypeName = ComponentType.STANDARD.toString();
            }
            comp.setComponentType(ComponentType.valueOf(componentTypeName));
        }
        // Set on both branches, including components the factory created from a template.
        comp.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);

        PropSheetGroup propSheetGroup = comp.getPropSheetGroup();
        JSONObject propSheetGroupJson =
            JSONUtilities.getJsonObjectFromJsonObject(inputJson, "propSheetGroup");
        if (propSheetGroupJson != null) {
                // The code_station sheet is excluded from the group import, so any uploaded values
                // for it are not applied.
                List<String> excludePropSheetNames = new ArrayList<String>();
                excludePropSheetNames.add("code_station");
                importPropSheetGroup(propSheetGroup, propSheetGroupJson, false, excludePropSheetNames);
            

        }

        // The settings are applied after the component is created, so the uploaded values override
        // whatever the creation step left.
        comp.setDescription(description);
        comp.setImportAutomatically(importAutomatically);
        comp.setUseVfs(useVfs);
        comp.setDefaultVersionType(type);
        comp.setCleanupDaysToKeep(cleanupDaysToKeep);
        comp.setCleanupCountToKeep(cleanupCountToKeep);

        PropSheetDef envPropSheetDef = comp.getEnvironmentPropSheetDef();
        JSONArray envPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "envPropDefs");
        // Each definition sheet is imported only when its array is present and non-empty, and
        // always with isUpgrade false.
        if (envPropDefsJsonArray != null && envPropDefsJsonArray.length() != 0) {
            importPropertyDefs(envPropSheetDef, envPropDefsJsonArray, false);
        }

        PropSheetDef resPropSheetDef = comp.getResourcePropSheetDef();
        JSONArray resPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "resPropDefs");
        if (resPropDefsJsonArray != null && resPropDefsJsonArray.length() != 0) {
            importPropertyDefs(resPropSheetDef, resPropDefsJsonArray, false);
        }

        PropSheetDef versionPropSheetDef = comp.getVersionPropSheetDef();
        JSONArray versionPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "versionPropDefs");
        if (versionPropDefsJsonArray != null && versionPropDefsJsonArray.length() != 0) {
            importPropertyDefs(versionPropSheetDef, versionPropDefsJsonArray, false);
        }

        // The custom property sheet is read from the propSheet key.
        PropSheet propSheet = comp.getCustomPropSheet();
        JSONObject propSheetJson = JSONUtilities.getJsonObjectFromJsonObject(inputJson, "propSheet");
        if (propSheetJson != null) {
            importPropSheet(propSheet, propSheetJson);
        }

        JSONArray procsJson = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "processes");
        Map<ComponentProcess, JSONObject> procMap = new HashMap<ComponentProcess, JSONObject>();

        // collect the names of the component template processes
        Set<String> templateProcessNames = new HashSet<String>();
        // Template process names are collected so that an uploaded process with the same name can
        // be renamed before it is created.
        if (compTemp != null) {
            List<ComponentProcess> templateProcessList = compTemp.getComponentProcessList();
            for (ComponentProcess templateProcess : templateProcessList) {
                templateProcessNames.add(templateProcess.getName());
            }
        }

        for ( int i=0; i < procsJson.length(); i++ ) {
            JSONObject procJsonObj = procsJson.getJSONObject(i);
            // Example: a template process "deploy" and an uploaded process "deploy" give the
            // uploaded one the name deploy-<random UUID>. The input JSON is changed in place.
            if ( templateProcessNames.contains(procJsonObj.getString("name")) ){
                log.warn("There is both a component process and component template process named: " + procJsonObj.get("name") + " renaming the process");
                procJsonObj.put("name", procJsonObj.get("name") + "-" + UUID.randomUUID().toString());
            }
            // Two passes: every process is found or created first, and then each is filled from
            // its JSON, so every named process exists before any update runs. Because a HashMap
            // holds them, the update order is not the upload order, and two entries that resolve
            // to the same process keep only the later JSON.
            ComponentProcess thisProc = getOrCreateProcess(procJsonObj, comp, false);
            procMap.put(thisProc, procJsonObj);
        }
        for (Entry<ComponentProcess, JSONObject> ent : procMap.entrySet()) {
            updateProcessFromJson(ent.getValue(), ent.getKey(), false);
        }

        JSONArray confTempsJson = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "configTemplates");
        // Config templates are imported one by one against the new component.
        for (int i=0; i<confTempsJson.length(); i++) {
            ConfigTemplateResource.getInstance().importConfigTemplate(confTempsJson.getJSONObject(i), comp);
        }

        result = toJSON(comp, JSONOutputType.BASIC);

        // optJSONArray returns null when teamMappings is missing or not an array, and the mappings
        // are then left as created.
        JSONArray teams = inputJson.optJSONArray("teamMappings");
        if( teams != null ) {
            saveTeamMappings(comp, teams);
        }

        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(inputJson, "tags");
        if (tagsJson != null && tagsJson.length() > 0) {
            TagResource tagResource = new TagResource();
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                // Each tag goes through TagResource.importTag and is then added to the component.
                comp.addTag(tagResource.importTag(tagJson));
            }
        }

        return result;
    }

    /**
     * Updates an existing component, found by name, from export JSON. The order matches creation,
     * but isUpgrade is true for the property group, definition sheets and processes. The template
     * step is written inline and looks templates up with getComponentTemplateForName. Without a
     * componentTemplate key the component keeps its current template.
     */
    private JSONObject upgradeComponentFromJSON(JSONObject submittedJson, ComponentTemplateUpgradeType templateUpgradeType, ProcessUpgradeType processUpgradeType)
                    throws Exception
    {
        JSONObject result = null;
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        // Lookup by name, where no match throws. Callers that want create-or-upgrade go through
        // createOrUpgrade instead.
        Component comp = getComponentFactory().getComponentForName(name);
        if (comp == null) {
            throw new TranslatableException("Could not find existing component with name: %s", name);
        }

        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(submittedJson, "importAutomatically");
        importAutomatically = Boolean.TRUE.equals(importAutomatically);
        Boolean useVfs = JSONUtilities.getBooleanFromJsonObject(submittedJson, "useVfs");
        useVfs = Boolean.TRUE.equals(useVfs);
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        if (cleanupDaysToKeep == null) {
            cleanupDaysToKeep = 0;
        }

        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            cleanupCountToKeep = 0;
        }

        Version.VersionType type = Version.VersionType.valueOf(
                        JSONUtilities.getStringFromJsonObject(submittedJson, "defaultVersionType"));

        String sourceConfigPluginName = JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPluginName");
        SourceConfigPlugin sourceConfigPlugin = getSourceConfigPluginFactory().getLatestPluginForName(sourceConfigPluginName);
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();

        // check to see if the component has a generic process, if needed import it
        JSONArray genericProcArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "genericProcesses");
        if (genericProcArray != null) {
            for (int i=0; i<genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                ProcessResource.getInstance().importProcessForUpgradeType(processUpgradeType, genericProcObject, submittedJson);
            }
        }

        // Check to see if the import has a component template and if it does determine if it exists or not
        ComponentTemplate compTemp = null;
        JSONObject templateJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "componentTemplate");
        if (templateJson != null) {

            // The template name from the JSON decides between the absent and existing branches of
            // the policy.
            String compTempName = JSONUtilities.getStringFromJsonObject(templateJson, "name");
            compTemp = getComponentTemplateFactory().getComponentTemplateForName(compTempName);

            if (compTemp == null) {
                // if the component template does not exist and we required an existing template
                if (ComponentTemplateUpgradeType.FAIL_IF_DOESNT_EXIST.equals(templateUpgradeType)) {
                    throw new TranslatableException("Component template with name %s does not exist!", compTempName);
                }
                compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, false, processUpgradeType);
            }
            else {
                // The component template already exists
                if (templateUpgradeType == null) {
                    // A null policy is accepted only when the template does not exist yet.
                    throw new TranslatableException("ComponentTemplate with name %s already exists and no upgrade type was given.", compTempName);
                }
                switch (templateUpgradeType) {
                    case FAIL_IF_EXISTS:
                        throw new TranslatableException("ComponentTemplate with name %s already exists!", compTempName);
                    case UPGRADE_IF_EXISTS:
                        compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, true, processUpgradeType);
                        break;
                    case USE_EXISTING_IF_EXISTS:
                        // Just use existing component template
                        break;
                    case CREATE_NEW_IF_EXISTS:
                        // Create a new template but do not change the existing one
                        compTempName = compTempName + UUID.randomUUID().toString();
                        templateJson.put("name", compTempName);
                        compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, false, processUpgradeType);
                        break;
                    // Reached by FAIL_IF_DOESNT_EXIST when the template exists, because that
                    // constant has no case of its own here.
                    default:
                        throw new TranslatableException("Unexpected Component Template Upgrade Type. %s", templateUpgradeType.toString());
                }
            }
            if ( !compTemp.equals(comp.getComponentTemplate()) ) {
                // switch the component to the imported template if it differs
                comp.setComponentTemplate(compTemp);
            }
        }

        // Always replaces the plugin, passing the empty property map.
        comp.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);

        PropSheetGroup propSheetGroup = comp.getPropSheetGroup();
        JSONObject propSheetGroupJson =
                        JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "propSheetGroup");
        if (propSheetGroupJson != null) {
            List<String> excludePropSheetNames = new ArrayList<String>();
            excludePropSheetNames.add("code_station");
            // The group import is called with isUpgrade true, excluding the code_station sheet.
            importPropSheetGroup(propSheetGroup, propSheetGroupJson, true, excludePropSheetNames);
        }

        comp.setDescription(description);
        comp.setImportAutomatically(importAutomatically);
        comp.setUseVfs(useVfs);
        comp.setDefaultVersionType(type);
        comp.setCleanupDaysToKeep(cleanupDaysToKeep);
        comp.setCleanupCountToKeep(cleanupCountToKeep);

        PropSheetDef envPropSheetDef = comp.getEnvironmentPropSheetDef();
        JSONArray envPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "envPropDefs");
        if (envPropDefsJsonArray != null && envPropDefsJsonArray.length() != 0) {
            importPropertyDefs(envPropSheetDef, envPropDefsJsonArray, true);
        }

        PropSheetDef resPropSheetDef = comp.getResourcePropSheetDef();
        JSONArray resPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resPropDefs");
        if (resPropDefsJsonArray != null && resPropDefsJsonArray.length() != 0) {
            importPropertyDefs(resPropSheetDef, resPropDefsJsonArray, true);
        }

        PropSheetDef versionPropSheetDef = comp.getVersionPropSheetDef();
        JSONArray versionPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionPropDefs");
        if (versionPropDefsJsonArray != null && versionPropDefsJsonArray.length() != 0) {
            importPropertyDefs(versionPropSheetDef, versionPropDefsJsonArray, true);
        }

        PropSheet customPropSheet = comp.getCustomPropSheet();
        // Upgrade reads the custom sheet from the key custom, while creation reads propSheet. It
        // also imports the template sheet from the key template.
        JSONObject customPropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "custom");
        if (customPropSheetJson != null) {
            importPropSheet(customPropSheet, customPropSheetJson);
        }

        PropSheet templatePropSheet = comp.getTemplatePropSheet();
        JSONObject templatePropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "template");
        if (templatePropSheetJson != null) {
            importPropSheet(templatePropSheet, templatePropSheetJson);
        }

        JSONArray procsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "processes");
        Map<ComponentProcess, JSONObject> procMap = new HashMap<ComponentProcess, JSONObject>();

        // collect the names of the component template processes
        Set<String> templateProcessNames = new HashSet<String>();
        if (compTemp != null) {
            List<ComponentProcess> templateProcessList = compTemp.getComponentProcessList();
            for (ComponentProcess templateProcess : templateProcessList) {
                templateProcessNames.add(templateProcess.getName());
            }
        }

        for (int i = 0; i < procsJson.length(); i++) {
            JSONObject procJsonObj = procsJson.getJSONObject(i);
            // Same template-name clash renaming as creation, through checkDuplicatedName.
            checkDuplicatedName(templateProcessNames, procJsonObj);
            // An existing process with the uploaded name is reused and updated in place; a missing
            // one is created.
            ComponentProcess thisProc = getOrCreateProcess(procJsonObj, comp, true);
            procMap.put(thisProc, procJsonObj);
        }
        for (Entry<ComponentProcess, JSONObject> ent : procMap.entrySet()) {
             updateProcessFromJson(ent.getValue(), ent.getKey(), true);
        }

        JSONArray confTempsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "configTemplates");
        for (int i = 0; i < confTempsJson.length(); i++) {
             ConfigTemplateResource.getInstance().importConfigTemplate(confTempsJson.getJSONObject(i), comp);
        }

        result = toJSON(comp, JSONOutputType.BASIC);

        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if(teams != null) {
            saveTeamMappings(comp, teams);
        }

        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "tags");
        if (tagsJson != null && tagsJson.length() > 0) {
            TagResource tagResource = new TagResource();
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                comp.addTag(tagResource.importTag(tagJson));
            }
        }
        return result;
    }

    /**
     * Always ends by throwing. An exception that is already wrapped is rethrown unchanged.
     * Anything else marks result as failed and picks an error text: a translated "An Exception
     * occurred" with toString when the message is null, the translated message for
     * TranslatableException, or else the raw message. It then logs and throws
     * TextareaWrappedException carrying the result JSON.
     */
    private void handleImportError(JSONObject result, Exception e) throws Exception {
        if (e instanceof TextareaWrappedException) {
            throw e;
        }
        else {
            result.put("status", "failed");
            if (e.getMessage() == null) {
                result.put("error", TranslateUtil.getInstance().getValue("An Exception occurred: %s", e.toString()));
            }
            else if (e instanceof TranslatableException) {
                result.put("error", ((TranslatableException)e).getTranslatedMessage());
            }
            else {
                result.put("error", e.getMessage());
            }
            log.error(e.getMessage(), e);
            throw new TextareaWrappedException(result.toString(), e);
        }
    }

    /**
     * Public import of one object that handles both create and upgrade through isUpgrade: creation
     * needs a free name, and upgrade needs an existing one. Unlike the private paths, it saves
     * team mappings before the plugin and properties, keeps an existing component's type and
     * template when no template key is sent, skips processes or config templates whose arrays are
     * absent, and reads the custom sheet from propSheet in both modes.
     */
    public JSONObject importComponentFromJSON(JSONObject submittedJson, boolean isUpgrade, ComponentTemplateUpgradeType upgradeType,
                    ProcessUpgradeType processUpgradeType)
                    throws Exception
    {
        JSONObject result = null;
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String componentTypeName = JSONUtilities.getStringFromJsonObject(submittedJson, "componentType");
        Component comp = getComponentFactory().getComponentForName(name);
        if ((comp == null) && isUpgrade) {
            throw new TranslatableException("Could not find existing component with name: %s", name);
        }
        if ((comp != null) && !isUpgrade) {
            throw new TranslatableException("Component already exists with name: %s", name);
        }

        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(submittedJson, "importAutomatically");
        importAutomatically = Boolean.TRUE.equals(importAutomatically);
        Boolean useVfs = JSONUtilities.getBooleanFromJsonObject(submittedJson, "useVfs");
        useVfs = Boolean.TRUE.equals(useVfs);
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        if (cleanupDaysToKeep == null) {
            cleanupDaysToKeep = 0;
        }
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            cleanupCountToKeep = 0;
        }
        Version.VersionType type = Version.VersionType.valueOf(
            JSONUtilities.getStringFromJsonObject(submittedJson, "defaultVersionType"));

        String sourceConfigPluginName = JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPluginName");
        SourceConfigPlugin sourceConfigPlugin = getSourceConfigPluginFactory().getLatestPluginForName(sourceConfigPluginName);
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();

        // check to see if the component has a generic process, if needed import it
        JSONArray genericProcArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "genericProcesses");
        if (genericProcArray != null) {
            for (int i=0; i<genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                ProcessResource.getInstance().importProcessForUpgradeType(processUpgradeType, genericProcObject, submittedJson);
            }
        }

        // check to see if the component has a template, if needed import/get existing one
        ComponentTemplate compTemp = null;
        JSONObject templateJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "componentTemplate");
        if (templateJson != null) {
            // With an existing component the template policy still runs, and the component is
            // switched to the resulting template when it differs.
            compTemp = importComponentTemplate(comp, name, templateJson, compTemp, upgradeType, processUpgradeType, sourceConfigPlugin, sourceConfigProperties);

            if (comp == null) { // then creating new component from template
                SecurityResource resource = getResourceFactory().createResourceForSecured(Component.class, name);

                comp = getComponentFactory().createComponentFromTemplate(name, compTemp, sourceConfigPlugin,
                    sourceConfigProperties, resource);
                comp.setComponentTemplateVersion(-1);
            }

            if ( !compTemp.equals(comp.getComponentTemplate()) ) {
                // switch the component to the imported template if it differs
                comp.setComponentTemplate(compTemp);
            }
        }else {
            // Only a missing component is created here. An upgrade without a template key leaves
            // the existing component and its type unchanged.
            if(comp == null) {
                SecurityResource resource = getResourceFactory().createResourceForSecured(Component.class, name);
                comp = getComponentFactory().createComponent(
                    name, sourceConfigPlugin, sourceConfigProperties, resource);
                if ( componentTypeName == null ) {
                    componentTypeName = ComponentType.STANDARD.toString();
                }
                comp.setComponentType(ComponentType.valueOf(componentTypeName));
            }
        }

        // Team mappings are saved as soon as the component exists, before any property import.
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if( teams != null ) {
            saveTeamMappings(comp, teams);
        }

        comp.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);

        PropSheetGroup propSheetGroup = comp.getPropSheetGroup();
        JSONObject propSheetGroupJson =
            JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "propSheetGroup");
        if (propSheetGroupJson != null) {
            List<String> excludePropSheetNames = new ArrayList<String>();
            excludePropSheetNames.add("code_station");
            importPropSheetGroup(propSheetGroup, propSheetGroupJson, isUpgrade, excludePropSheetNames);
        }

        comp.setDescription(description);
        comp.setImportAutomatically(importAutomatically);
        comp.setUseVfs(useVfs);
        comp.setDefaultVersionType(type);
        comp.setCleanupDaysToKeep(cleanupDaysToKeep);
        comp.setCleanupCountToKeep(cleanupCountToKeep);

        PropSheetDef envPropSheetDef = comp.getEnvironmentPropSheetDef();
        JSONArray envPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "envPropDefs");
        if (envPropDefsJsonArray != null && envPropDefsJsonArray.length() != 0) {
            importPropertyDefs(envPropSheetDef, envPropDefsJsonArray, isUpgrade);
        }

        PropSheetDef resPropSheetDef = comp.getResourcePropSheetDef();
        JSONArray resPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resPropDefs");
        if (resPropDefsJsonArray != null && resPropDefsJsonArray.length() != 0) {
            importPropertyDefs(resPropSheetDef, resPropDefsJsonArray, isUpgrade);
        }

        PropSheetDef versionPropSheetDef = comp.getVersionPropSheetDef();
        JSONArray versionPropDefsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionPropDefs");
        if (versionPropDefsJsonArray != null && versionPropDefsJsonArray.length() != 0) {
            importPropertyDefs(versionPropSheetDef, versionPropDefsJsonArray, isUpgrade);
        }

        PropSheet propSheet = comp.getCustomPropSheet();
        JSONObject propSheetJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "propSheet");
        if (propSheetJson != null) {
            importPropSheet(propSheet, propSheetJson);
        }

        JSONArray procsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "processes");
        Map<ComponentProcess, JSONObject> procMap = new HashMap<ComponentProcess, JSONObject>();

        // collect the names of the component template processes
        Set<String> templateProcessNames = new HashSet<String>();
        if (compTemp != null) {
            List<ComponentProcess> templateProcessList = compTemp.getComponentProcessList();
            for (ComponentProcess templateProcess : templateProcessList) {
                templateProcessNames.add(templateProcess.getName());
            }
        }

        // processes is optional on this path; a missing array just means no process work.
        if (procsJson != null)
        {
            for ( int i=0; i < procsJson.length(); i++ ) {
                JSONObject procJsonObj = procsJson.getJSONObject(i);
                checkDuplicatedName(templateProcessNames, procJsonObj);
                ComponentProcess thisProc = getOrCreateProcess(procJsonObj, comp, isUpgrade);
                procMap.put(thisProc, procJsonObj);
            }
        }

        for (Entry<ComponentProcess, JSONObject> ent : procMap.entrySet()) {
            updateProcessFromJson(ent.getValue(), ent.getKey(), isUpgrade);
        }

        JSONArray confTempsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "configTemplates");
        // configTemplates is optional here too.
        if (confTempsJson != null)
        {
            for (int i=0; i<confTempsJson.length(); i++) {
                ConfigTemplateResource.getInstance().importConfigTemplate(confTempsJson.getJSONObject(i), comp);
            }
        }

        result = toJSON(comp, JSONOutputType.BASIC);

        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "tags");
        if (tagsJson != null && tagsJson.length() > 0) {
            TagResource tagResource = new TagResource();
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                comp.addTag(tagResource.importTag(tagJson));
            }
        }
        return result;
    }

    /**
     * The name lookup is scoped to the given component. An unknown name creates a new process
     * under that name, which updateProcessFromJson fills afterwards.
     */
    private ComponentProcess getOrCreateProcess(JSONObject submittedJson, Component component, boolean isUpgrade)
        throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        // check to see if a process exists with that name already
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForName(component, name);

        if (componentProcess == null) {
            // if null, create it
            componentProcess = getComponentProcessFactory().createComponentProcess(component, name);
        }

        return componentProcess;
    }

    private void updateProcessFromJson(JSONObject submittedJson, ComponentProcess componentProcess, boolean isUpgrade)
        throws JSONException, Exception {

        // Delegates to ComponentProcessResource and passes the upgrade flag through.
        ComponentProcessResource.getInstance().updateProcessFromJson(submittedJson, componentProcess, isUpgrade);

    }

    /**
     * Resets the sheet definition's dirty flag when definitions arrive, then lets PropDefResource
     * import them.
     */
    private void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade) throws JSONException {

        setupTriggerForPermissionCheckIfNecessary(sheetDef, propDefJson);
        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }

    /**
     * The properties array is used only to decide the dirty-flag reset; the whole sheet JSON goes
     * to PropSheetResource.
     */
    private void importPropSheet(PropSheet propSheet, JSONObject propSheetJson) throws Exception {
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(propSheetJson, "properties");

        setupTriggerForPermissionCheckIfNecessary(propSheet, props);
        PropSheetResource.getInstance().importPropSheet(propSheet, propSheetJson);
    }

    /**
     * For each sheet already in the group, finds the uploaded sheets with the same name and resets
     * that sheet's dirty flag when they carry properties. The propSheets array is fetched again
     * for every existing sheet. The group import itself, with its exclusion list, is left to
     * PropSheetGroupResource.
     */
    private void importPropSheetGroup(PropSheetGroup propSheetGroup, JSONObject propSheetGroupJson, Boolean isUpgrade,
            List<String> excludepropSheetNames) throws Exception {
        for (PropSheet propSheet : propSheetGroup.getPropSheetSet()) {

            JSONArray json = JSONUtilities.getJsonArrayFromJsonObject(propSheetGroupJson, "propSheets");

            if (json != null)  {
                for (int i=0; i<json.length(); i++) {
                    JSONObject propSheetJson = json.getJSONObject(i);
                    if (propSheet.getName().equals(JSONUtilities.getStringFromJsonObject(propSheetJson, "name"))) {
                        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(propSheetJson, "properties");
                        setupTriggerForPermissionCheckIfNecessary(propSheet, props);
                    }
                }
            }
        }
        PropSheetGroupResource.getInstance().importPropSheetGroup(propSheetGroup, propSheetGroupJson, isUpgrade, excludepropSheetNames);
    }

    /**
     * Marks the persistent object as not dirty when the incoming array has at least one entry. A
     * null or empty array leaves the flag as it was.
     */
    private void setupTriggerForPermissionCheckIfNecessary(Persistent p, JSONArray propsArray) {
        if (propsArray != null && propsArray.length() > 0) {
            p.getPersistenceData().setDirty(false);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Save
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @param input JSON string that represents all the component's properties.
     * @return Returns a JSON object that represents the Component that was
     *           just saved.
     * @throws Exception
     */
    @PUT
    @Produces({"application/json"})
    public JSONObject saveComponent(String input) throws Exception {
        // The body is the component form JSON. An existingId selects an update; otherwise a new
        // component is created, as a copy of copyId, from a template, or plain.
        JSONObject submittedJson = new JSONObject(input);

        // get all of the data from the inputted JSON
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String componentTypeName = JSONUtilities.getStringFromJsonObject(submittedJson, "componentType");
        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(submittedJson, "importAutomatically");
        importAutomatically = Boolean.TRUE.equals(importAutomatically);
        Boolean useVfs = JSONUtilities.getBooleanFromJsonObject(submittedJson, "useVfs");
        useVfs = Boolean.TRUE.equals(useVfs);
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        if (cleanupDaysToKeep == null) {
            cleanupDaysToKeep = 0;
        }
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            cleanupCountToKeep = 0;
        }

        // FULL unless defaultVersionType is sent. ZOS components ignore this value and are set to
        // INCREMENTAL further down.
        Version.VersionType type = Version.VersionType.FULL;
        String versionTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultVersionType");
        if ( versionTypeString != null ) {
            type = Version.VersionType.valueOf(versionTypeString);
        }

        // teamMappings feeds createTeamMappings when creating and saveTeamMappings when updating.
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");

        SourceConfigPlugin sourceConfigPlugin = null;
        String sourceConfigPluginString = JSONUtilities.getStringFromJsonObject(
            submittedJson, "sourceConfigPlugin");
        // An empty value, or "None" in any letter case, means no plugin. Anything else is resolved
        // by SourceConfigPluginParam.
        if ( !StringUtils.isEmpty(sourceConfigPluginString) && !sourceConfigPluginString.equalsIgnoreCase("None") ) {
            SourceConfigPluginParam sourceConfigPluginParam =
                new SourceConfigPluginParam(sourceConfigPluginString);
            sourceConfigPlugin = sourceConfigPluginParam.getValue();
        }

        Map<String, String> sourceConfigProperties = new HashMap<String, String>();

        if (sourceConfigPlugin != null) {
            PropSheetDef componentPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();
            PropSheetDef sourceConfigPropSheetDef = componentPropSheetDef;
            JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
            // Values are submitted under "<sheet definition name>/<property name>" and stored
            // under the bare property name. With a definition named sheetA, the key sheetA/url is
            // stored as url. A plugin needs the properties object to be present, because has is
            // called on it.
            for (PropDef propDef : sourceConfigPropSheetDef.getPropDefList()) {

                String propName = sourceConfigPropSheetDef.getName() + "/" + propDef.getName();
                if (submittedProperties.has(propName)) {
                    String propValue = submittedProperties.getString(propName);
                    sourceConfigProperties.put(propDef.getName(), propValue);
                }
            }
        }

        UUID integrationAgentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "integrationAgent");

        // A non-empty integration tag name must already exist as an Agent tag. It is checked again
        // later for assignability.
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson, "integrationTag");
        if(tagName != null && tagName.length() > 0) {
            if (getTagFactory().getTagForName(Agent.class, tagName) == null) {
                throw new TranslatableException("No tag with the name: %s", tagName);
            }
        }

        UUID templateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        // A template version that is not sent is stored as -1.
        Integer templateVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "templateVersion");
        if (templateVersion == null) {
            templateVersion = -1;
        }

        Component component = null;
        ComponentTemplate template = null;
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        if (existingId == null) {                          
            // see if there exists a component with the given name already
            Component existingComponent = null;
            // The name check runs as the system user, so it sees the system user's view rather
            // than the caller's. The finally block restores the caller even if the lookup throws.
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                existingComponent = getComponentFactory().getComponentForName(name);
            }
            finally {
                UserLookup.setUser(user);
            }
            if (existingComponent != null) {
                throw new TranslatableException("Component already exists with name: %s", name);
            }
            
            // Throws when an id or name is given but matches nothing; with neither, the result is
            // null.
            template = getComponentTemplate(templateId, templateName, templateVersion);
            
            // create security resources with inheritance enabled if using a template
            SecurityResource resource;
            if(template != null) {
                // Only the third argument differs between the two resource creations, and it is
                // passed only for template-based components.
                resource = getResourceFactory().createResourceForSecured(Component.class, name, true);
            }
            else {
                resource = getResourceFactory().createResourceForSecured(Component.class, name);
            }
            
            //create team mappings
            createTeamMappings(resource, teamMappings);

            // There may be an optional copyId specified. If so, we copy the component with that id.
            UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");
            // A copy wins over a template: with copyId set, the component is copied even if a
            // template was resolved. The template version is then stored only when a templateId
            // was sent.
            if (copyId != null) {
                Component copy = getComponentFactory().getComponentForId(copyId);
                component = getComponentFactory().createComponentFromCopy(name, copy, sourceConfigPlugin,
                    sourceConfigProperties, resource);
                if(templateId != null) {
                    component.setComponentTemplateVersion(templateVersion);
                }
            }
            else if (template != null) {
                component = getComponentFactory().createComponentFromTemplate(name, template, sourceConfigPlugin,
                    sourceConfigProperties, resource);
                component.setComponentTemplateVersion(templateVersion);
            }
            else {
                component = getComponentFactory().createComponent(
                    name, sourceConfigPlugin, sourceConfigProperties, resource);
            }
        }
        else {
            // An update resolves the component by existingId and overwrites its name.
            component = getComponentFactory().getComponentForId(existingId);
            component.setName(name);
            // A component that already has a template only gets its template version updated. A
            // template is attached only to a component without one, and only when an id or name
            // was sent.
            if(component.getComponentTemplate() != null) {
                component.setComponentTemplateVersion(templateVersion);
                template = component.getComponentTemplate();
            }
            else if ((templateId != null) || (templateName != null)) {
                template = getComponentTemplate(templateId, templateName, templateVersion);
                component.setComponentTemplate(template);
                component.setComponentTemplateVersion(templateVersion);
            }
            // A submission without a plugin clears the plugin, passing null properties.
            if (sourceConfigPlugin != null) {
                component.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);
            }
            else {
                component.setSourceConfigPlugin(null, null);
            }

            saveTeamMappings(component, teamMappings);
        }
        component.setDescription(description);

        // A missing componentType means STANDARD.
        if (componentTypeName == null) {
            componentTypeName = ComponentType.STANDARD.toString();
        }

        // STANDARD resets ignoreQualifiers to 0 and takes the submitted version type. ZOS takes
        // ignoreQualifiers from the form, 0 when absent, and always gets INCREMENTAL. Any other
        // name skips both branches, and ComponentType.valueOf then accepts only declared
        // constants.
        if ( ComponentType.STANDARD.name().equals(componentTypeName) ) {
            component.setIgnoreQualifiers(0);
            component.setDefaultVersionType(type);
        }
        else if ( ComponentType.ZOS.name().equals(componentTypeName)) {
            Integer ignoreQualifiers = JSONUtilities.getIntegerFromJsonObject(submittedJson, "ignoreQualifiers");
            if ( ignoreQualifiers == null ) {
                ignoreQualifiers = 0;
            }
            component.setIgnoreQualifiers(ignoreQualifiers);
            component.setDefaultVersionType(VersionType.INCREMENTAL);
        }
        component.setComponentType(ComponentType.valueOf(componentTypeName));

        component.setImportAutomatically(importAutomatically);
        component.setUseVfs(useVfs);
        // The agent id is stored as sent, null included.
        component.setIntegrationAgentId(integrationAgentId);

        // The tag is looked up by name again. A found tag must pass canAssignTag, whose error says
        // an agent must use the tag and the caller must have write access to every such agent. A
        // null tag is stored as well.
        Tag tag = getTagFactory().getTagForName(Agent.class, tagName);
        if (tag != null) {
            if (!SourceConfigExecutionService.getInstance().canAssignTag(tag)) {
                throw new TranslatableException(
                    "For the following tag: %s. Either no agent is using the tag or you do not have write access to all agents using the tag.",
                        tagName);
            }
        }
        component.setIntegrationTag(tag);

        component.setCleanupDaysToKeep(cleanupDaysToKeep);
        component.setCleanupCountToKeep(cleanupCountToKeep);


        // apply value(s) for component from template
        if ((templateId != null) || (template != null)) {
            if(template == null) {
                template = getComponentTemplateFactory().getComponentTemplateForId(templateId, templateVersion);
            }
            PropSheet templatePropSheet = component.getTemplatePropSheet();
            PropSheetDef templatePropSheetDef = template.getPropSheetDef();
            PropSheetResource.getInstance().setTemplateBasedPropSheetValuesFromJson(
                templatePropSheet, templatePropSheetDef, submittedJson);
        }

        // version creation process && version environment
        UUID versionCreationProcessId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "versionCreationProcessId");
        // Both ids are stored as sent, so leaving them out stores null.
        component.setVersionCreationProcessId(versionCreationProcessId);

        UUID versionCreationEnvironmentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "versionCreationEnvironmentId");
        component.setVersionCreationEnvironmentId(versionCreationEnvironmentId);

        // Responds with the saved component in basic and extended form.
        return toJSON(component, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * An id takes priority over a name, and both lookups are narrowed by the version. A given id
     * or name that matches nothing throws, and with neither the result is null.
     */
    private ComponentTemplate getComponentTemplate(UUID templateId, String templateName, Integer templateVersion) {
        ComponentTemplate template = null;
        
        if (templateId != null) {
            template = getComponentTemplateFactory().getComponentTemplateForId(templateId, templateVersion);
            if (template == null) {
                throw new TranslatableException("No Component Template was found matching ID %s and version %s",
                                                templateId, templateVersion);
            }
        }
        else if (templateName != null) {
            template = getComponentTemplateFactory().getComponentTemplateForName(
                templateName, templateVersion);
            if (template == null) {
                throw new TranslatableException("No Component Template was found matching name %s",
                                                templateName);
            }
        }
        return template;
    }

    @PUT
    @Path("/{componentId}/runProcess")
    @Produces({"application/json"})
    public JSONObject runComponentProcess(@PathParam("componentId") ComponentParam componentParam, String input)
        throws Exception {
        Component component = componentParam.getValue();

        JSONObject json = new JSONObject(input);

        // The environment and resource ids are required and checked in this order, each raising
        // UIException when missing.
        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(json, "environmentId");
        if (environmentId == null) {
            throw new UIException("environmentId is required.");
        }
        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);

        UUID resourceId = JSONUtilities.getUUIDFromJsonObject(json, "resourceId");
        if (resourceId == null) {
            throw new UIException("resourceId is required.");
        }
        Resource resource = getResourceFactory().getResourceForId(resourceId);

        // The resource must be attached to this component within the given environment.
        if (!environment.doesComponentHaveResource(component, resource)) {
            throw new TranslatableException("The specified application environment does not contain the specified resource for this component.");
        }

        UUID componentProcessId = JSONUtilities.getUUIDFromJsonObject(json, "componentProcessId");

        if (componentProcessId == null) {
            throw new UIException("componentProcessId is required.");
        }

        ComponentTemplate template = component.getComponentTemplate();

        ComponentProcess componentProcess;

        // Without a template the id is looked up globally. With one, the lookup is first limited
        // to the template and falls back to the global lookup.
        if (template == null) {
            componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        }
        else {
            componentProcess = getComponentProcessFactory().getComponentProcessForId(template, componentProcessId);

            // the component process may not belong to the current component template
            if (componentProcess == null) {
                componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
            }
        }

        // A process with no root activity cannot run, and it is rejected before the permission
        // check.
        if (componentProcess.getActivityGraph().getRootActivity() == null) {
            throw new TranslatableException("Component process %s has no activity, and cannot be run.", componentProcess.getName());
        }
        // A user who may not run the process gets a message naming the required role, or a
        // separate message when that role no longer exists.
        if (!componentProcess.userCanExecute(component)) {
            Role requiredRole = SecurityConfiguration.getRoleFactory().getRoleById(componentProcess.getRequiredRoleId());
            if (requiredRole == null) {
                throw new TranslatableException("The required role for the component process %s has been deleted. The process configuration must be updated before the process can be run.", componentProcess.getName());
            }
            throw new TranslatableException("Running the Component Process: %s requires the Role: %s",
                componentProcess.getName(), SecurityConfiguration.getRoleFactory().getRoleById(
                componentProcess.getRequiredRoleId()).getName());
        }

        Version version = null;
        // Only processes that take a version read versionId. For other processes version stays
        // null and no definitions are locked.
        if (componentProcess.isTakesVersion()) {
            UUID versionId = JSONUtilities.getUUIDFromJsonObject(json, "versionId");
            version = getDeployConfigFactory().getVersionForId(versionId);

            // Lock version prop sheet defs for the deployment
            FactoryLookup.getVersionFactory().lockVersionPropSheetDefsForDeployment(version);
        }

        // parse properties specified to run the deploy
        JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(json, "properties");

        // assert that all fields required to run this component process have been filled out.
        assertRequiredPropertiesFilled(componentProcess, submittedProperties);

        Map<String, String> properties = new HashMap<String, String>();

        // Every submitted property is copied as a string, including ones the process does not
        // declare. properties must be an object, because keys is called on it.
        Iterator<?> submittedPropertyIterator = submittedProperties.keys();
        while (submittedPropertyIterator.hasNext()) {

            String propertyName = (String) submittedPropertyIterator.next();
            String propValue = submittedProperties.getString(propertyName);
            properties.put(propertyName, propValue);
        }

        // License and security failures during submission become UIException with the same
        // message; the security case is logged at debug level first.
        try {
            JSONObject result = submitComponentProcessRequest(component, componentProcess, environment,
                                                              resource, version, properties);
            return result;
        } catch (UCDLicenseException e) {
            throw new UIException(e.getMessage(), e);
        }
        catch (SecurityException e) {
            log.debug("User had insufficient permissions to execute process", e);
            throw new UIException(e.getMessage(), e);
        }
    }

    /**
     * Reports every missing required property in one error, naming them joined with ", ".
     */
    private void assertRequiredPropertiesFilled(ComponentProcess componentProcess, JSONObject givenProperties)
                    throws Exception {
        List<String> missingProperties = getComponentProcessFactory()
                                                        .getMissingRequiredProcessProperties(componentProcess, givenProperties);

        if (!missingProperties.isEmpty()) {
            throw new TranslatableException("Component process %s is missing required fields: %s",
                componentProcess.getName(), StringUtils.join(missingProperties, ", "));
        }
    }

    /**
     * Submit a component process request
     *
     * @param component The component to run the process on
     * @param componentProcess The component process to run
     * @param environment The environment to run the process on
     * @param resource The resource to run the process on
     * @param version The version to run the process on
     * @param properties The properties used when running the process
     */
    public JSONObject submitComponentProcessRequest(Component component, ComponentProcess componentProcess,
        Environment environment, Resource resource, Version version,
        Map<String, String> properties) throws Exception {

        // The request is built for the current user.
        SecurityUser user = UserLookup.getUser();

        // create request for the requested parameters
        ComponentProcessRequestBuilder builder = new ComponentProcessRequestBuilder(user, component,
            componentProcess, environment, resource);
        builder.setVersion(version);

        // set the properties directly into the process request
        PropSheetDefTree unfilledProperties = componentProcess.getUnfilledProperties();
        // Submitted values are resolved against the process's unfilled property tree, and each
        // resolved property is set on the builder with its secure flag taken from the same tree.
        Map<String, String> requestProperties = unfilledProperties.resolve(properties);
        for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
            String name = requestProperty.getKey();
            boolean secure = unfilledProperties.isPropertySecure(name);
            builder.setProperty(name, requestProperty.getValue(), secure);
        }

        // The environment is checked after the builder is filled but before submission, so a
        // rejected environment submits nothing.
        validateEnvironmentForComponentProcessRequest(environment);

        // if the component process is a child of an application process request,
        // pull that link into the new component process request
        String applicationProcessRequestId = properties.get("activity.app.request.id");
        // A non-empty activity.app.request.id property links the new request to that application
        // process request; its value must be a UUID string.
        if ((applicationProcessRequestId != null) && (applicationProcessRequestId.length() > 0)) {
            ApplicationProcessRequest applicationProcessRequest =
                getDeployRuntimeFactory().getApplicationProcessRequest(UUID.fromString(applicationProcessRequestId));

            builder.setApplicationProcessRequest(applicationProcessRequest, null);
        }

        // submit the requested component process request
        ComponentProcessRequest request = DeployService.getInstance()
                                                       .submitComponentProcessRequest(builder);
        // Response shape: {"requestId": <id>}.
        JSONObject result = new JSONObject();
        result.put("requestId", request.getId());
        return result;
    }

    /**
     * Checks an environment before a single process run. The caller needs the "Run Component
     * Processes" action on the environment's application. Environments that require snapshots
     * refuse single process runs, and environments that require approvals must have a root
     * activity in their approval process graph.
     */
    void validateEnvironmentForComponentProcessRequest(Environment environment) {

        Application application = environment.getApplication();
        application.assertAction("Run Component Processes");

        if (environment.isRequireSnapshot()) {
            throw new TranslatableException("Cannot run a single component process on an environment that requires a snapshot.");
        }

        if (environment.isRequireApprovals()) {
            ApprovalProcess approvalProcess = environment.getApprovalProcess();
            // The approval graph is cast to VersionedActivityGraph, so any other graph type throws
            // ClassCastException.
            VersionedActivityGraph activityGraph = (VersionedActivityGraph) approvalProcess.getActivityGraph();
            Activity rootActivity = activityGraph.getRootActivity();

            if (rootActivity == null) {
                throw new TranslatableException("There are no approvals added to the approval process for this environment.");
            }
        }
    }

    @DELETE
    @Path("/{componentId}")
    @Produces({"application/json"})
    public void deleteComponent(@PathParam("componentId") ComponentParam componentParam)
        throws Exception {
        Component component = componentParam.getValue();
        // The factory carries out the deletion.
        getComponentFactory().deleteComponent(component);
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Resolves the id through the component factory for the inherited security code.
        Component component = getComponentFactory().getComponentForId(id);
        return component;
    }

    @PUT
    @Path("/{componentId}/updateSourceConfigProperties/{propertyName}")
    @Produces({"application/json"})
    public JSONObject upDateSourceConfigProperties(@PathParam("componentId") ComponentParam componentParam,
            @PathParam("propertyName") String propName, String input) throws Exception {
        // The body is read into text through IO before it is parsed.
        JSONObject submittedJson = new JSONObject(IO.readText(IO.reader(input)));

        Component component = componentParam.getValue();

        // Needs a source config plugin. The sheet edited is the group's sheet named after the
        // plugin's component property sheet definition, so a definition named sheetA selects
        // sheetA. The propertyName path value picks the entry that
        // PropSheetResource.updatePropValue changes.
        SourceConfigPlugin plugin = component.getSourceConfigPlugin();
        PropSheet propSheet = component.getPropSheetGroup().getPropSheet(plugin.getComponentPropSheetDef().getName());
        PropSheetParam propSheetParam = new PropSheetParam(propSheet);
        JSONObject result = (new PropSheetResource()).updatePropValue(propSheetParam, propName, submittedJson);

        return result;
    }


    /**
     * @return A JSON array of the versions of the component template associated with this component
     * @throws Exception
     */
    @GET
    @Path("/{componentId}/componentTemplateVersions")
    @Produces({"application/json"})
    public JSONArray getComponentTemplateVersions(@PathParam("componentId") ComponentParam componentParam)
        throws Exception {
        Component component = componentParam.getValue();
        // Starts as an empty array and is returned that way when no template is attached.
        JSONArray versions = new JSONArray();

        // look up the template as the system user
        SecurityUser user = UserLookup.getUser();
        // The system user is set inside the try, so the finally block restores the caller even if
        // the template lookup throws.
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            UUID componentTemplateID = component.getTemplateId();
            if (componentTemplateID != null) {
                versions = getComponentTemplateResource().getComponentTemplateVersions(componentTemplateID);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return versions;
    }


    /**
     * @return A JSON object representing the component template at a specific version
     * @throws Exception
     */
    @GET
    @Path("/{componentId}/componentTemplate/{version}")
    @Produces({"application/json"})
    public JSONObject getComponentTemplate(@PathParam("componentId") ComponentParam componentParam,
                                           @PathParam("version") Integer version)
        throws Exception {
        Component component = componentParam.getValue();
        // An empty object is returned when no template is attached. The version path value selects
        // which template version comes back.
        JSONObject result = new JSONObject();

        // look up the template as the system user
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            UUID componentTemplateID = component.getTemplateId();
            if (componentTemplateID != null) {
                result = getComponentTemplateResource().getComponentTemplate(componentTemplateID, version);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    /**
     * Applies the template policy, using restoreComponentTemplateForName as the lookup, and
     * returns the template to use. The compTemp argument is replaced by the lookup result.
     */
    private ComponentTemplate importComponentTemplate(Component comp, String name, JSONObject templateJson,
                    ComponentTemplate compTemp, ComponentTemplateUpgradeType upgradeType, ProcessUpgradeType processUpgradeType,
                    SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProperties)
                                    throws JSONException, Exception
    {
        String compTempName = JSONUtilities.getStringFromJsonObject(templateJson, "name");

        compTemp = getComponentTemplateFactory().restoreComponentTemplateForName(compTempName);

        if (compTemp == null) {
            // if the component template does not exist and we required an existing template
            if (ComponentTemplateUpgradeType.FAIL_IF_DOESNT_EXIST.equals(upgradeType)) {
                throw new TranslatableException("Component template with name %s does not exist!", compTempName);
            }
            compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, false, processUpgradeType);

        }
        else {
            // The component template already exists
            if (upgradeType == null) {
                throw new TranslatableException("ComponentTemplate with name %s already exists and no upgrade type was given.", compTempName);
            }
            switch (upgradeType) {
                case FAIL_IF_EXISTS:
                    throw new TranslatableException("ComponentTemplate with name %s already exists!", compTempName);
                case UPGRADE_IF_EXISTS:
                    compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, true, processUpgradeType);
                    break;
                case USE_EXISTING_IF_EXISTS:
                    // Just use existing component template
                    break;
                case CREATE_NEW_IF_EXISTS:
                    // Create a new template but do not change the existing one
                    compTempName = compTempName + UUID.randomUUID().toString();
                    templateJson.put("name", compTempName);
                    compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(templateJson, false, processUpgradeType);
                    break;
                default:
                    // Reached by FAIL_IF_DOESNT_EXIST when the template exists, because that
                    // constant has no case of its own here.
                    throw new TranslatableException("Unexpected Component Template Upgrade Type. %s", upgradeType.toString());
            }
        }

        return compTemp;
    }

    /**
     * @param templateProcessNames the set of process names in the template.
     * @param procJsonObj
     * @throws JSONException
     */
    private void checkDuplicatedName(Set<String> templateProcessNames, JSONObject procJsonObj) throws JSONException {
        // Renames in place by appending a hyphen and a random UUID, so deploy becomes
        // deploy-<uuid>, and logs a warning. getString throws JSONException when the entry has no
        // name.
        if ( templateProcessNames.contains(procJsonObj.getString("name")) ){            
            log.warn("There is both a component process and component template process named: " + procJsonObj.get("name") + " renaming the process");
            procJsonObj.put("name", procJsonObj.get("name") + "-" + UUID.randomUUID().toString());
        }
    }

    /**
     * Protected and returns a new instance on each call, so a subclass can override it to supply a
     * different ComponentTemplateResource.
     */
    protected ComponentTemplateResource getComponentTemplateResource() throws Exception {
        return new ComponentTemplateResource();
    }

    /**
     * These getters fetch the factory from FactoryLookup on every call; none is kept in a field.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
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

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }

    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

    @SuppressWarnings("unused")
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}
