/*
 * Serves REST endpoints under /deploy/applicationTemplate that list, read, create, update, delete,
 * export and import application templates, along with their tag requirements, environment
 * conditions, processes, versions and change log. Reads go through the SecuredResource toJSON
 * machinery, and the four get...JSON overrides here build the basic, linked, extended and export
 * fields. The export document and the import path use the same JSON keys, so a file produced by
 * export can be sent back through the multipart import endpoint. Import rebuilds the template, its
 * notification scheme, tag requirements, generic and application processes, statuses, environment
 * templates and property definitions in a fixed order. Where a lookup must see templates
 * regardless of the caller's permissions, the current user is swapped for the system user and
 * restored in a finally block.
 */
package com.torrotix.ds.web.rest.config;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.TagRequirement;
import com.torrotix.ds.subsys.deploy.config.application_template.TagRequirement.TagRequirementType;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.param.deploy.ApplicationTemplateParam;
import com.torrotix.ds.web.rest.notification.NotificationSchemeResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.process.ProcessResource.ProcessUpgradeType;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource.ResourceTemplateUpgradeType;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Endpoints resolve their template in one of two ways: through ApplicationTemplateParam, which
 * JAX-RS builds from the path segment, or through getTemplateForParamAndVersion when a version
 * segment is also given.
 */
@Path("/deploy/applicationTemplate")
public class ApplicationTemplateResource extends SecuredResource<ApplicationTemplate> {
    
    /**
     * JSON keys shared by output and import; every key the export document writes is one that
     * importApplicationTemplate reads back, so changing a value here changes both sides at once.
     */
    private static final String GENERIC_PROCESSES = "genericProcesses";


    private static final String TAG_NUMBER = "number";


    private static final String TAG_TYPE = "type";


    private static final String TAG = "tag";


    /**
     * Read only by save, where the array is passed to createTeamMappings for a new template and to
     * saveTeamMappings on every save.
     */
    private static final String TEAM_MAPPINGS = "teamMappings";


    /**
     * Read only by save; when present, save updates the template with this id instead of creating
     * a new one.
     */
    private static final String EXISTING_ID = "existingId";


    private static final String EXTENDED_SECURITY = "extendedSecurity";


    private static final String HAS_PROCESS = "hasProcess";


    private static final String PROP_DEFS = "propDefs";


    private static final String COMMIT = "commit";


    private static final String PROP_SHEET_DEF = "PropSheetDef";


    private static final String DELETED = "deleted";


    private static final String PATH = "path";


    private static final String VERSION = "version";


    private static final String VERSION_COUNT = "versionCount";


    private static final String CREATED = "created";


    private static final String ID = "id";


    private static final String SECURITY_RESOURCE_ID = "securityResourceId";


    private static final String TAG_REQUIREMENTS = "tagRequirements";


    private static final String NAME = "name";


    private static final String APPLICATION_PROCESS_LIST = "applicationProcessList";


    private static final String ENFORCE_COMPLETE_SNAPSHOTS = "enforceCompleteSnapshots";


    private static final String DESCRIPTION = "description";


    private static final String ENVIRONMENT_TEMPLATES = "environmentTemplates";
    
    private static final String NOTIFICATION_SCHEME_ID = "notificationSchemeId";
    
    private static final String NOTIFICATION_SCHEME = "notificationScheme";

    private static final Logger log = Logger.getLogger(ApplicationTemplateResource.class);

    @Context
    UriInfo uriInfo;


    /**
     * Returns a new instance on every call; no instance is cached or shared.
     */
    public static ApplicationTemplateResource getInstance() {
        return new ApplicationTemplateResource();
    }

    /**
     * Lookup used by the SecuredResource base class; whatever the factory returns for the id,
     * including null, is passed back unchanged.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        ApplicationTemplate result = getApplicationTemplateFactory().getApplicationTemplateById(id);

        return result;
    }

    /**
     * Summary fields: identity, creation time, the persistence data's version count, relative
     * version, path and deleted flag, and the tag requirements in the tag/number/type shape built
     * by getTagRequirementJson.
     */
    @Override
    protected JSONObject getBasicJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject json = new JSONObject();

        json.put(ID, applicationTemplate.getId());
        json.put(SECURITY_RESOURCE_ID, applicationTemplate.getSecurityResourceId());
        json.put(NAME, applicationTemplate.getName());
        json.put(DESCRIPTION, applicationTemplate.getDescription());
        json.put(CREATED, applicationTemplate.getCreatedTime());
        json.put(VERSION_COUNT, applicationTemplate.getPersistenceData().getVersionCount());
        json.put(VERSION, applicationTemplate.getPersistenceData().getRelativeVersion());
        json.put(PATH, applicationTemplate.getPersistenceData().getPath());
        json.put(DELETED, applicationTemplate.getPersistenceData().isDeleted());
        json.put(ENFORCE_COMPLETE_SNAPSHOTS, applicationTemplate.isEnforceCompleteSnapshots());

        Set<TagRequirement> tagRequirements = applicationTemplate.getTagRequirements();
        json.put(TAG_REQUIREMENTS, getTagRequirementJson(tagRequirements));

        return json;
    }

    /**
     * Related objects: the prop sheet definition and environment templates in BASIC form, the
     * commit the template's persistence data points at, and the notification scheme id.
     */
    @Override
    protected JSONObject getLinkedJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject json = new JSONObject();

        PropSheetDef propSheetDef = applicationTemplate.getPropSheetDef();
        json.put(PROP_SHEET_DEF,
                new PropSheetDefResource().toJSON(propSheetDef, new JSONOutputType[] { JSONOutputType.BASIC }));
                
        NotificationScheme notificationScheme = applicationTemplate.getNotificationScheme();
        // The notification scheme id key is omitted entirely, not written as null, when the
        // template has no scheme.
        if (notificationScheme != null) {
            json.put(NOTIFICATION_SCHEME_ID, notificationScheme.getId());
        }

        // The commit is resolved through the component template factory, using the commit id
        // stored in this template's persistence data.
        Commit commit = getComponentTemplateFactory().getCommit(applicationTemplate.getPersistenceData().getCommit());
        json.put(COMMIT, CommitResource.getInstance().toJSON(commit));

        List<EnvironmentTemplate> envTemplates = applicationTemplate.getEnvironmentTemplateList();
        json.put(ENVIRONMENT_TEMPLATES, new EnvironmentTemplateResource().toJSON(envTemplates, new JSONOutputType[] { JSONOutputType.BASIC }));

        return json;
    }

    @Override
    protected JSONObject getExtendedJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject json = new JSONObject();

        PropSheetDef templatePropSheetDef = applicationTemplate.getPropSheetDef();
        // PROP_DEFS is left out when the template has no prop sheet definition, whereas hasProcess
        // and extendedSecurity are always written.
        if (templatePropSheetDef != null) {
            json.put(PROP_DEFS, getPropDefResource().toJSON(templatePropSheetDef.getPropDefList(), new JSONOutputType[0]));
        }

        json.put(HAS_PROCESS, getApplicationTemplateFactory().templateHasProcesses(applicationTemplate));
        json.put(EXTENDED_SECURITY, getExtendedSecurityJSON(applicationTemplate));
        return json;
    }

    /**
     * Builds the portable document that importApplicationTemplate reads back; nested objects are
     * rendered in EXPORT form by their own resources.
     */
    @Override
    protected JSONObject getExportJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject applicationTemplateJSON = new JSONObject();
        // trimToEmpty turns a null name into an empty string and strips surrounding spaces, so
        // NAME is always present; export() depends on this when it calls getString(NAME) for the
        // file name.
        applicationTemplateJSON.put(NAME, StringUtils.trimToEmpty(applicationTemplate.getName()));
        applicationTemplateJSON.put(DESCRIPTION, applicationTemplate.getDescription());
        NotificationScheme notificationScheme = applicationTemplate.getNotificationScheme();
        if (notificationScheme != null) {
            applicationTemplateJSON.put(NOTIFICATION_SCHEME, NotificationSchemeResource.toJSON(notificationScheme));
        }

        JSONArray applicationProcessArray = ApplicationProcessResource.getInstance().toJSON(applicationTemplate.getApplicationProcessList(), new JSONOutputType[] { JSONOutputType.EXPORT });
        applicationTemplateJSON.put(APPLICATION_PROCESS_LIST, applicationProcessArray);

        // Generic processes started by run-process steps of the application processes are exported
        // next to them, so an import can recreate them before the application processes that refer
        // to them.
        JSONArray genericProcessesJson = getProcessResource().toJSON(getLinkedGenericProcesses(applicationTemplate), new JSONOutputType[]{ JSONOutputType.EXPORT });
        applicationTemplateJSON.put(GENERIC_PROCESSES, genericProcessesJson);

        // Each requirement is written with its own toJSON here, not with the tag/number/type
        // objects that getTagRequirementJson builds for BASIC output.
        applicationTemplateJSON.put(TAG_REQUIREMENTS, getTagRequirementsJSON(applicationTemplate));
        applicationTemplateJSON.put(ENFORCE_COMPLETE_SNAPSHOTS, applicationTemplate.isEnforceCompleteSnapshots());
        applicationTemplateJSON.put(ENVIRONMENT_TEMPLATES, getJSONForEnvironmentTemplateList(applicationTemplate.getEnvironmentTemplateList()));
        JSONArray appPropDefs = getPropDefResource().toJSON(applicationTemplate.getPropSheetDef().getPropDefList(), new JSONOutputType[] { JSONOutputType.EXPORT });
        applicationTemplateJSON.put(PROP_DEFS, appPropDefs);

        // Only statuses named by the environment templates' version conditions are exported; see
        // exportStatuses.
        JSONArray statusesJson = exportStatuses(applicationTemplate);
        applicationTemplateJSON.put("statuses", statusesJson);

        return applicationTemplateJSON;
    }

    /**
     * Walks every environment template, then every version condition, then every status name, and
     * resolves each name through the status factory. The results go into a set first, so the same
     * Status object reached from two conditions is exported once. For example, two environment
     * templates whose conditions both name one status yield a single entry in the array.
     */
    private JSONArray exportStatuses(ApplicationTemplate applicationTemplate) throws Exception {
        JSONArray statusesJson = new JSONArray();

        Set<Status> statuses = new HashSet<Status>();

        for (EnvironmentTemplate environmentTmpl : applicationTemplate.getEnvironmentTemplateList()) {
            List<VersionCondition> versionConditionList = environmentTmpl.getVersionConditionList();
            for (VersionCondition vc : versionConditionList) {
                List<String> statusNames = vc.getStatusNames();
                for (String s : statusNames) {
                    statuses.add(getStatusFactory().getVersionStatus(s));
                }
            }
        }

        for (Status s : statuses) {
            statusesJson.put(StatusResource.getInstance().toJSON(s, JSONOutputType.EXPORT));
        }

        return statusesJson;
    }

    /**
     * Collects the ids of generic processes that the template's application processes start, then
     * loads each one. Because the ids are held in a set, a process started from three application
     * processes is loaded and exported once.
     */
    private List<SecuredPersistentProcess> getLinkedGenericProcesses(ApplicationTemplate applicationTemplate) {
        Set<UUID> processIds = new HashSet<UUID>();

        for (ApplicationProcess appProc : applicationTemplate.getApplicationProcessList()) {
            // The activity graph is cast to VersionedActivityGraph to reach its root activity; an
            // application process whose root is null contributes no ids.
            VersionedActivityGraph graph = (VersionedActivityGraph) appProc.getActivityGraph();
            Activity activity = graph.getRootActivity();
            if (activity != null) {
                addGenericProcessToSetIfUsedByActivity(processIds, activity);
            }
        }

        List<SecuredPersistentProcess> result = new ArrayList<SecuredPersistentProcess>();
        for (UUID id : processIds) {
            SecuredPersistentProcess process = getProcessFactory().getProcess(id);
            // assertRead is called on each process before it is added, so the export runs the
            // caller's read check for every generic process it includes.
            process.assertRead();
            result.add(process);
        }

        return result;
    }

    /**
     * Only the direct children of the given activity are examined, with no recursion into their
     * own children. A child counts when it is a RunProcessActivity, and its processId property
     * supplies the id.
     */
    private void addGenericProcessToSetIfUsedByActivity(Set<UUID> processIds, Activity activity) {
        for (Activity child : activity.getChildren()) {
            if (child instanceof RunProcessActivity) {
                // UUID.fromString requires a well-formed UUID string and throws on a null or
                // malformed processId property.
                UUID procId = UUID.fromString(child.getProperty("processId"));
                processIds.add(procId);
            }
        }
    }

    /**
     * Export form of the tag requirements, built from each TagRequirement's own toJSON in the
     * template's set iteration order.
     */
    private JSONArray getTagRequirementsJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONArray tagRequirementsArray = new JSONArray();
        for (TagRequirement requirement : applicationTemplate.getTagRequirements()) {
            tagRequirementsArray.put(requirement.toJSON());
        }
        return tagRequirementsArray;
    }

    /**
     * This getter and the other protected resource getters below can be overridden by a subclass
     * to supply different collaborator resources.
     */
    protected ApplicationProcessResource getApplicationProcessResource() {
        return ApplicationProcessResource.getInstance();
    }

    /**
     * Renders the environment template list in EXPORT form through the shared
     * EnvironmentTemplateResource instance.
     */
    private JSONArray getJSONForEnvironmentTemplateList(List<EnvironmentTemplate> list) throws Exception {
        return getEnvironmentTemplateResource().toJSON(list, new JSONOutputType[]{ JSONOutputType.EXPORT });
    }

    private EnvironmentTemplateResource getEnvironmentTemplateResource() {
        return EnvironmentTemplateResource.getInstance();
    }

    /**
     * Lists the latest templates in BASIC form plus security data.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplates() throws Exception {
        List<ApplicationTemplate> appTemplates = getApplicationTemplateFactory().getLatestApplicationTemplates();

        return toJSON(appTemplates, new JSONOutputType[]{ JSONOutputType.BASIC, JSONOutputType.SECURITY });
    }

    /**
     * Returns every output type for the template that the path parameter resolves to.
     */
    @GET
    @Path("/{templateParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationTemplate(@PathParam("templateParam") ApplicationTemplateParam templateParam) throws Exception {
        ApplicationTemplate appTemplate = templateParam.getValue();
        return toJSON(appTemplate, JSONOutputType.ALL);
    }

    /**
     * Here the template segment is a plain string, so it may be either an id or a name;
     * getTemplateForParamAndVersion decides which.
     */
    @GET
    @Path("/{templateParam}/{templateVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationTemplate(@PathParam("templateParam") String templateParam, @PathParam("templateVersion") int version) throws Exception {
        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);

        return toJSON(appTemplate, JSONOutputType.ALL);
    }

    /**
     * Creates a template when the body has no existingId, and otherwise updates the template with
     * that id. Both branches then overwrite description, notification scheme, the
     * complete-snapshot flag, tag requirements and team mappings from the body, and the result
     * comes back in BASIC form.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject save(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, NAME);
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, DESCRIPTION);
        
        // An absent notificationSchemeId leaves the scheme null, and setNotificationScheme(null)
        // below then clears any scheme an existing template had.
        UUID notificationSchemeId = JSONUtilities.getUUIDFromJsonObject(submittedJson, NOTIFICATION_SCHEME_ID);
        NotificationScheme notificationScheme = null;
        if (notificationSchemeId != null) {
            NotificationFactory factory = getNotificationFactory();
            notificationScheme = factory.getNotificationSchemeForId(notificationSchemeId);
        }

        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, TEAM_MAPPINGS);
        JSONArray requirementsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, TAG_REQUIREMENTS);
        // Boolean.TRUE.equals maps both an absent value and false to false, so omitting the key on
        // an update turns snapshot enforcement off.
        Boolean enforceCompleteSnapshots = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, ENFORCE_COMPLETE_SNAPSHOTS));
        

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, EXISTING_ID);
        ApplicationTemplate appTemplate;

        if (existingId == null) {
            log.debug("No existing Id provided, creating new application template.");

            ApplicationTemplate existingTemplate =  null;

            SecurityUser user = UserLookup.getUser();
            // The duplicate-name check runs as the system user, so a template the caller cannot
            // read still blocks reuse of its name. The caller is restored in finally even if the
            // lookup throws.
            UserLookup.setUser(UserLookup.getSystemUser());

            try {
                // Version argument -1 is passed through to the factory unchanged;
                // getOrCreateApplicationTemplateForUpgrade uses the same value.
                existingTemplate = getApplicationTemplateFactory().getApplicationTemplateByNameAndVersion(name, -1);
            }
            finally {
                UserLookup.setUser(user);
            }

            // A non-null result means the name is taken, and creation stops before any security
            // resource is made.
            if (existingTemplate != null) {
                throw new TranslatableException("Application template already exists with name: %s", name);
            }

            // The security resource is created under the template name and gets its team mappings
            // before the template itself is created against it.
            SecurityResource resource = getApplicationProcessFactory().createResourceForSecured(ApplicationTemplate.class, name);
            createTeamMappings(resource, teamMappings);
            appTemplate = getApplicationTemplateFactory().create(name, resource);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Existing Id: %s provided, updating application template", existingId));
            }
            // On update, the name is overwritten with the submitted value, which may be null if
            // the body omits it; no duplicate-name check is made on this path.
            appTemplate = getApplicationTemplateFactory().getApplicationTemplateById(existingId);
            appTemplate.setName(name);
        }

        appTemplate.setDescription(description);

        appTemplate.setNotificationScheme(notificationScheme);
        appTemplate.setEnforceCompleteSnapshots(enforceCompleteSnapshots);

        // addTagRequirements clears all existing requirements first, so an absent tagRequirements
        // array leaves the template with none.
        addTagRequirements(requirementsJson, appTemplate);

        // Runs for both new and existing templates; for a new template this follows
        // createTeamMappings on the same array.
        saveTeamMappings(appTemplate, teamMappings);

        return toJSON(appTemplate, JSONOutputType.BASIC);
    }

    /**
     * Looks the template up by id and passes the result to the factory's delete.
     */
    @DELETE
    @Path("/{templateId}")
    public void delete(@PathParam("templateId") UUID templateId) {
        ApplicationTemplate appTemplate = getApplicationTemplateFactory().getApplicationTemplateById(templateId);

        getApplicationTemplateFactory().delete(appTemplate);
    }

    @GET
    @Path("/{templateParam}/applications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationsForApplicationTemplate(@PathParam("templateParam") ApplicationTemplateParam templateParam) throws Exception {
        ApplicationTemplate appTemplate = templateParam.getValue();
        // Lists the applications built from the resolved template in BASIC form; numApplications
        // below returns only their count as plain text.
        List<Application> applications = getApplicationFactory().getApplicationsUsingApplicationTemplate(appTemplate);
        return new ApplicationResource().toJSON(applications, new JSONOutputType[]{ JSONOutputType.BASIC });
    }

    @GET
    @Path("/{templateParam}/numApplications")
    @Produces(MediaType.TEXT_PLAIN)
    public String getNumApplicationsForApplicationTemplate(@PathParam("templateParam") ApplicationTemplateParam templateParam) {
        ApplicationTemplate appTemplate = templateParam.getValue();
        return Long.toString(getApplicationFactory().getNumApplicationsUsingApplicationTemplate(appTemplate));
    }

    @GET
    @Path("/{templateParam}/{templateVersion}/processes")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateProcesses(@PathParam("templateParam") ApplicationTemplateParam templateParam,
                                                     @PathParam("templateVersion") int version) throws Exception {
        // The template param only supplies the id; the template is then reloaded at the requested
        // version, so the process list belongs to that version and not to the one the param
        // resolved to.
        ApplicationTemplate appTemplate = getApplicationTemplateFactory().getApplicationTemplateByIdAndVersion(
                templateParam.getValue().getId(),
                version);

        List<ApplicationProcess> processes = appTemplate.getApplicationProcessList();
        return new ApplicationProcessResource().toJSON(processes, new JSONOutputType[]{ JSONOutputType.BASIC });
    }

    /**
     * Builds the history from the template's commits. Each commit's JSON gets a version number
     * equal to its 1-based position in the list the factory returns: for three commits, versions
     * 1, 2 and 3 in that order.
     */
    @GET
    @Path("/{templateParam}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateChangeLog(
    		@PathParam("templateParam") ApplicationTemplateParam appTemplateParam) throws Exception {
        JSONArray result = new JSONArray();
        ApplicationTemplate appTemplate = appTemplateParam.getValue();

        List<Commit> commits = getApplicationTemplateFactory().getCommits(appTemplate);
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);
            historyEntry.put(VERSION, counter);
            
            result.put(historyEntry);
        }

        return result;
    }

    @GET
    @Path("/{templateId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateVersions(@PathParam("templateId") UUID appTemplateId) throws Exception {
        // Every stored version of the template with this id, each in BASIC and LINKED form.
        List<ApplicationTemplate> appTemplates = getApplicationTemplateFactory().getAllTemplateVersionsForId(appTemplateId);

        return toJSON(appTemplates, new JSONOutputType[]{ JSONOutputType.BASIC, JSONOutputType.LINKED });
    }

    /**
     * Sends the export document as a downloadable JSON file named after the template.
     */
    @GET
    @Path("/{templateParam}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(@PathParam("templateParam") ApplicationTemplateParam appTempParam) throws Exception {
        ApplicationTemplate appTemplate = appTempParam.getValue();
        JSONObject result = toJSON(appTemplate, JSONOutputType.EXPORT);
        // toString(4) pretty-prints the JSON with four-space indentation.
        String stringResult = result.toString(4
        );

        Response.ResponseBuilder builder = Response
                .ok(stringResult)
                .header("Pragma","public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; " +
                        "filename=\"" + URLEncoder.encode(result.getString(NAME), "UTF-8") + ".json\"; " +
                        "filename*=UTF-8''" + URLEncoder.encode(result.getString("name") + ".json", "UTF-8"));
        return builder.build();
    }

    /**
     * Multipart file upload end point for importing an application template.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importApplicationTemplate(@FormDataParam("file") String input,
                                               @FormDataParam("file") FormDataContentDisposition fileDetail,
                                               @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
                                               @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType resourceTemplateUpgradeType,
                                               @QueryParam("isUpgrade") boolean isUpgrade
    ) throws Exception {
        // On success the template is re-rendered in EXPORT form with status "ok". Every failure
        // path goes through handleImportError, which always throws, so the textarea-wrapped string
        // is returned only for a successful import.
        JSONObject result = new JSONObject();
        try {
            JSONObject applicationTemplateJSON = new JSONObject(input);
            ApplicationTemplate appTemplate = importApplicationTemplate(applicationTemplateJSON,
                    processUpgradeType, resourceTemplateUpgradeType, isUpgrade);

            result = toJSON(appTemplate, JSONOutputType.EXPORT);

            result.put("status", "ok");
        }
        catch (JSONException je) {
            handleImportError(result, new TranslatableException("Bad JSON format", je));
        }
        catch (Exception e) {
            handleImportError(result, e);
        }

        // the response is wrapped in a <textarea> tag
        return "<textarea>" + result.toString() + "</textarea>";
    }

    /**
     * Rebuilds a template from an export document, creating or reusing the template first because
     * every later step attaches to it. Generic processes are imported before the application
     * processes whose run-process steps name them. Statuses come before environment templates,
     * whose version conditions name statuses. Property definitions go last, into the template's
     * own prop sheet definition.
     */
    public ApplicationTemplate importApplicationTemplate(JSONObject applicationTemplateJSON,
                                                         ProcessUpgradeType processUpgradeType,
                                                         ResourceTemplateUpgradeType resourceTemplateUpgradeType,
                                                         boolean isUpgrade) throws Exception {

        // One map is shared by all environment template imports in this call, so every environment
        // template sees the resource templates created by earlier ones.
        Map<String, ResourceTemplate> createdResourceTemplates = new HashMap<String, ResourceTemplate>();

        // With isUpgrade false, a new template is always created; with isUpgrade true, an existing
        // template of the same name is reused.
        ApplicationTemplate applicationTemplate = getOrCreateApplicationTemplate(isUpgrade, applicationTemplateJSON);

        // Description, notification scheme, tag requirements and the snapshot flag are only
        // applied when present in the document, so an upgrade keeps existing values the file
        // omits.
        importDescription(applicationTemplateJSON, applicationTemplate);
        importNotificationScheme(applicationTemplate, applicationTemplateJSON);

        addTagRequirementsToApplicationTemplate(applicationTemplate, applicationTemplateJSON);
        importEnforceCompleteSnapshot(applicationTemplateJSON, applicationTemplate);
        // processUpgradeType is forwarded unchanged to ProcessResource for each generic process,
        // together with the whole template document.
        importGenericProcesses(applicationTemplateJSON, applicationTemplate, processUpgradeType);
        importApplicationProcessResources(applicationTemplateJSON, applicationTemplate, isUpgrade);
        importStatuses(applicationTemplateJSON);
        importEnvironmentTemplates(applicationTemplate, applicationTemplateJSON, resourceTemplateUpgradeType,
                createdResourceTemplates, isUpgrade);

        PropSheetDef propSheetDef = applicationTemplate.getPropSheetDef();

        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, PROP_DEFS);
        if (propDefs != null) {
            // isUpgrade is forwarded so the property definition import can treat existing
            // definitions according to the upgrade mode.
            getPropDefResource().importPropertyDefs(propSheetDef, propDefs, isUpgrade);
        }

        return applicationTemplate;
    }

    private void importGenericProcesses(JSONObject applicationTemplateJSON, ApplicationTemplate applicationTemplate,
            ProcessUpgradeType processUpgradeType) throws JSONException, Exception {
        JSONArray genericProcessArray = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, GENERIC_PROCESSES);
        if (genericProcessArray != null) {
            for (int i = 0; i < genericProcessArray.length(); i++) {
                JSONObject processJSON = genericProcessArray.getJSONObject(i);
                // Each generic process is imported separately and in array order; an exception
                // from one stops the loop and the whole import.
                getProcessResource().importProcessForUpgradeType(processUpgradeType, processJSON,
                        applicationTemplateJSON);
            }
        }
    }

    private ApplicationTemplate getOrCreateApplicationTemplate(boolean isUpgrade, JSONObject applicationTemplateJSON)
            throws JSONException {
        ApplicationTemplate applicationTemplate;
        if (isUpgrade) {
            applicationTemplate = getOrCreateApplicationTemplateForUpgrade(applicationTemplateJSON);
        } else {
            applicationTemplate = createBasicApplicationTemplateWithNameFromJSON(applicationTemplateJSON);
        }
        return applicationTemplate;
    }

    /**
     * Returns the readable template with the document's name, or creates one if no template with
     * that name exists.
     */
    private ApplicationTemplate getOrCreateApplicationTemplateForUpgrade(JSONObject applicationTemplateJSON)
            throws JSONException {
        String name = JSONUtilities.getStringFromJsonObject(applicationTemplateJSON, NAME);
        ApplicationTemplate applicationTemplate;
        if (getApplicationTemplateFactory().doesApplicationTemplateWithNameExist(name)) {
            applicationTemplate = getApplicationTemplateFactory().getApplicationTemplateByNameAndVersion(name, -1);
            // The name exists but the lookup returned null, which is taken as the caller lacking
            // read permission; the import fails instead of creating a second template with the
            // same name.
            if (applicationTemplate == null) {
                //no permission to ApplicationTemplate
                throw new TranslatableException("User does not have read permission to application template with name %s.", name);
            }
        } else {
            applicationTemplate = createBasicApplicationTemplateWithNameFromJSON(applicationTemplateJSON);
        }
        return applicationTemplate;
    }

    /**
     * A missing key leaves the current flag as it is, unlike save, which turns an absent flag into
     * false.
     */
    private void importEnforceCompleteSnapshot(JSONObject applicationTemplateJSON,
            ApplicationTemplate applicationTemplate) throws JSONException {
        Boolean enforce = JSONUtilities.getBooleanFromJsonObject(applicationTemplateJSON, ENFORCE_COMPLETE_SNAPSHOTS);
        if (enforce != null) {
            applicationTemplate.setEnforceCompleteSnapshots(enforce);
        }
    }

    private void importDescription(JSONObject applicationTemplateJSON, ApplicationTemplate applicationTemplate) {
        String description = JSONUtilities.getStringFromJsonObject(applicationTemplateJSON, DESCRIPTION);
        if (description != null) {
            applicationTemplate.setDescription(description);
        }
    }

    /**
     * The scheme object is handed to NotificationSchemeResource, which returns the scheme to
     * attach; a missing key leaves any existing scheme in place.
     */
    private void importNotificationScheme(ApplicationTemplate applicationTemplate, JSONObject applicationTemplateJSON) {
        JSONObject notificationObject = JSONUtilities.getJsonObjectFromJsonObject(applicationTemplateJSON, NOTIFICATION_SCHEME);
        if (notificationObject != null) {
            NotificationScheme scheme = getNotificationSchemeResource().importNotificationScheme(notificationObject);
            applicationTemplate.setNotificationScheme(scheme);
        }
    }

    protected NotificationSchemeResource getNotificationSchemeResource() {
        return new NotificationSchemeResource();
    }

    /**
     * Imports each application process in array order into this template, passing the upgrade flag
     * through.
     */
    private void importApplicationProcessResources(JSONObject applicationTemplateJSON,
            ApplicationTemplate applicationTemplate, boolean isUpgrade) throws Exception {
        JSONArray applicationProcessArray = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, APPLICATION_PROCESS_LIST);
        if (applicationProcessArray != null) {
            for (int i = 0; i < applicationProcessArray.length(); i++) {
                JSONObject applicationProcessObject = applicationProcessArray.getJSONObject(i);
                getApplicationProcessResource().importProcess(applicationProcessObject, applicationTemplate, isUpgrade);
            }
        }
    }

    /**
     * getString throws JSONException when NAME is missing, so a document without a name fails here
     * before anything is created. The security resource comes from the resource factory, whereas
     * save creates it through the application process factory.
     */
    private ApplicationTemplate createBasicApplicationTemplateWithNameFromJSON(JSONObject applicationTemplateJSON) throws JSONException {
        String name = applicationTemplateJSON.getString(NAME);
        SecurityResource securityResource = getResourceFactory().createResourceForSecured(ApplicationTemplate.class, name);
        ApplicationTemplate applicationTemplate = getApplicationTemplateFactory().create(name, securityResource);
        return applicationTemplate;
    }

    /**
     * Import form of tag requirements: each entry holds a nested tag object, a number and a type
     * string. Unlike addTagRequirements, existing requirements are not cleared first, so an
     * upgrade adds to the current set.
     */
    private ApplicationTemplate addTagRequirementsToApplicationTemplate(ApplicationTemplate applicationTemplate,
                                                                       JSONObject applicationTemplateJSON) throws JSONException {
        JSONArray tagRequirementsArray = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, TAG_REQUIREMENTS);
        if (tagRequirementsArray != null) {
            for (int i = 0; i < tagRequirementsArray.length(); i++) {
                JSONObject requirementObject = tagRequirementsArray.getJSONObject(i);
                JSONObject tagJSON = requirementObject.getJSONObject(TAG);
                // The tag is created or matched through TagResource.importTag rather than looked
                // up by name.
                Tag tag = getTagResource().importTag(tagJSON);
                int number = requirementObject.getInt(TAG_NUMBER);
                TagRequirementType type = getTagRequirementType(requirementObject.getString(TAG_TYPE));
                applicationTemplate.addTagRequirement(tag, number, type);
            }

        }
        return applicationTemplate;
    }

    /**
     * Matches the string exactly against each type's toString; anything else, including null,
     * throws JSONException, which the import endpoint reports as bad JSON.
     */
    private TagRequirementType getTagRequirementType(String stringFromJSON) throws JSONException {
        if (TagRequirementType.EQUALS.toString().equals(stringFromJSON)) {
            return TagRequirementType.EQUALS;
        }
        if (TagRequirementType.GREATER_THAN.toString().equals(stringFromJSON)) {
            return TagRequirementType.GREATER_THAN;
        }
        if (TagRequirementType.LESS_THAN.toString().equals(stringFromJSON)) {
            return TagRequirementType.LESS_THAN;
        }
        throw new JSONException("improperly formated string for TagRequirement");

    }

    protected TagResource getTagResource() {
        return new TagResource();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    /**
     * Creates each exported status that is missing or deleted under its name; a live status of the
     * same name is kept and the file's copy is ignored.
     */
    private void importStatuses(JSONObject applicationTemplateJSON) throws Exception {
        JSONArray statusesJson = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, "statuses");
        if (statusesJson != null) {
            for (int i = 0; i < statusesJson.length(); i++) {
                JSONObject statusJson = statusesJson.getJSONObject(i);

                String statusName  = JSONUtilities.getStringFromJsonObject(statusJson, NAME);

                Status existingStatus = getStatusFactory().getVersionStatus(statusName);

                if (existingStatus == null || existingStatus.isDeleted()) {
                    // The status JSON is re-serialised and sent through StatusResource.saveStatus,
                    // as if it had been submitted directly.
                    StatusResource.getInstance().saveStatus(statusJson.toString());
                }
            }
        }
    }

    /**
     * Imports each environment template in array order and returns them in that same order; an
     * absent array yields an empty list.
     */
    private List<EnvironmentTemplate>
    importEnvironmentTemplates(ApplicationTemplate applicationTemplate,
                               JSONObject applicationTemplateJSON,
                               ResourceTemplateUpgradeType resourceTemplateUpgradeType,
                               Map<String, ResourceTemplate> createdResourceTemplates,
                               boolean isUpgrade)
            throws Exception {

        JSONArray jsonArray = JSONUtilities.getJsonArrayFromJsonObject(applicationTemplateJSON, ENVIRONMENT_TEMPLATES);
        List<EnvironmentTemplate> environmentTemplates = new ArrayList<EnvironmentTemplate>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                EnvironmentTemplate environmentTemplate = importEnvironmentTemplate(
                        applicationTemplate, jsonArray.getJSONObject(i),
                        resourceTemplateUpgradeType, createdResourceTemplates, isUpgrade);
                environmentTemplates.add(environmentTemplate);
            }
        }
        return environmentTemplates;
    }

    private EnvironmentTemplate importEnvironmentTemplate(ApplicationTemplate applicationTemplate,
                                                          JSONObject environmentTemplateObject,
                                                          ResourceTemplateUpgradeType resourceTemplateUpgradeType,
                                                          Map<String, ResourceTemplate> createdResourceTemplates,
                                                          boolean isUpgrade)
            throws Exception {
        // All environment template logic, including reuse of resource templates through the shared
        // map, is in EnvironmentTemplateResource.
        return getEnvironmentTemplateResource().importEnvironmentTemplate(environmentTemplateObject,
                applicationTemplate, resourceTemplateUpgradeType, createdResourceTemplates, isUpgrade);
    }

    @GET
    @Path("/{templateParam}/{templateVersion}/tagRequirements")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateTagRequirements(@PathParam("templateParam") String templateParam,
                                                           @PathParam("templateVersion") int version) throws Exception {
        // Tag requirements of the given template version, in the same tag/number/type shape as the
        // basic JSON.
        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);

        Set<TagRequirement> tagRequirements = appTemplate.getTagRequirements();

        return getTagRequirementJson(tagRequirements);
    }

    @GET
    @Path("/{templateParam}/{templateVersion}/environmentTemplates")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentTemplatesForApplicationTemplate(@PathParam("templateParam") String templateParam,
                                                                   @PathParam("templateVersion") int version,
                                                                   @QueryParam("extended") boolean useExtendedJSON,
                                                                   @QueryParam("linked") boolean useLinkedJSON) throws Exception {
        // BASIC and SECURITY are always included, and the extended and linked query flags each add
        // one more output type. For example, ?extended=true gives BASIC, SECURITY and EXTENDED.
        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);

        List<EnvironmentTemplate> envTemplates = appTemplate.getEnvironmentTemplateList();

        List<JSONOutputType> outputTypes = new ArrayList<JSONOutputType>();
        outputTypes.add(JSONOutputType.BASIC);
        outputTypes.add(JSONOutputType.SECURITY);
        if (useExtendedJSON) {
            outputTypes.add(JSONOutputType.EXTENDED);
        }
        if (useLinkedJSON) {
            outputTypes.add(JSONOutputType.LINKED);
        }

        return new EnvironmentTemplateResource().toJSON(
                envTemplates, outputTypes.toArray(new JSONOutputType[0]));
    }

    /**
     * Replaces all of the template's tag requirements with the submitted array; see
     * addTagRequirements for the expected entry shape.
     */
    @PUT
    @Path("/{templateParam}/tagRequirements")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addTagRequirements(
            @PathParam("templateParam") ApplicationTemplateParam appTempParam, String input) throws JSONException {

        ApplicationTemplate appTemplate = appTempParam.getValue();
        JSONArray requirementsJson = new JSONArray(input);
        addTagRequirements(requirementsJson, appTemplate);

        return Response.ok().build();
    }

    /**
     * Copies the application process with the given id into the resolved template through
     * createDuplicateProcess, and returns an empty 200 response.
     */
    @GET
    @Path("/{applicationTemplateId}/pasteProcess/{copyApplicationProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pasteApplicationProcess(
            @PathParam("applicationTemplateId") ApplicationTemplateParam applicationTemplateParam,
            @PathParam("copyApplicationProcessId") UUID processId) throws Exception {

        ApplicationTemplate appTemplate = applicationTemplateParam.getValue();
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        getApplicationProcessFactory().createDuplicateProcess(appTemplate, process);

        return Response.ok().build();
    }

    /**
     * Saves version conditions per environment template. Each body entry names an environmentId
     * and its conditions, and that id must belong to one of this template's environment templates.
     */
    @PUT
    @Path("/{appTemplateParam}/environmentConditions")
    public void saveEnvironmentConditions(
            @PathParam("appTemplateParam") ApplicationTemplateParam appTemplateParam, String input)
            throws Exception {

        ApplicationTemplate appTemplate = appTemplateParam.getValue();

        // The caller needs the "Manage Environment Templates" action on the template before
        // anything is read or written.
        appTemplate.assertAction("Manage Environment Templates");

        JSONArray submittedJson = new JSONArray(input);

        // The environment template list is read as the system user, so templates the caller cannot
        // read are still found. The caller is restored in finally, and assertRead below applies
        // the caller's own check to each template that is actually changed.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        List<EnvironmentTemplate> envTemplates;
        try {
            envTemplates = appTemplate.getEnvironmentTemplateList();
        }
        finally {
            UserLookup.setUser(user);
        }

        // Indexes the template's environment templates by id, so each submitted entry is matched
        // in one lookup.
        Map<UUID, EnvironmentTemplate> envTemplateMap = new HashMap<UUID, EnvironmentTemplate>();
        for (EnvironmentTemplate envTemplate : envTemplates) {
            envTemplateMap.put(envTemplate.getId(), envTemplate);
        }

        for (int i = 0; i < submittedJson.length(); i++) {
            JSONObject environmentData = submittedJson.getJSONObject(i);
            UUID envTemplateId = JSONUtilities.getUUIDFromJsonObject(
                    environmentData, "environmentId");
            JSONArray conditions = JSONUtilities.getJsonArrayFromJsonObject(
                    environmentData, "conditions");

            EnvironmentTemplate envTemplate = envTemplateMap.get(envTemplateId);
            // An id that is not one of this template's environment templates ends the request with
            // 404 and a plain-text message. Entries earlier in the array have already been saved
            // at that point.
            if (envTemplate == null) {
                String responseText = "No environment template with id " + envTemplateId;
                throw new WebApplicationException(new IllegalArgumentException(responseText),
                        Response.status(Response.Status.NOT_FOUND).entity(responseText).type(MediaType.TEXT_PLAIN_TYPE).build());
            }

            envTemplate.assertRead();

            getEnvironmentTemplateResource().saveEnvironmentConditions(envTemplate, conditions);
        }
    }

    /**
     * Treats the parameter as an id if JSONUtilities can convert it to a UUID, and as a template
     * name otherwise; the factory result, which may be null, is returned as is.
     */
    private ApplicationTemplate getTemplateForParamAndVersion(String templateParam, int version) {
        ApplicationTemplate appTemplate = null;
        UUID id = JSONUtilities.attemptUUIDConversion(templateParam);
        if (id != null) {
            appTemplate = getApplicationTemplateFactory().getApplicationTemplateByIdAndVersion(id, version);
        }
        else {
            appTemplate = getApplicationTemplateFactory().getApplicationTemplateByNameAndVersion(templateParam, version);
        }
        return appTemplate;
    }

    /**
     * Builds one object per requirement with its tag in BASIC form, its number and its type.
     */
    private JSONArray getTagRequirementJson(Set<TagRequirement> tagRequirements) throws Exception {
        JSONArray result = new JSONArray();
        for (TagRequirement tagRequirement : tagRequirements) {
            JSONObject requirementJson = new JSONObject();
            requirementJson.put(TAG, new TagResource().toJSON(tagRequirement.getTag(), JSONOutputType.BASIC));
            requirementJson.put(TAG_NUMBER, tagRequirement.getNumber());
            requirementJson.put(TAG_TYPE, tagRequirement.getType());
            result.put(requirementJson);
        }

        return result;
    }

    /**
     * Clears the template's requirements, then adds one per entry. Each entry's tag is found by
     * name among Component tags, and its type string is parsed with valueOf, which throws
     * IllegalArgumentException for an unknown or differently cased name.
     */
    private void addTagRequirements(JSONArray requirementsJson, ApplicationTemplate appTemplate) throws JSONException {
        // Clearing happens before the null check, so a null array removes every requirement.
        appTemplate.clearTagRequirements();
        if (requirementsJson != null) {
            for (int i = 0; i < requirementsJson.length(); i++) {
                JSONObject requirement = requirementsJson.getJSONObject(i);
                String tagName = JSONUtilities.getStringFromJsonObject(requirement, NAME);
                int number = JSONUtilities.getIntegerFromJsonObject(requirement, TAG_NUMBER);
                String typeString = JSONUtilities.getStringFromJsonObject(requirement, TAG_TYPE);
                Tag tag = getTagFactory().getTagForName(Component.class, tagName);
                TagRequirementType type = TagRequirementType.valueOf(typeString);
                appTemplate.addTagRequirement(tag, number, type);
            }
        }
    }

    /**
     * Always throws. A TextareaWrappedException is logged and rethrown unchanged. Any other
     * exception becomes a failed result carrying its message, or a translated generic message
     * built from toString when the message is null. That JSON is then thrown inside a new
     * TextareaWrappedException.
     */
    private void handleImportError(JSONObject result, Exception e) throws Exception {
        if (e instanceof TextareaWrappedException) {
            log.error(e.getMessage(), e);
            throw e;
        }

        // Writing into the caller's result object means the failed status and error text become
        // the body of the exception thrown at the end.
        result.put("status", "failed");

        if (e.getMessage() == null) {
            result.put("error", TranslateUtil.getInstance().getValue("An Exception occurred: %s", e.toString()));
        }
        else {
            result.put("error", e.getMessage());
        }

        log.error(e.getMessage(), e);

        throw new TextareaWrappedException(result.toString(), e);
    }

    /**
     * Factory getters below call FactoryLookup each time rather than holding a reference, so this
     * resource keeps no factory state of its own.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private ProcessResource getProcessResource() {
        return ProcessResource.getInstance();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    protected PropDefResource getPropDefResource() {
        return PropDefResource.getInstance();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
}
