/*
 * Serves the /deploy/application REST endpoints: reading, creating, updating and deleting
 * applications, managing their components, environments and snapshots, running application
 * processes, and exporting or importing applications as JSON or as zip archives with plugins and
 * version artifacts. The four get*JSON overrides supply the JSON for the BASIC, LINKED, EXTENDED
 * and EXPORT output types. A process run goes from the request body through
 * createProcessBuilderFromJSON, then the role and approval checks in
 * submitApplicationProcessRequest, to the deploy service. Imports go through
 * importApplicationFromJSON, whose step order matters because later steps use objects made or
 * renamed earlier. Name lookups that must see every application briefly run as the system user.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.commons.webext.util.JSONOutputType.ALL;
import static com.torrotix.commons.webext.util.JSONOutputType.BASIC;
import static com.torrotix.commons.webext.util.JSONOutputType.EXPORT;
import static com.torrotix.commons.webext.util.JSONOutputType.EXTENDED;
import static com.torrotix.commons.webext.util.JSONOutputType.LINKED;
import static com.torrotix.commons.webext.util.JSONOutputType.SECURITY;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.VersionMappingImpl;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.calendar.CalendarResource;
import com.torrotix.ds.web.rest.config.ComponentResource.ComponentTemplateUpgradeType;
import com.torrotix.ds.web.rest.plugin.AutomationPluginResource;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.process.ProcessResource.ProcessUpgradeType;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource.ResourceTemplateUpgradeType;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;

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
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/application")
public class ApplicationResource
    extends SecuredResource<Application> {
    private static final Logger log = Logger.getLogger(ApplicationResource.class);
    /**
     * Zip entry names use a forward slash on every platform; an entry whose name ends with this
     * separator is written as a directory entry, and addVersionArtifactFiles strips trailing
     * copies of it before handing a prefix on.
     */
    private static final String ZIP_ENTRY_FILE_SEPARATOR = "/";

    /**
     * Builds a new instance on each call rather than returning a shared one. An instance made with
     * new is not created by the JAX-RS container, so the injected uriInfo field stays null on it;
     * the methods called this way here do not read that field.
     */
    public static ApplicationResource getInstance() {
        return new ApplicationResource();
    }

    /**
     * Injected by JAX-RS only on container-created instances. The list handlers below take their
     * own UriInfo parameter with the same name, which shadows this field inside those methods.
     */
    @Context UriInfo uriInfo;


    /**
     * Policy for importComponentForApplication when a component with the imported name already
     * exists or is absent: fail if it exists, fail if it is missing, upgrade it in place, keep the
     * existing one without applying the JSON, or import a copy whose name gets a random UUID
     * appended.
     */
    public enum ComponentUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS;
    }

    /**
     * Policy for the application template named in imported JSON, applied by the switch in
     * importApplicationFromJSON. The five values mirror the component policy; CREATE_NEW_IF_EXISTS
     * appends a random UUID to a clashing template name and cuts the result to 255 characters.
     */
    public enum ApplicationTemplateUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS;
    }


    /**
     * Builds the flat summary used by list views. Tags are embedded only at BASIC detail to keep
     * the object small, and the user key is left out entirely, rather than set to null, when the
     * application has no user attached.
     */
    @Override
    protected JSONObject getBasicJSON(Application application)
        throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", application.getId());
        result.put("securityResourceId", application.getSecurityResourceId());
        result.put("name", application.getName());
        result.put("description", application.getDescription());
        result.put("created", application.getCreatedTime());
        result.put("enforceCompleteSnapshots", application.isEnforceCompleteSnapshots());
        result.put("active", application.isActive());
        result.put("tags", new TagResource().toJSON(application.getTags(), new JSONOutputType[] { BASIC }));
        result.put("deleted", application.isDeleted());
        result.put("templateVersion", application.getApplicationTemplateVersion());
        result.put("templateId", application.getApplicationTemplateId());

        SecurityUser user = application.getUser();
        if (user != null) {
            result.put("user", user.getDisplayName());
        }
        return result;
    }

    /**
     * Adds related objects: both property sheets at BASIC detail, the notification scheme as an id
     * only and only when one is set, and the application template rendered by
     * ApplicationTemplateResource, which is handed null when the application has no template.
     */
    @Override
    protected JSONObject getLinkedJSON(Application application)
        throws Exception {
        JSONObject result = new JSONObject();
        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, new JSONOutputType[] { BASIC }));
        PropSheet appTempPropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet",
                PropSheetResource.getInstance().toJSON(appTempPropSheet, new JSONOutputType[] { BASIC }));
        NotificationScheme notificationScheme = application.getNotificationScheme();
        if (notificationScheme != null) {
            result.put("notificationSchemeId", notificationScheme.getId());
        }
        result.put("template", new ApplicationTemplateResource().toJSON(application.getApplicationTemplate()));
        return result;
    }

    /**
     * Adds the component count, extended security data and both property sheets. It also re-lists
     * each direct property of the template property sheet with a template/ prefix on its name, so
     * a template property called region appears in the properties array as template/region.
     */
    @Override
    protected JSONObject getExtendedJSON(Application application)
        throws Exception {
        JSONObject result = new JSONObject();
        result.put("componentCount", application.getComponentList().size());
        result.put("extendedSecurity", getExtendedSecurityJSON(application));

        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, new JSONOutputType[] { BASIC }));

        PropSheet templatePropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet",
                PropSheetResource.getInstance().toJSON(templatePropSheet, new JSONOutputType[] { BASIC }));

        JSONArray propArray = new JSONArray();
        for (PropValue propValue : templatePropSheet.getDirectPropValueList()) {
            JSONObject propValueObject = PropValueResource.getInstance().toJSON(propValue, BASIC);
            propValueObject.put("name", "template/" + propValue.getName());
            propArray.put(propValueObject);
        }
        result.put("properties", propArray);

        return result;
    }

    /**
     * Produces the portable form that importApplicationFromJSON reads back. Read access on the
     * template and on every component, and the Manage Processes action when the application has
     * any processes, are asserted before anything is built, so the export fails as a whole with
     * the thrown exception instead of leaving parts out. References such as the notification
     * scheme and statuses are written by name, which is how the import side resolves them.
     */
    @Override
    protected JSONObject getExportJSON(Application application)
        throws Exception {
        JSONObject result = new JSONObject();

        // Check permissions
        ApplicationTemplate template = application.getApplicationTemplate();
        if (template != null) {
            template.assertRead();
        }
        for (Component component : application.getComponentList()) {
            component.assertRead();
        }
        if (!application.getApplicationProcessList().isEmpty()) {
            application.assertAction("Manage Processes");
        }

        // trimToEmpty turns a null name into an empty string and strips surrounding whitespace, so
        // the name key is present in every export and the import finds a usable name.
        result.put("name", StringUtils.trimToEmpty(application.getName()));
        result.put("description", application.getDescription());
        result.put("enforceCompleteSnapshots", application.isEnforceCompleteSnapshots());

        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, new JSONOutputType[] { EXPORT }));

        PropSheet templatePropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet",
                PropSheetResource.getInstance().toJSON(templatePropSheet, new JSONOutputType[] { EXPORT }));

        // Written by name, not id: importApplicationFromJSON looks the scheme up with
        // getNotificationSchemeForName and fails the import when no scheme of that name exists on
        // the target.
        NotificationScheme notificationScheme = application.getNotificationScheme();
        if (notificationScheme != null) {
            result.put("notificationSchemeName", notificationScheme.getName());
        }

        JSONArray componentsJson = ComponentResource.getInstance().toJSON(application.getComponentList(), EXPORT);
        result.put("components", componentsJson);

        JSONArray environmentsJson = EnvironmentResource.getInstance().toJSON(application.getEnvironmentList(), EXPORT);
        result.put("environments", environmentsJson);

        // Collects every status named by any version condition of any environment. The HashSet
        // keeps one entry per status, so a status used by three conditions is exported once; on
        // import only statuses that are missing or deleted on the target are saved again.
        JSONArray statusesJson = new JSONArray();
        Set<Status> statuses = new HashSet<Status>();
        for(Environment environment : application.getEnvironmentList()) {
            List<VersionCondition> versionConditionList = environment.getEnvironmentVersionConditionList();
            for(VersionCondition vc : versionConditionList) {
                List<String> statusNames = vc.getStatusNames();
                for(String s : statusNames) {
                    statuses.add(getStatusFactory().getVersionStatus(s));
                }
            }
        }
        for(Status s : statuses) {
            statusesJson.put(StatusResource.getInstance().toJSON(s, JSONOutputType.EXPORT));
        }
        result.put("statuses", statusesJson);

        // Don't get inherited processes
        JSONArray processesJson =
            ApplicationProcessResource.getInstance().toJSON(application.getDirectApplicationProcessList(), EXPORT);
        result.put("processes", processesJson);

        // Generic processes linked to the application are exported alongside the application
        // processes; importApplicationFromJSON imports them before the components.
        JSONArray genericProcessesJson = exportGenericProcesses(application);
        result.put("genericProcesses", genericProcessesJson);

        result.put("teamMappings", getTeamMappings(application));
        result.put("tags", new TagResource().toJSON(application.getTags(), new JSONOutputType[] { BASIC }));
        result.put("applicationTemplate", new ApplicationTemplateResource().toJSON(application.getApplicationTemplate(),
            JSONOutputType.EXPORT));

        return result;
    }

    /**
     * Asserts read permission on every linked generic process before serializing any of them, so
     * one unreadable process aborts the whole export with the exception from assertRead rather
     * than producing a partial list.
     */
    private JSONArray exportGenericProcesses(Application application)
        throws Exception {
        Set<SecuredPersistentProcess> processes = application.getLinkedGenericProcesses();

        for (SecuredPersistentProcess proc : processes) {
            proc.assertRead();
        }

        return ProcessResource.getInstance().toJSON(processes, new JSONOutputType[] { EXPORT });
    }

    /**
     * Gathers every automation plugin whose command is used in any component process of the
     * application's components or in any linked generic process. The set drops duplicates, so each
     * plugin is listed once; exportApplicationWithArtifacts uses the same set for the plugin JSON
     * and for the plugin files copied into the archive.
     */
    private Set<AutomationPlugin> getAutomationPluginsUsedForApplication(Application app) {
        Set<AutomationPlugin> result = new HashSet<AutomationPlugin>();

        // For all of the application components
        for (Component comp : app.getComponentList()) {
            // For all of the component processes
            for (ComponentProcess compProc : comp.getComponentProcessList()) {
                result.addAll(getAutomationPluginsUsedForProcess(compProc));
            }
        }
        for (SecuredPersistentProcess genericProcess : app.getLinkedGenericProcesses()) {
            for (AutomationPlugin plugin : getAutomationPluginsUsedForProcess(genericProcess)) {
                if (!result.contains(plugin)) {
                    result.add(plugin);
                }
            }
        }

        return result;
    }

    /**
     * Walks all descendants of the process's root activity that are PluginCommandActivity
     * instances and adds the plugin behind each one's command. A graph with no root activity
     * yields an empty set, so such processes add nothing to the export.
     */
    private Set<AutomationPlugin> getAutomationPluginsUsedForProcess(PersistentProcess process) {
        Set<AutomationPlugin> result = new HashSet<AutomationPlugin>();

        ActivityGraph activityGraph = process.getActivityGraph();
        Activity activity = activityGraph.getRootActivity();
        if (activity != null) {
            List<Activity> rawPluginChildren = activity.getDescendantsWithClass(PluginCommandActivity.class);
            for (Activity rawPluginChild : rawPluginChildren) {
                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                Command command = pluginChild.getPluginCommand();
                if (!result.contains(command.getPlugin())) {
                    result.add(command.getPlugin());
                }
            }
        }

        return result;
    }

    /**
     * Collects the source config plugin of each component once; components without one are
     * skipped. The result feeds both the exported plugin JSON and the plugin files written under
     * sourceConfigPlugins/ in the archive.
     */
    private Set<SourceConfigPlugin> getSourceConfigPluginsUsedForApplication(Application app) {
        Set<SourceConfigPlugin> result = new HashSet<SourceConfigPlugin>();

        for (Component comp : app.getComponentList()) {
            SourceConfigPlugin sourceConfigPlugin = comp.getSourceConfigPlugin();
            if (sourceConfigPlugin != null && !result.contains(sourceConfigPlugin)) {
                result.add(sourceConfigPlugin);
            }
        }

        return result;
    }

    /**
     * Resolves an id for the secured base class. Only UUID ids are accepted; any other type, a
     * String for example, raises IllegalArgumentException naming that type's class.
     */
    @Override
    public Application restore(Object id) {
        if (id instanceof UUID) {
            Application result = getApplicationFactory().getApplicationForId((UUID) id);
            return result;
        }
        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }

    /**
     * Lists active applications through DeployTableFilter, which takes paging, sorting and
     * requested output types from the request; the active=true filter is added on top of any
     * filters it read. A sort on user is rewritten to the nested user.name property.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getActiveApplications(@Context final HttpServletRequest request, @Context final UriInfo uriInfo)
        throws Exception {
        DeployTableFilter<Application> filter = new DeployTableFilter<Application>(uriInfo, request, Application.class);
        if ( "user".equalsIgnoreCase(filter.getOrderField()) ) {
            filter.setOrderField("user.name");
        }
        filter.addFilter("active", QueryFilter.FilterType.EQUALS, true);
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Same as getActiveApplications but without the active filter, so inactive applications are
     * included; the user sort field is rewritten the same way.
     */
    @GET
    @Path("/all")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllApplications(@Context final HttpServletRequest request, @Context final UriInfo uriInfo)
        throws Exception {
        DeployTableFilter<Application> filter = new DeployTableFilter<Application>(uriInfo, request, Application.class);
        if ( "user".equalsIgnoreCase(filter.getOrderField()) ) {
            filter.setOrderField("user.name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Returns root nodes for a grouped application tree. sort=team gives one node per team in
     * which the current user holds the read action for applications; sort=tag gives one node per
     * application tag with its color upper-cased. Every node carries isRoot true and a type of
     * team or tag; any other sort value raises a TranslatableException.
     */
    @GET
    @Path("/all/sort")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getAllApplicationsSort(@QueryParam("sort") String sort)
        throws Exception {
        JSONArray result = new JSONArray();

        if ( sort.equals("team") ) {
            JSONObject teamJson = new JSONObject();
            Action action = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Application.class);
            SecurityUser user = UserLookup.getUser();
            List<TeamSpace> teams = getTeamFactory().getAllTeamsWhereUserHasAction(user, action);
            for (TeamSpace team : teams) {
                teamJson
                    .put("name", team.getName())
                    .put("id", team.getId())
                    .put("description", team.getDescription())
                    .put("isRoot", true)
                    .put("type", "team");

                // A fresh JSONObject is made after each put because JSONArray stores the
                // reference; reusing one object would make every array entry show the last team
                // written.
                result.put(teamJson);
                teamJson = new JSONObject();
            }
            return result;
        }
        else if ( sort.equals("tag") ) {
            JSONObject tagJson = new JSONObject();
            List<Tag> tags = getTagFactory().getAllApplicationTags();
            for (Tag tag : tags) {
                tagJson
                    .put("name", tag.getName())
                    .put("id", tag.getId())
                    .put("description", tag.getDescription())
                    .put("isRoot", true)
                    .put("color", tag.getColor().toUpperCase())
                    .put("type", "tag");

                result.put(tagJson);
                tagJson = new JSONObject();
            }
            return result;
        }

        throw new TranslatableException("Improper sort query");
    }

    /**
     * Applications of one team, filtered to those the caller can read, each rendered with BASIC,
     * LINKED and SECURITY detail. The team id is passed to the team factory as the raw path
     * string.
     */
    @GET
    @Path("all/team/{teamId}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getApplicationsByTeam(@PathParam("teamId") String teamId)
        throws Exception {
        JSONArray applicationJson = new JSONArray();
        List<Application> applications =
            getApplicationFactory().getApplicationsForTeam(getTeamFactory().getTeamById(teamId));

        for (Application application : applications) {
            if (application.hasRead()) {
                applicationJson.put(toJSON(application, BASIC, LINKED, SECURITY));
            }
        }

        return applicationJson;
    }

    /**
     * Same shape as getApplicationsByTeam but keyed by tag; UUID.fromString throws
     * IllegalArgumentException when the path value is not a well-formed UUID.
     */
    @GET
    @Path("all/tag/{tagId}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getApplicationsByTag(@PathParam("tagId") String tagId)
        throws Exception {
        JSONArray applicationJson = new JSONArray();
        Tag tag = getTagFactory().getTagForId(UUID.fromString(tagId));
        List<Application> applications = getApplicationFactory().getApplicationsForTag(tag);

        for (Application application : applications) {
            if (application.hasRead()) {
                applicationJson.put(toJSON(application, BASIC, LINKED, SECURITY));
            }
        }
        return applicationJson;
    }

    /**
     * Full detail: ALL requests every output type for the single application resolved from the
     * path parameter.
     */
    @GET
    @Path("/{applicationId}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getApplication(@PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {
        Application application = applicationParam.getValue();
        return toJSON(application, ALL);
    }

    /**
     * Restricts the request's Component query with a Hibernate subquery that selects ids of
     * components linked to this application through the applications association. Because the
     * restriction is added to the filter's own Criteria, paging and sorting from the request still
     * apply to the restricted set.
     */
    @GET
    @Path("/{applicationId}/components")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getApplicationComponents(@Context final HttpServletRequest request, @Context final UriInfo uriInfo,
                                    @PathParam("applicationId") ApplicationParam applicationParam) throws Exception {
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo, request, Component.class);
        Application application = applicationParam.getValue();
        Criteria criteria = filter.createCriteria();
        DetachedCriteria subquery = DetachedCriteria.forClass(Component.class);
        subquery.createCriteria("applications").add(Restrictions.idEq(application.getId()));
        subquery.setProjection(Projections.property("id"));
        criteria.add(Subqueries.propertyIn("id", subquery));
        return new ComponentResource().toResponse(filter.getResult(criteria));
    }

    /**
     * Same subquery as getApplicationComponents but negated with propertyNotIn, so it returns
     * every component not yet part of this application, with the request's paging and sorting
     * applied.
     */
    @GET
    @Path("/{applicationId}/unusedComponents")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getApplicationUnusedComponents(@Context final HttpServletRequest request, @Context final UriInfo uriInfo,
                                             @PathParam("applicationId") ApplicationParam applicationParam) throws Exception {
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo, request, Component.class);
        Application application = applicationParam.getValue();
        Criteria criteria = filter.createCriteria();
        DetachedCriteria subquery = DetachedCriteria.forClass(Component.class);
        subquery.createCriteria("applications").add(Restrictions.idEq(application.getId()));
        subquery.setProjection(Projections.property("id"));
        criteria.add(Subqueries.propertyNotIn("id", subquery));
        return new ComponentResource().toResponse(filter.getResult(criteria));
    }

    /**
     * Environments of the application sorted by their order field, which orderEnvironments sets.
     * Both branches require ghostedDate to equal 0; inactive=false also requires active=true, so
     * inactive=true means include inactive environments, not only inactive ones.
     */
    @GET
    @Path("/{applicationId}/environments/{inactive}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEnvironments(@Context final HttpServletRequest request, @Context final UriInfo uriInfo,
            @PathParam("applicationId") ApplicationParam applicationParam, @PathParam("inactive") Boolean inactive)
        throws Exception {
        DeployTableFilter<Environment> filter = new DeployTableFilter<Environment>(uriInfo, request, Environment.class);
        filter.setOrderField("order");

        Application application = applicationParam.getValue();
        filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);
        if (!inactive) {
            filter.addFilter("active", QueryFilter.FilterType.EQUALS, true);
            filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        }
        else {
            filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        }
        return EnvironmentResource.getInstance().toResponse(filter.getResult(), BASIC, SECURITY);
    }

    /**
     * The literal path value undefined returns an empty array without any lookup. Otherwise the
     * active environments of every application that contains the component and that the factory
     * lets the caller read are concatenated into one list.
     */
    @GET
    @Path("/environments/forComponent/{componentParam}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getEnvironmentsForComponent(@PathParam("componentParam") ComponentParam componentParam)
        throws Exception {
        if (componentParam.getOriginalParam().equals("undefined")) {
            return new JSONArray();
        }

        Component component = componentParam.getValue();
        List<Application> appsWithComponent =
            getApplicationFactory().getApplicationsWithReadPermissionForComponent(component);

        List<Environment> environments = new ArrayList<Environment>();
        for (Application application : appsWithComponent) {
            environments.addAll(application.getActiveEnvironmentList());
        }
        return EnvironmentResource.getInstance().toJSON(
            environments, new JSONOutputType[] {BASIC, SECURITY, LINKED});
    }

    /**
     * Returns one property sheet definition per component environment sheet, tagged with
     * componentId and componentName, followed by one per environment template of the application
     * template, tagged with environmentTemplateId and environmentTemplateName; each entry also
     * carries its propDefs list. An application without a template returns only the component
     * entries.
     */
    @GET
    @Path("/{applicationId}/environmentPropDefs")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getAllEnvironmentPropertyDefinitions(@PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {
        Application application = applicationParam.getValue();
        Collection<Component> applicationComponents = application.getComponentList(true);
        JSONArray result = new JSONArray();
        // Add the component environment property definitions
        for (Component component : applicationComponents) {
            PropSheetDef componentEnvironmentPropSheet = component.getEnvironmentPropSheetDef();
            JSONObject propSheetDefJSON = PropSheetDefResource.getInstance()
                .toJSON(componentEnvironmentPropSheet, new JSONOutputType[]{BASIC});
            propSheetDefJSON.put(
                "propDefs", PropSheetDefResource.getInstance().getPropDefs(componentEnvironmentPropSheet));
            propSheetDefJSON.put("componentId", component.getId().toString());
            propSheetDefJSON.put("componentName", component.getName());

            result.put(propSheetDefJSON);
        }
        
        // Get the EnvironmentTemplates from the ApplicationTemplate
        ApplicationTemplate appTemplate = application.getApplicationTemplate();
        if (appTemplate != null) {
            for (EnvironmentTemplate environmentTemplate : appTemplate.getEnvironmentTemplateList()) {
                PropSheetDef environmentTemplatePropSheetDef = environmentTemplate.getPropSheetDef();
                JSONObject propSheetDefJSON = PropSheetDefResource.getInstance()
                    .toJSON(environmentTemplatePropSheetDef);
                propSheetDefJSON.put(
                    "propDefs",
                    PropSheetDefResource.getInstance()
                        .getPropDefs(environmentTemplatePropSheetDef));
                propSheetDefJSON.put("environmentTemplateId",
                    environmentTemplate.getId().toString());
                propSheetDefJSON.put("environmentTemplateName",
                    environmentTemplate.getName());
                
                result.put(propSheetDefJSON);
            }
        }
        
        return result;
    }

    /**
     * Accepts at most 40 environment ids; a request with 41 or more is rejected with a
     * TranslatableException before any environment is read. The CSV entity goes out as an
     * attachment whose file name is the application id immediately followed by
     * multiEnvironment.csv.
     */
    @GET
    @Path("/{applicationId}/environmentComparisonCSV")
    @Produces({ "application/octet-stream" })
    public Response getMultiEnvironmentComparisonCSV(
        @Required @PathParam("applicationId") ApplicationParam applicationParam,
        @Required @Description("List of environment ids that the user wants to get the properties of")
            @QueryParam("id") List<EnvironmentParam> environmentParams) throws Exception {
        if (environmentParams.size() > 40) {
            throw new TranslatableException(String.format("You can only compare %d environments at a time", 40));
        }

        Application application = applicationParam.getValue();
        MultiEnvironmentComparisonCSVStreamingOutput csv = new MultiEnvironmentComparisonCSVStreamingOutput(
            applicationParam, environmentParams);
        return Response
            .ok(csv, "text/csv")
            .header("Content-Disposition", "attachment; filename=\"" + application.getId() + "multiEnvironment.csv\"")
            .build();
    }


    /**
     * Body is an array of objects with environmentId and conditions. Manage Environments is
     * asserted once on the application, then each entry's conditions array is handed as a JSON
     * string to EnvironmentResource.saveEnvironmentConditions for the environment built from that
     * id.
     */
    @PUT
    @Path("/{applicationId}/environmentConditions")
    public void saveEnvironmentConditions(
        @PathParam("applicationId") ApplicationParam applicationParam, String input)
        throws Exception {
        JSONArray submittedJson = new JSONArray(input);
        Application application = applicationParam.getValue();
        application.assertAction("Manage Environments");

        for (int i = 0; i < submittedJson.length(); i++) {
            JSONObject environmentData = submittedJson.getJSONObject(i);
            UUID environmentId = JSONUtilities.getUUIDFromJsonObject(environmentData, "environmentId");
            JSONArray conditions = JSONUtilities.getJsonArrayFromJsonObject(environmentData, "conditions");
            
            EnvironmentResource.getInstance().saveEnvironmentConditions(
                new EnvironmentParam(environmentId.toString()), conditions.toString());
        }
    }

    /**
     * Get all active Environments along with the Components and Versions they have
     * in them
     */
    @GET
    @Path("/{applicationId}/fullEnvironments")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONArray getFullEnvironments(@PathParam("applicationId") ApplicationParam applicationParam) 
        throws Exception {
        Application application = applicationParam.getValue();
        JSONArray environmentJsonArray = new JSONArray();
        List<Environment> environmentList = application.getActiveEnvironmentList();

        // Each environment gets one entry per application component, including components with no
        // desired inventory there; those get an empty versions array because entryMap has no key
        // for them.
        for (Environment environment : environmentList) {
            Map<Component, List<DesiredInventoryEntry>> entryMap = environment.getDesiredInventoryMap();

            JSONObject environmentJsonObject = EnvironmentResource.getInstance().toJSON(environment,
                JSONOutputType.BASIC);
            JSONArray componentJsonArray = new JSONArray();
            for (Component component : application.getComponentList()) {
                JSONObject componentJsonObject = ComponentResource.getInstance()
                    .toJSON(component, JSONOutputType.BASIC);

                JSONArray versionJsonArray = new JSONArray();
                List<DesiredInventoryEntry> entries = entryMap.get(component);
                List<Version> versions = new ArrayList<Version>();
                if(entries != null) {
                    // Several inventory entries can point at the same version id; the contains
                    // check keeps each version once, in the order first seen, before the list is
                    // rendered.
                    for (DesiredInventoryEntry entry : entries) {
                        Version version = getVersionFactory().getVersionForId(entry.getVersionUuid());
                        if (!versions.contains(version)) {
                            versions.add(version);
                        }
                    }
                }
                versionJsonArray = VersionResource.getInstance().toJSON(versions);
                componentJsonObject.put("versions", versionJsonArray);
                componentJsonArray.put(componentJsonObject);
            }
            environmentJsonObject.put("components", componentJsonArray);
            environmentJsonArray.put(environmentJsonObject);

        }
        return environmentJsonArray;
    }

    /**
     * Body is a JSON array of environment id strings; each environment's order is set to its array
     * index, so ["b","a"] gives b order 0 and a order 1. Manage Environments is asserted first,
     * and the empty object returned signals success.
     */
    @PUT
    @Path("/{applicationId}/orderEnvironments")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject orderEnvironments(
        @PathParam("applicationId") ApplicationParam applicationParam, String input)
        throws Exception {

        JSONArray environmentIds = new JSONArray(input);
        Application application = applicationParam.getValue();

        application.assertAction("Manage Environments");

        for (int i = 0; i < environmentIds.length(); i++) {
            String environmentIdString = environmentIds.getString(i);
            UUID environmentId = UUID.fromString(environmentIdString);
            Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
            environment.setOrder(i);
        }

        return new JSONObject();
    }

    /**
     * The literal path value undefined returns an empty array. Otherwise every active process of
     * each readable application containing the component is returned at BASIC and SECURITY detail,
     * with its application's default JSON nested under the application key.
     */
    @GET
    @Path("/processes/forComponent/{componentParam}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getApplicationProccessesForComponent(@PathParam("componentParam") ComponentParam componentParam)
        throws Exception {
        if (componentParam.getOriginalParam().equals("undefined")) {
            return new JSONArray();
        }

        Component component = componentParam.getValue();
        List<Application> appsWithComponent =
            getApplicationFactory().getApplicationsWithReadPermissionForComponent(component);

        JSONArray result = new JSONArray();
        ApplicationProcessResource appProcResource = ApplicationProcessResource.getInstance();
        ApplicationResource appResource = ApplicationResource.getInstance();
        for (Application application : appsWithComponent) {
            JSONObject appJson = appResource.toJSON(application);
            for (ApplicationProcess process : application.getActiveApplicationProcessList()) {
                JSONObject processJson = appProcResource.toJSON(process, new JSONOutputType[] {BASIC, SECURITY});
                processJson.put("application", appJson);
                result.put(processJson);
            }
        }
        return result;
    }

    /**
     * inactive=true returns the full process list, inactive=false only active processes; both at
     * BASIC and LINKED detail.
     */
    @GET
    @Path("/{applicationId}/processes/{inactive}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getApplicationProcesses(
        @PathParam("applicationId") ApplicationParam applicationParam, @PathParam("inactive") Boolean inactive)
        throws Exception {
        Application application = applicationParam.getValue();

        List<ApplicationProcess> processes;

        if (inactive) {
            processes = application.getApplicationProcessList();
        }
        else {
            processes = application.getActiveApplicationProcessList();
        }

        return ApplicationProcessResource.getInstance().toJSON(processes, new JSONOutputType[] { BASIC, LINKED });
    }

    /**
     * Returns only processes that are active and that the current user may execute in the given
     * environment, so the result lists exactly what a run request would accept on that role check.
     */
    @GET
    @Path("/{applicationId}/{environmentId}/executableProcesses")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getExecutableApplicationProcesses(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Application application = applicationParam.getValue();
        Environment environment = environmentParam.getValue();
        JSONArray applicationProcessJsonArray = new JSONArray();

        for (ApplicationProcess applicationProcess : getApplicationProcessFactory().getApplicationProcesses(
            application)) {

            // we check 'user can execute' here so only those that CANT
            // get filtered out
            if (applicationProcess.isActive()
                && applicationProcess.userCanExecute(environment)) {
                ApplicationProcessResource resource = ApplicationProcessResource.getInstance();
                JSONObject json = resource.toJSON(applicationProcess);
                applicationProcessJsonArray.put(json);
            }
        }
        return JSONUtilities.jsonArrayToResponse(applicationProcessJsonArray);
    }

    /**
     * Get all details from application processes
     */
    @GET
    @Path("/{applicationId}/fullProcesses")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getFullApplicationProcesses(
            @PathParam("applicationId") ApplicationParam applicationParam)
            throws Exception {
        // Every process of the application is rendered with ALL output types, without filtering by
        // active flag or execute permission.
        Application application = applicationParam.getValue();
        JSONArray applicationProcessJsonArray = new JSONArray();

        for (ApplicationProcess applicationProcess : getApplicationProcessFactory().getApplicationProcesses(
            application)) {
            ApplicationProcessResource resource = ApplicationProcessResource.getInstance();
            JSONObject json = resource.toJSON(applicationProcess, JSONOutputType.ALL);
            applicationProcessJsonArray.put(json);
        }
        return JSONUtilities.jsonArrayToResponse(applicationProcessJsonArray);
    }

    /**
     * Copies the process with the given id into this application through createDuplicateProcess
     * and answers with an empty 200 response.
     */
    @GET
    @Path("/{applicationId}/pasteProcess/{copyApplicationProcessId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response pasteApplicationProcess(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("copyApplicationProcessId") UUID processId)
            throws Exception {
        Application application = applicationParam.getValue();
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        getApplicationProcessFactory().createDuplicateProcess(application, process);
        return Response.ok().build();
    }

    /**
     * Creates or updates an application from a JSON body. Without existingId a new application is
     * created, and an existing one of the same name raises an error; with existingId that
     * application is renamed and updated. A missing templateVersion becomes -1, which is passed to
     * the template lookups and stored as the application's template version.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject saveApplication(String input)
        throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        UUID notificationSchemeId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "notificationSchemeId");
        NotificationScheme notificationScheme = null;
        if (notificationSchemeId != null) {
            NotificationFactory factory = getNotificationFactory();
            notificationScheme = factory.getNotificationSchemeForId(notificationSchemeId);
        }
        // Boolean.TRUE.equals maps an absent key or a null value to false, so the flag is never
        // left null.
        Boolean enforceCompleteSnapshots = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson,
            "enforceCompleteSnapshots"));


        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        UUID templateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        Integer templateVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "templateVersion");
        if (templateVersion == null) {
            templateVersion = -1;
        }

        Application application = null;
        // If the user doesn't have read privileges, the search by name will return null!?
        SecurityUser user = UserLookup.getUser();
        // The current user is replaced by the system user only around the name lookup and put back
        // in finally, even when the lookup throws; without that the caller would keep acting as
        // the system user for the rest of the request.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            application = getApplicationFactory().getApplicationForName(name);
        } finally {
            UserLookup.setUser(user);
        }

        ApplicationTemplate template = null;

        // templateId takes precedence over templateName; with neither present the application is
        // created or kept without a template.
        if (templateId != null) {
            template = getApplicationTemplateFactory().getApplicationTemplateByIdAndVersion(templateId, templateVersion);
        } else if (templateName != null) {
            template = getApplicationTemplateFactory().getApplicationTemplateByNameAndVersion(templateName, templateVersion);
        }

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        if (existingId == null) {
            if (application != null) {
                throw new TranslatableException("Application already exists with name: %s", name);
            }
            else {
                SecurityResource resource = null;
                // A template-based application gets its security resource created with the extra
                // true flag. In both cases the team mappings are applied to that resource before
                // the application itself is created, and read access is asserted right after
                // creation.
                if (template != null) {
                    resource = getResourceFactory().createResourceForSecured(Application.class, name, true);
                }
                else {
                    resource = getResourceFactory().createResourceForSecured(Application.class, name);
                }
                createTeamMappings(resource, teamMappings);
                if (template != null) {
                    application = getApplicationFactory().createApplicationFromTemplate(name, template, resource);
                    application.setApplicationTemplateVersion(templateVersion);
                } else {
                    application = getApplicationFactory().createApplication(name, resource);
                }
                application.assertRead();
            }
        }
        else {
            // When the application already has a template only its template version changes, and
            // the local template variable is switched to the existing one, so an update never
            // swaps one template for another; a submitted template is attached only to an
            // application that has none.
            application = getApplicationFactory().getApplicationForId(existingId);
            application.setName(name);
            if (application.getApplicationTemplate() != null) {
                application.setApplicationTemplateVersion(templateVersion);
                template = application.getApplicationTemplate();
            } else if (template != null) {
                application.setApplicationTemplate(template);
                application.setApplicationTemplateVersion(templateVersion);
            }
        }
        application.setDescription(description);
        application.setNotificationScheme(notificationScheme);
        application.setEnforceCompleteSnapshots(enforceCompleteSnapshots);
        //TODO: does this need its own separate access level?
        saveTeamMappings(application, teamMappings);

        // Apply the submitted values to the template-based properties
        if (template != null) {
            // The submitted JSON is also read for values of the template-defined properties; this
            // runs only when a template is known and it defines a property sheet.
            PropSheet templatePropSheet = application.getTemplatePropSheet();
            PropSheetDef templatePropSheetDef = template.getPropSheetDef();
            if (templatePropSheetDef != null) {
                PropSheetResource.getInstance().setTemplateBasedPropSheetValuesFromJson(templatePropSheet, templatePropSheetDef, submittedJson);
            }
        }

        return toJSON(application, BASIC, EXTENDED);
    }

    /**
     * Body must hold an applicationIds array. All ids are wrapped in ApplicationParam objects
     * first, then each is deleted in array order through deleteApplication.
     */
    @DELETE
    @Path("/delete")
    @Consumes({MediaType.APPLICATION_JSON})
    public void deleteApplications(String input)
        throws Exception {

        JSONObject submittedJson = new JSONObject(input);
        JSONArray applicationArray = submittedJson.getJSONArray("applicationIds");
        List<ApplicationParam> applicationParams = new ArrayList<ApplicationParam>();

        if (applicationArray == null) {
            throw new TranslatableException("No applications specified to delete");
        }

        for (int i = 0; i < applicationArray.length(); i++) {
            String id = applicationArray.getString(i);
            applicationParams.add(new ApplicationParam(id));
        }

        for (ApplicationParam param : applicationParams) {
            deleteApplication(param);
        }
    }

    /**
     * Deletes the single application resolved from the path parameter through the application
     * factory; the response body is empty.
     */
    @DELETE
    @Path("/{applicationId}")
    @Produces({MediaType.APPLICATION_JSON})
    public void deleteApplication(@PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {
        Application application = applicationParam.getValue();
        getApplicationFactory().deleteApplication(application);
    }

    /**
     * Body holds a components array of id strings. The contains check makes a component already in
     * the application a no-op, so repeated or duplicate ids add each component at most once; a
     * missing components key changes nothing.
     */
    @PUT
    @Path("/{applicationId}/addComponents")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject addComponentsToApplication(
        @PathParam("applicationId") ApplicationParam applicationParam, String input)
        throws JSONException, IOException {
        Application application = applicationParam.getValue();

        JSONObject json = new JSONObject(input);
        JSONArray array = JSONUtilities.getJsonArrayFromJsonObject(json, "components");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String componentIdString = array.getString(i);
                UUID componentId = UUID.fromString(componentIdString);
                Component component = getComponentFactory().getComponentForId(componentId);
                if (!application.getComponentList().contains(component)) {
                    application.addComponent(component);
                }
            }
        }

        return new JSONObject();
    }

    /**
     * Mirror of addComponentsToApplication: ids not currently in the application are ignored, and
     * a missing components key changes nothing.
     */
    @PUT
    @Path("/{applicationId}/removeComponents")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject removeComponentFromApplication(
        @PathParam("applicationId") ApplicationParam applicationParam, String input)
        throws JSONException, IOException {

        Application application = applicationParam.getValue();
        JSONObject json = new JSONObject(input);
        JSONArray array = JSONUtilities.getJsonArrayFromJsonObject(json, "components");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String componentIdString = array.getString(i);
                UUID componentId = UUID.fromString(componentIdString);
                Component component = getComponentFactory().getComponentForId(componentId);

                if (application.getComponentList().contains(component)) {
                    application.removeComponent(component);
                }
            }
        }

        return new JSONObject();
    }

    /**
     * Lists snapshots of the application. When the request gives no sort field the list is ordered
     * by dateCreated descending, newest first; an explicit user sort is rewritten to user.name.
     */
    @GET
    @Path("/{applicationId}/snapshots/{inactive}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSnapshots(
        @Context final HttpServletRequest request, @Context final UriInfo uriInfo,
        @PathParam("applicationId") ApplicationParam applicationParam, @PathParam("inactive") Boolean inactive)
        throws Exception {
        DeployTableFilter<Snapshot> filter = new DeployTableFilter<Snapshot>(uriInfo, request, Snapshot.class);

        if ( filter.getOrderField() == null ) {
            filter.setOrderField("dateCreated");
            filter.setDescending(true);
        }

        Application application = applicationParam.getValue();
        filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);
        // removeFilter drops any active filter the request may have carried, so inactive=true
        // lists active and inactive snapshots together.
        if (inactive) {
            filter.removeFilter("active");
        }
        else {
            filter.addFilter("active", QueryFilter.FilterType.EQUALS, true);
        }

        if ( "user".equalsIgnoreCase(filter.getOrderField()) ) {
            filter.setOrderField("user.name");
        }

        return SnapshotResource.getInstance().toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Returns the newest snapshot whose statuses include every requested status name, at BASIC and
     * LINKED detail. With no match the empty object created at the start is returned.
     */
    @GET
    @Path("/{application}/snapshots/snapshotbystatus")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getRecentSnapshotVersionByStatuses(
        @PathParam("application") ApplicationParam application, @QueryParam("statuses") List<String> desiredStatusNames)
        throws Exception {
        JSONObject result = new JSONObject();
        Application app = application.getValue();
        List<Snapshot> snapshotList = new ArrayList<Snapshot>();
        snapshotList.addAll(app.getSnapshotList());

        // Orders newest first without subtracting the long times, so nothing can overflow an int:
        // created times 5 and 9 compare as 1, which places the snapshot from time 9 ahead.
        Collections.sort(snapshotList, new Comparator<Snapshot>() {
            @Override
            public int compare(Snapshot o1, Snapshot o2) {
                if (o1.getCreatedTime() < o2.getCreatedTime()) {
                    return 1;
                }
                else if (o1.getCreatedTime() > o2.getCreatedTime()) {
                    return -1;
                }
                return 0;
            }
        });

        for (Snapshot snap : snapshotList) {
            List<String> statusesForSnapshot = new ArrayList<String>();
            for (SnapshotStatus status : snap.getStatusList()) {
                statusesForSnapshot.add(status.getStatus().getName());
            }
            // A snapshot matches when its status names contain all requested names; extra statuses
            // do not matter. An empty statuses list is contained in any list, so it returns the
            // newest snapshot.
            if (statusesForSnapshot.containsAll(desiredStatusNames)) {
                result = SnapshotResource.getInstance().toJSON(snap, BASIC, LINKED);
                return result;
            }
        }

        return result;
    }

    @GET
    @Path("/{applicationId}/blueprints")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getApplicationBlueprints(@PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {
        Application application = applicationParam.getValue();
        // All blueprints of the application are returned without a per-blueprint read check,
        // unlike getLandscaperBlueprints.
        JSONArray jsonArray = new ResourceTemplateResource().toJSON(application.getBlueprintList());
        return jsonArray;
    }

    /**
     * All blueprints.
     *
     * @param applicationParam The application param
     * @param type The type of blueprint ("all", "landscaper", "external")
     * @return response JSON array of blueprints
     */
    @GET
    @Path("/{applicationId}/blueprints/{type}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLandscaperBlueprints(@PathParam("applicationId") ApplicationParam applicationParam,
                                            @PathParam("type") String type) throws Exception {
        Application application = applicationParam.getValue();
        JSONArray result = new JSONArray();
        // Any type other than external, including all, landscaper or an unknown value, lists the
        // blueprints the user can read; all and external also append the blueprint JSON of pattern
        // application processes, so external alone returns only those.
        if (!"external".equalsIgnoreCase(type)) {
            List<ResourceTemplate> finalBlueprints = new ArrayList<ResourceTemplate>();
            for (ResourceTemplate blueprint: application.getBlueprintList()) {
                if (blueprint.hasRead()) {
                    finalBlueprints.add(blueprint);
                }
            }
            result = new ResourceTemplateResource().toJSON(finalBlueprints);
        }
        if ("all".equalsIgnoreCase(type) || "external".equalsIgnoreCase(type)) {
            List<ApplicationProcess> applicationProcesses =
                FactoryLookup.getApplicationProcessFactory().getApplicationProcesses(application, true);
            for (ApplicationProcess applicationProcess : applicationProcesses) {
                if (applicationProcess instanceof PatternApplicationProcess) {
                    PatternApplicationProcess patternApplicationProcess = (PatternApplicationProcess) applicationProcess;
                    result.put(patternApplicationProcess.getBlueprint().getJSON());
                }
            }
        }
        return JSONUtilities.jsonArrayToResponse(result);
    }

    /**
     * Rejects the run early when the application or the environment is inactive; the environment
     * is looked up again inside createProcessBuilderFromJSON. The submit time is taken before any
     * parsing and ends up on the builder. A license exception from the submission is rewrapped as
     * a TranslatableException.
     */
    @PUT
    @Path("/{applicationId}/runProcess")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject submitProcessRequest(@PathParam("applicationId") ApplicationParam applicationParam,
            String input) throws Exception {
        Date submittedDate = new Date();

        JSONObject json = new JSONObject(input);
        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(json, "environmentId");
        Check.nonNull(environmentId, "environmentId");
        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
        Application application = applicationParam.getValue();
        if (!application.isActive()) {
            throw new TranslatableException(
                    "Can not run process for an inactive application");
        }

        if (!environment.isActive()) {
            throw new TranslatableException(
                    "Can not run process on an inactive environment");
        }

        try {
            JSONObject result = submitProcessRequest(applicationParam, json, submittedDate);
            return result;
        } catch (UCDLicenseException e) {
            throw new TranslatableException("Error licensing agent for process.", e);
        }
    }

    /**
     * POST alias of the PUT runProcess endpoint with identical behaviour.
     */
    @POST
    @Path("/{applicationId}/runProcess")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject postProcessRequest(@PathParam("applicationId") ApplicationParam applicationParam,
            String input) throws Exception {
        return submitProcessRequest(applicationParam, input);
    }

    /**
     * Returns {requestId} on success. When the requested schedule falls on a calendar blackout the
     * exception becomes a normal result with a blackouts array instead of an error, so callers
     * must check which key came back.
     */
    public JSONObject submitProcessRequest(ApplicationParam applicationParam, JSONObject json, Date submittedDate)
        throws Exception {
        ApplicationProcessRequestBuilder builder = createProcessBuilderFromJSON(applicationParam, json, submittedDate);
        JSONObject result;
        try {
            result = submitApplicationProcessRequest(builder);
        } catch (CalendarEntryOnBlackoutException e) {
            result = new JSONObject();
            List<Blackout> blackoutList = e.getBlackoutList();
            JSONArray blackoutJsonArray = new JSONArray();
            for (Blackout blackout : blackoutList) {
                blackoutJsonArray.put(CalendarResource.blackoutToJSON(blackout));
            }
            result.put("blackouts", blackoutJsonArray);
        }
        return result;
    }

    /**
     * Builds the same builder a real run would and wraps it in an ApplicationProcessRequest that
     * is never submitted, returning the configuration changes it would cause. Building it still
     * locks the version property sheet definitions and, for a recurring scheduled body, creates
     * the recurring calendar entry.
     */
    @PUT
    @Path("/{applicationId}/previewProcessPropertyChanges")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONArray previewProcessRequestPropertyChanges(
        @PathParam("applicationId") ApplicationParam applicationParam, String input)
        throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        ApplicationProcessRequestBuilder builder = createProcessBuilderFromJSON(applicationParam, submittedJson, new Date());

        ApplicationProcessRequest request = new ApplicationProcessRequest(builder, null);
        return new ApplicationProcessRequestResource().getProcessConfigurationChanges(
            new ApplicationProcessRequestParam(request));
    }

    /**
     * Turns a run request body into an ApplicationProcessRequestBuilder. It validates the
     * environment id, the process and its activity graph, resolves version selections, schedules
     * recurrence if asked, checks required properties, and only then creates the builder, so any
     * failure leaves no builder behind.
     */
    protected ApplicationProcessRequestBuilder createProcessBuilderFromJSON(ApplicationParam applicationParam,
                                                                        JSONObject json, Date submittedDate) throws Exception {

        Application application = applicationParam.getValue();

        String description = JSONUtilities.getStringFromJsonObject(json, "description");

        // An absent onlyChanged key defaults to true; a present key is true only for a JSON true,
        // so false or null both give false.
        Boolean onlyChanged = JSONUtilities.getBooleanFromJsonObject(json, "onlyChanged");
        onlyChanged = Boolean.TRUE.equals(onlyChanged);
        if (!json.has("onlyChanged")) {
            onlyChanged = true;
        }

        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(json, "environmentId");
        Check.nonNull(environmentId, "environmentId");
        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);

        UUID applicationProcessId = JSONUtilities.getUUIDFromJsonObject(json, "applicationProcessId");
        Check.nonNull(applicationProcessId, "applicationProcessId");

        // The process is looked up by id together with the application, so a process id from
        // another application is not found and ends in the null check below.
        ApplicationProcess applicationProcess = getApplicationProcessFactory().getApplicationProcessForIdAndTemplate(
            application, applicationProcessId);

        if (applicationProcess == null) {
            throw new TranslatableException(
                "Application process is null and cannot be run.  Try pressing create again.");
        }

        if (applicationProcess.getActivityGraph() == null) {
            throw new TranslatableException("Application process %s has no activity graph, and cannot be run.",
                applicationProcess.getName());
        }

        if (applicationProcess.getActivityGraph().getRootActivity() == null) {
            throw new TranslatableException("Application process %s has no activity, and cannot be run.",
                applicationProcess.getName());
        }

        // The snapshot is optional; when absent, version selectors are built with a null snapshot.
        UUID snapshotId = JSONUtilities.getUUIDFromJsonObject(json, "snapshotId");
        Snapshot snapshot = null;
        if (snapshotId != null) {
            snapshot = getSnapshotFactory().getSnapshotForId(snapshotId);
        }

        List<VersionMapping> versionMappingList = new ArrayList<VersionMapping>();
        List<VersionSelector> versionSelectorList = new ArrayList<VersionSelector>();

        //versions can be either:
        //-an object with entries of the format { component: versionSelector }
        //-an object with entries of the format { component: [ version, ... ] }
        //-an array with entries of the format [ { componentId: component, versionSelector: versionSelector } ]
        JSONObject submittedVersionsObject = JSONUtilities.getJsonObjectFromJsonObject(json, "versions");
        JSONArray submittedVersionsArray = JSONUtilities.getJsonArrayFromJsonObject(json, "versions");
        // versions must be either an object or an array; a value read successfully as both is
        // rejected outright.
        if (submittedVersionsObject != null && submittedVersionsArray != null) {
            throw new RuntimeException("Attempting to build an application process request failed because the submitted versions JSON claims to be both a JSONArray and a JSONObject.");
        }

        Set<Version> fullVersionSet = new HashSet<Version>();

        // Object form: each key is a component id or name. A string value is a version selector
        // resolved by addVersionSelectorToMappings; an array value lists version ids or names,
        // each becoming both a direct mapping and a selector of the form version/<id>. For example
        // {"web": ["1.0"]} adds one mapping for version 1.0 and the selector version/<that
        // version's id>.
        if (submittedVersionsObject != null) {
            //iterate over the component keys
            Iterator<String> keys = submittedVersionsObject.keys();
            while (keys.hasNext()) {
                String componentIdOrName = keys.next();
                JSONArray versions = submittedVersionsObject.optJSONArray(componentIdOrName);
                if (versions == null) {
                    String selector = submittedVersionsObject.getString(componentIdOrName);
                    Component component;
                    ComponentParam cp = new ComponentParam(componentIdOrName);
                    component = cp.getValue();
                    fullVersionSet.addAll(addVersionSelectorToMappings(environment, snapshot, versionMappingList,
                            versionSelectorList, selector, component));
                }
                else {
                    List<Version> versionList = new ArrayList<Version>();
                    for (int j = 0; j < versions.length(); j++) {
                        String versionIdOrName = versions.getString(j);
                        VersionParam vp = new VersionParam(versionIdOrName);
                        Version version = vp.getValue();
                        versionList.add(version);
                    }
                    fullVersionSet.addAll(versionList);
                    for (Version version : versionList) {
                        versionMappingList.add(new VersionMappingImpl(version));
                        VersionSelector selector = new VersionSelector(environment, snapshot, version.getComponent(),
                                "version/" + version.getId().toString(), null);
                        versionSelectorList.add(selector);
                    }
                }
            }
        }
        else if (submittedVersionsArray != null) {
            // Array form: each entry names a component by componentId and a versionSelector
            // string, resolved the same way as the string values of the object form.
            for (int i = 0; i < submittedVersionsArray.length(); i++) {
                JSONObject versionEntry = submittedVersionsArray.getJSONObject(i);
                String versionSelector = JSONUtilities.getStringFromJsonObject(versionEntry, "versionSelector");
                UUID componentId = JSONUtilities.getUUIDFromJsonObject(versionEntry, "componentId");
                Component component = getComponentFactory().getComponentForId(componentId);
                fullVersionSet.addAll(addVersionSelectorToMappings(environment, snapshot, versionMappingList, versionSelectorList,
                        versionSelector, component));
            }
        }

        //lock the property sheet definitions of all versions used in this deployment
        FactoryLookup.getVersionFactory().lockVersionPropSheetDefsForDeployment(fullVersionSet);

        Long dateMilliseconds = JSONUtilities.getLongFromJsonObject(json, "date");
        Date date = null;
        String recurrencePattern = null;
        // A date makes the request scheduled: the concrete version mappings are dropped and only
        // the selectors are kept. An immediate request keeps the mappings and drops the selectors,
        // so the builder receives one list filled and the other empty.
        if (dateMilliseconds != null) {
            date = new Date(dateMilliseconds);
            Boolean recurring = JSONUtilities.getBooleanFromJsonObject(json, "recurring");
            recurring = Boolean.TRUE.equals(recurring);
            // A recurring request is also recorded as a recurring calendar entry on both the
            // application's and the environment's calendars. The stored event JSON is a copy of
            // the body with applicationId, userId, event_type_name Deployment and recurring forced
            // to false.
            if (recurring) {
                recurrencePattern = JSONUtilities.getStringFromJsonObject(json, "recurrencePattern");

                JSONObject recurringEventJson = new JSONObject(json.toString());
                recurringEventJson.put("applicationId", application.getId());
                recurringEventJson.put("userId", UserLookup.getUser().getId());
                recurringEventJson.put("recurring", false);
                recurringEventJson.put("event_type_name", "Deployment");

                List<Calendar> affectedCalendars = new ArrayList<Calendar>();
                affectedCalendars.add(application.getCalendar());
                affectedCalendars.add(environment.getCalendar());

                Calendar[] calendarArray = affectedCalendars.toArray(new Calendar[affectedCalendars.size()]);
                getCalendarFactory().createRecurringEntry(description, date,
                        recurringEventJson.toString(), recurrencePattern, calendarArray);

            }
            versionMappingList.clear();
        }
        else {
            versionSelectorList.clear();
        }

        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(json, "properties");
        // Required process properties are checked before the builder exists, so a missing value
        // fails the request with the list of missing names.
        assertRequiredPropertiesFilled(applicationProcess, properties);
        ApplicationProcessRequestBuilder builder = applicationProcess.createApplicationProcessRequestBuilder(
            properties,
            snapshot,
            environment,
            versionMappingList,
            versionSelectorList,
            onlyChanged,
            date,
            recurrencePattern,
            description);
        builder.setSubmittedDate(submittedDate);

        return builder;
    }

    /**
     * Asks the process factory which required properties are absent from the given JSON and fails
     * if any are; missing names a and b produce the message suffix a, b.
     */
    void assertRequiredPropertiesFilled(ApplicationProcess applicationProcess, JSONObject givenProperties) throws Exception {
        List<String> missingProperties = getApplicationProcessFactory().getMissingRequiredProcessProperties(
                applicationProcess, givenProperties);

        if (!missingProperties.isEmpty()) {
            throw new TranslatableException("Application process %s is missing required fields: %s",
                applicationProcess.getName(), StringUtils.join(missingProperties, ", "));
        }
    }

    /**
     * Resolves a selector once for the request: the selector itself goes on the selector list,
     * each version it resolves to right now becomes a direct mapping, and those versions are
     * returned so the caller can lock their property sheet definitions.
     */
    private Collection<Version> addVersionSelectorToMappings(Environment environment, Snapshot snapshot, List<VersionMapping> versionMappingList,
                                               List<VersionSelector> versionSelectorList, String versionSelector, Component component) {
        VersionSelector selector = new VersionSelector(environment, snapshot, component, versionSelector, null);
        versionSelectorList.add(selector);
        List<Version> selectorVersions = selector.getVersionList();
        for (Version version : selectorVersions) {
            versionMappingList.add(new VersionMappingImpl(version));
        }
        return selectorVersions;
    }


    /**
     * Checks, in order, that the user may execute the application process, every component process
     * it runs, and that a required approval process has at least one approval; only then is the
     * request handed to the deploy service. The returned object holds the root request id.
     */
    public JSONObject submitApplicationProcessRequest(ApplicationProcessRequestBuilder builder)
        throws Exception {
        Environment environment = builder.getEnvironment();
        ApplicationProcess applicationProcess = builder.getApplicationProcess();

        RoleFactory roleFactory = SecurityConfiguration.getRoleFactory();
        // A deleted required role gets its own message, because the normal message below reads the
        // role's name and a missing role has none.
        if (!applicationProcess.userCanExecute(environment)) {
        	Role requiredRole = roleFactory.getRoleById(applicationProcess.getRequiredRoleId());

        	// The role could be null if it has been deleted out from under the process
        	if (requiredRole == null) {
        		throw new TranslatableException("The required role for the application process %s has been deleted." +
        				" The process configuration must be updated before the process can be run.", applicationProcess
        				.getName());
        	}
            throw new TranslatableException("Running the Application Process: %s requires the Role: %s",
                applicationProcess.getName(), roleFactory.getRoleById(applicationProcess.getRequiredRoleId()).getName());
        }
        Activity root = applicationProcess.getActivityGraph().getRootActivity();
        if (root != null) {
            // Each RunComponentProcessActivity in the graph is checked against the latest version
            // of its component process on its configured component, so one step the user may not
            // run rejects the whole request before submission; an activity whose component process
            // is not found is skipped.
            List<Activity> iteratorActivities = root.getDescendantsWithClass(RunComponentProcessActivity.class);
            for (Activity rawActivity : iteratorActivities) {
            	RunComponentProcessActivity compProcActivity = (RunComponentProcessActivity) rawActivity;

            	ComponentProcess componentProcess = compProcActivity.getComponentProcessLatestVersion();
            	if (componentProcess != null) {
            		if (!componentProcess.userCanExecute(compProcActivity.getConfiguredComponent())) {
                    	Role requiredRole = roleFactory.getRoleById(componentProcess.getRequiredRoleId());

                    	// The role could be null if it has been deleted out from under the process
                    	if (requiredRole == null) {
                    		throw new TranslatableException("The required role for the component process %s has been deleted." +
                    				" The process configuration must be updated before the process can be run.", componentProcess
                    				.getName());
                    	}
                        throw new TranslatableException("Running the Component Process: %s requires the Role: %s",
                                componentProcess.getName(), requiredRole.getName());
                    }
            	}
            }
        }

        // Approvals are only checked when the environment requires them and this process is not
        // exempt; an approval process whose graph has no root activity has no approvals and blocks
        // the run.
        if (environment.isRequireApprovals()) {
            if (!environment.getExemptProcesses().contains(applicationProcess)) {
                ApprovalProcess approvalProcess = environment.getApprovalProcess();
                VersionedActivityGraph activityGraph = (VersionedActivityGraph) approvalProcess.getActivityGraph();
                Activity rootActivity = activityGraph.getRootActivity();
                if (rootActivity == null) {
                    throw new TranslatableException(
                            "There are no approvals added to the approval process for this environment.");
                }
            }
        }

        DeploymentRequest request;
        try {
            request = DeployService.getInstance().submitDeploymentRequest(builder);
        } catch (UCDLicenseException e) {
            throw new UIException(e.getMessage(), e);
        }
        catch (SecurityException e) {
            if (log.isDebugEnabled()) {
                log.debug("User had insufficient permissions to execute process", e);
            }
            throw new TranslatableException("User has insufficient permissions to execute process.", e)
                .setStatus(Response.Status.FORBIDDEN.getStatusCode());
        } catch (RuntimeException e) {
            throw new UIException(e.getMessage(), e);
        }
        JSONObject result = new JSONObject();
        result.put("requestId", request.getRootRequest().getId());
        return result;
    }

    /**
     * Lookup used by the secured base class to resolve an id to the application it protects.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        Application application = getApplicationFactory().getApplicationForId(id);
        return application;
    }

    /**
     * Pretty-prints the EXPORT JSON with 4-space indentation and sends it as a download. The
     * Content-disposition header carries a URL-encoded filename and a filename* parameter with the
     * UTF-8 charset, so names outside ASCII keep their characters.
     */
    @GET
    @Path("/{applicationId}/export")
    @Produces({MediaType.APPLICATION_JSON})
    public Response exportApplication(@PathParam("applicationId") ApplicationParam appParam)
        throws Exception {
        Application app = appParam.getValue();

        JSONObject result = toJSON(app, JSONOutputType.EXPORT);
        String stringResult = result.toString(4);
        String fileName = ImportExportHelper.getValidFileName(result.getString("name"));

        ResponseBuilder builder = Response.ok(stringResult)
            .header("Pragma", "public")
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition", "attachment; filename=\"" + URLEncoder.encode(fileName, "UTF-8") +
                        ".json\"" + "; filename*=UTF-8''" + URLEncoder.encode(fileName + ".json", "UTF-8"));
        return builder.build();
    }

    /**
     * Builds a zip in a temporary file with this layout at the root: <name>.json holding the
     * EXPORT JSON plus snapshots and plugin JSON, automationPlugins/ and sourceConfigPlugins/ with
     * the plugin files, and one <versionName>-<versionId>/ folder per exported version.
     * extractApplicationImportZip reads exactly this layout back.
     */
    @GET
    @Path("/{applicationId}/exportWithArtifacts")
    @Produces({ "application/octet-stream" })
    public Response exportApplicationWithArtifacts(@PathParam("applicationId") ApplicationParam appParam,
            @QueryParam("snapshotIds") String snapshotIdsString) throws Exception {
        Application app = appParam.getValue();

        ZipArchiveOutputStream zip = null;
        File applicationArchive = null;
        String fileName = app.getName();
        try {
            List<Snapshot> snapshotsToExport = new ArrayList<Snapshot>();
            // snapshotIds is an optional comma-separated list of UUIDs, such as a,b; when it is
            // empty only the application JSON and plugins are exported.
            if (!StringUtils.isEmpty(snapshotIdsString)) {
                String[] snapshotIds = snapshotIdsString.split(",");

                for (String snapshotId : snapshotIds) {
                    Snapshot s = getSnapshotFactory().getSnapshotForId(UUID.fromString(snapshotId));
                    snapshotsToExport.add(s);
                }
            }

            // use the snapshot name for the .zip filename if one snapshot was selected
            if (snapshotsToExport.size() == 1) {
                fileName = snapshotsToExport.get(0).getName();
            }

            log.debug("Creating the zip archive...");
            fileName = ImportExportHelper.getValidFileName(fileName);
            // The archive goes to a temporary file rather than memory; that file becomes the
            // response entity after the stream is closed.
            applicationArchive = getFileFactory().createTempFile(fileName + "_artifacts", ".zip");
            zip = getFileFactory().createZipArchiveOutputStream(applicationArchive);
            zip.setMethod(ZipArchiveOutputStream.DEFLATED);
            zip.setLevel(Deflater.BEST_COMPRESSION);

            //Write the artifacts to the archive
            // get automation plugins while fetching the json
            Set<AutomationPlugin> automationPlugins = getAutomationPluginsUsedForApplication(app);
            // Both plugin sets are computed once and used twice, for the plugin JSON and for the
            // files copied below, so the two always list the same plugins.
            Set<SourceConfigPlugin> scPlugins = getSourceConfigPluginsUsedForApplication(app);

            JSONObject applicationJson = toJSON(app, JSONOutputType.EXPORT);
            JSONArray snapshots = SnapshotResource.getInstance().toJSON(snapshotsToExport,
                JSONOutputType.EXPORT);
            JSONArray automationPluginsJson = new AutomationPluginResource().toJSON(automationPlugins, ALL);
            JSONArray sourceConfigPluginsJson = new SourceConfigPluginResource().toJSON(scPlugins, ALL);

            applicationJson.put("snapshots", snapshots);
            applicationJson.put("automationPlugins", automationPluginsJson);
            applicationJson.put("sourceConfigPlugins", sourceConfigPluginsJson);

            String stringResult = applicationJson.toString(4);
            // The JSON entry sits at the archive root and is the only .json file there, which the
            // import side requires.
            zip.putArchiveEntry(new ZipArchiveEntry(fileName + ".json"));
            byte[] bytes = stringResult.getBytes(IO.utf8());
            zip.write(bytes, 0, bytes.length);
            zip.closeArchiveEntry();
            log.debug("Wrote the JSON file to the archive");

            String pluginFolderPrefix = "automationPlugins" + ZIP_ENTRY_FILE_SEPARATOR;
            // The folder entry is written even when no automation plugins follow, so the archive
            // always contains the directory.
            zip.putArchiveEntry(new ZipArchiveEntry(pluginFolderPrefix));
            zip.closeArchiveEntry();
            File basePluginDir = Plugin.getPluginDir();
            // add the plugin files to the archive.
            for (AutomationPlugin automationPlugin : automationPlugins) {
                // Each plugin file is found in the shared plugin directory by the name
                // Plugin.getPluginFileName builds from the plugin id and version, and copied under
                // the same name into the archive folder.
                String pluginFileName = Plugin.getPluginFileName(
                        automationPlugin.getPluginId(), automationPlugin.getPluginVersion());
                zip.putArchiveEntry(new ZipArchiveEntry(pluginFolderPrefix + pluginFileName));
                File pluginFile = getFileFactory().createFile(basePluginDir, pluginFileName);
                FileInputStream pluginFileStream = getFileFactory().createFileInputStream(pluginFile);
                IOUtils.copy(pluginFileStream, zip);
                pluginFileStream.close();
                zip.closeArchiveEntry();
            }

            String scPluginFolderPrefix = "sourceConfigPlugins" + ZIP_ENTRY_FILE_SEPARATOR;
            zip.putArchiveEntry(new ZipArchiveEntry(scPluginFolderPrefix));
            zip.closeArchiveEntry();
            for (SourceConfigPlugin sourceConfigPlugin : scPlugins) {
                String pluginFileName = Plugin.getPluginFileName(
                        sourceConfigPlugin.getPluginId(), sourceConfigPlugin.getPluginVersion());
                zip.putArchiveEntry(new ZipArchiveEntry(scPluginFolderPrefix + pluginFileName));
                File pluginFile = getFileFactory().createFile(basePluginDir, pluginFileName);
                FileInputStream pluginFileStream = getFileFactory().createFileInputStream(pluginFile);
                IOUtils.copy(pluginFileStream, zip);
                pluginFileStream.close();
                zip.closeArchiveEntry();
            }

            // write the artifacts of each version under version_name-versionId/
            log.debug("Adding version artifact files...");
            // Snapshots can share versions; the set keeps each version once, so its artifacts are
            // written into a single folder.
            Set<Version> versionsToExport = new HashSet<Version>();
            for (Snapshot snapshot : snapshotsToExport) {
                for (Version version : snapshot.getVersionList()) {
                    if (!versionsToExport.contains(version)) {
                        versionsToExport.add(version);
                    }
                }
            }
            for (Version version : versionsToExport) {
                log.debug("Adding artifacts for version " + version.getName() + "...");
                // A version named 1.0 with id U gets the folder 1.0-U/; the id keeps two versions
                // with the same name from colliding.
                String versionFolderPath = version.getName() + "-" + version.getId() + ZIP_ENTRY_FILE_SEPARATOR;
                zip.putArchiveEntry(new ZipArchiveEntry(versionFolderPath));
                zip.closeArchiveEntry();
                addVersionArtifactFiles(zip, versionFolderPath, version);
                log.debug("Completed " + version.getName());
            }
        }
        finally {
            log.debug("Closing the output stream.");
            // The zip is closed in finally so the temp file is complete before the response is
            // built, and the stream is released even when writing fails.
            if (zip != null) {
                zip.close();
            }
        }

        log.debug("Finished archive, building response");

        ResponseBuilder builder = Response.ok(applicationArchive, MediaType.APPLICATION_OCTET_STREAM_TYPE)
            .header("Pragma", "public")
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition", "attachment; filename=\"" +
                URLEncoder.encode(fileName, "UTF-8") + "_artifacts.zip\"" +
                "; filename*=UTF-8''" + URLEncoder.encode(fileName + "_artifacts.zip", "UTF-8"));

        Response result = builder.build();
        return result;
    }

    /**
     * Strips every trailing separator, turning 1.0-U/ into 1.0-U, then asks the artifact service
     * to add the version's artifact set under that prefix. A FileNotFoundException means the
     * version has no stored artifacts; it is logged at debug level and the version folder stays
     * empty.
     */
    private void addVersionArtifactFiles(ZipArchiveOutputStream zos, String pathPrefix, Version version)
        throws IOException {
        while (pathPrefix.endsWith(ZIP_ENTRY_FILE_SEPARATOR)) {
            pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
        }

        CodestationService cs = CodestationServiceLookup.get();

        try {
            cs.addToZip(version.getId(), zos, pathPrefix);
        }
        catch (FileNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debug("Missing artifacts: artifactSetId=" + version.getId());
            }
            // ignore, no artifacts
        }
    }

    /**
     * ids is a comma-separated list of application UUIDs, for example a,b; a malformed id makes
     * UUID.fromString throw. The download name gets 8 random alphanumeric characters, such as
     * applications-x7K2p9Qa.json.
     */
    @GET
    @Path("/export")
    @Produces({MediaType.APPLICATION_JSON})
    public Response exportApplications(@QueryParam("ids") String idsString)
        throws Exception {
        List<Application> applications = new ArrayList<Application>();

        String[] tmpIds = idsString.split(",");
        List<UUID> ids = new ArrayList<UUID>();
        for (String tmpId: tmpIds) {
            UUID id = UUID.fromString(tmpId);
            ids.add(id);
        }

        applications.addAll(getApplicationFactory().getManyApplications(ids));
        JSONArray result = toJSON(applications, EXPORT);

        String fileName = "applications-" + RandomStringUtils.randomAlphanumeric(8) + ".json";
        ResponseBuilder builder = Response.ok(result.toString(4))
            .header("Pragma", "public")
            .header("Content-type", MediaType.APPLICATION_JSON)
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition", "attachment; filename=\"" + fileName + "\"" +
                "; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8"));

        return builder.build();
    }

    /**
     * Imports a single uploaded JSON file that must not match an existing application. The result
     * is wrapped in a textarea element; on failure handleImportError throws a
     * TextareaWrappedException carrying the error JSON.
     */
    @POST
    @Path("/import")
    @Consumes({ MediaType.MULTIPART_FORM_DATA })
    @Produces({ MediaType.TEXT_HTML })
    public String importApplication(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("appTempUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @QueryParam("compTempUpgradeType") ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType resourceTemplateUpgradeType)
            throws Exception {
        return "<textarea>" + importOrUpgradeApplications(input, fileDetail, type, compTempUpgradeType, appTempUpgradeType,
    			processUpgradeType, resourceTemplateUpgradeType, false) + "</textarea>";
    }

    /**
     * Reads the multipart request directly and imports every non-form-field item as a zip; result
     * keeps only the last file's outcome. Any failure, including a non-multipart request, goes
     * through handleImportError, which always throws.
     */
    @POST
    @Path("/importWithArtifacts")
    @Produces({ MediaType.TEXT_HTML })
    public String importApplicationWithArtifacts(@Context HttpServletRequest request,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("appTempUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @QueryParam("compTempUpgradeType") ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType resTempUpType)
                    throws Exception {
        log.debug("Importing with artifacts...");

        String result = "";

        try {
            // then we need to parse the multipart data
            if (!ServletFileUpload.isMultipartContent(request)) {
                throw new TranslatableException("Unsupported media type");
            }
            // Create a new file upload handler
            ServletFileUpload fileUpload = getFileFactory().createServletFileUpload();

            // Parse the request
            FileItemIterator items = fileUpload.getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                if (!item.isFormField()) {
                    String fileName = item.getName();

                    // Process the uploaded item
                    InputStream inputStream = item.openStream();

                    result = importOrUpgradeWithArtifacts(inputStream, fileName, type, appTempUpgradeType, compTempUpgradeType,
                            processUpgradeType, resTempUpType, false);
                }
            }
        }
        catch (Exception e) {
            handleImportError(new JSONObject(), e);
        }

        return "<textarea>" + result + "</textarea>";
    }


    /**
     * Same as importApplicationWithArtifacts but with the upgrade flag set, so the application
     * must already exist.
     */
    @POST
    @Path("/upgradeWithArtifacts")
    @Produces({MediaType.TEXT_HTML})
    public String upgradeApplicationWithArtifacts(@Context HttpServletRequest request,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("appTempUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @QueryParam("compTempUpgradeType") ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType resourceTemplateUpgradeType)
                    throws Exception {
        String result = "";

        try {
            // then we need to parse the multipart data
            if (!ServletFileUpload.isMultipartContent(request)) {
                throw new TranslatableException("Unsupported media type");
            }
            // Create a new file upload handler
            ServletFileUpload fileUpload = getFileFactory().createServletFileUpload();

            // Parse the request
            FileItemIterator items = fileUpload.getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                if (!item.isFormField()) {
                    String fileName = item.getName();

                    // Process the uploaded item
                    InputStream inputStream = item.openStream();
                    result = importOrUpgradeWithArtifacts(inputStream, fileName, type, appTempUpgradeType, compTempUpgradeType,
                            processUpgradeType, resourceTemplateUpgradeType, true);
                }
            }
        }
        catch (Exception e) {
            handleImportError(new JSONObject(), e);
        }

        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Requires a file name ending in .zip, extracts it into a new java.io.tmpdir/<random UUID>
     * folder, checks that every encrypted value can be decrypted, and imports with artifacts
     * enabled. The temp folder is deleted in finally whether the import succeeds or fails; JSON
     * errors are reported as Bad JSON Format.
     */
    private String importOrUpgradeWithArtifacts(InputStream inputStream, String name, ComponentUpgradeType upgradeType,
            ApplicationTemplateUpgradeType appTempUpgradeType,
            ComponentTemplateUpgradeType compTempUpgradeType,
            ProcessUpgradeType processUpgradeType,
            ResourceTemplateUpgradeType resTempUpgradeType, boolean isUpgrade)
                    throws Exception {

        JSONObject result = new JSONObject();

        log.debug("Importing application with artifacts...");
        if (!name.endsWith(".zip")) {
            throw new TranslatableException("Expecting a zip file containing the application information and artifacts.");
        }

        try {
            File tempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            try {
                ExtractionResult extractResult = extractApplicationImportZip(inputStream, tempDir);

                JSONObject appJson = new JSONObject(extractResult.appJson);
                ImportExportHelper.assertAllValuesCanBeDecrypted(appJson);

                result = importApplicationFromJSON(appJson, isUpgrade, upgradeType,
                    compTempUpgradeType, appTempUpgradeType, processUpgradeType,
                    resTempUpgradeType, true, extractResult.versionDirs, extractResult.sourcePluginDir,
                    extractResult.automationPluginDir);
                result.put("status", "ok");
            }
            finally {
                IO.delete(tempDir);
            }
        }
        catch(JSONException e) {
            handleImportError(result, new TranslatableException("Bad JSON Format", e));
        }
        catch(Exception e) {
            handleImportError(result, e);
        }
        finally {
            log.debug("Closing the zip stream and removing temporary files.");
        }

        return result.toString(4);
    }


    /**
     * Accepts either a JSON array of applications or a single application object. The array parse
     * is tried first; if it fails, appsJson stays null and the object parse below runs. An array
     * import answers with an applications list, a single import with that application's JSON, each
     * with status ok.
     */
    private String importOrUpgradeApplications(String inputJson,
            FormDataContentDisposition fileDetail,
            ComponentUpgradeType type,
            ComponentResource.ComponentTemplateUpgradeType componentTemplateUpgradeType,
            ApplicationTemplateUpgradeType applicationTemplateUpgradeType,
            ProcessUpgradeType processUpgradeType,
            ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType, boolean doUpgrade)
            throws Exception {
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();
        JSONArray appsJson = null;
        JSONObject appJson = null;
        try {
            appsJson = new JSONArray(inputJson);
            ImportExportHelper.assertAllValuesCanBeDecrypted(appsJson);
            for (int i = 0; i < appsJson.length(); i++) {
                JSONObject imported = importApplicationFromJSON(appsJson.getJSONObject(i), doUpgrade, type,
                        applicationTemplateUpgradeType, componentTemplateUpgradeType, processUpgradeType,
                        resourceTemplateUpgradeType);
                resultArray.put(imported);
            }
            result.put("applications", resultArray);
            result.put("status", "ok");
        }
        catch (JSONException e) {
            // appsJson is non-null only when the array itself parsed, so this JSONException came
            // from a later step and is a real error; a failed array parse falls through to the
            // object attempt.
            if (appsJson != null) {
                handleImportError(result, new TranslatableException("Bad JSON format", e));
            }
            //Unable to create JSONArray from inputJson, so it is probably a JSONObject instead.
            //Do not throw error, that will get caught in a separate block below.
        }
        catch(Exception e) {
            handleImportError(result, e);
        }

        if (appsJson == null) {
            try {
                appJson = new JSONObject(inputJson);
                ImportExportHelper.assertAllValuesCanBeDecrypted(appJson);
                result = importApplicationFromJSON(appJson, doUpgrade, type,
                    applicationTemplateUpgradeType, componentTemplateUpgradeType,
                    processUpgradeType, resourceTemplateUpgradeType);
                result.put("status", "ok");
            }
            catch(JSONException e) {
                handleImportError(result, new TranslatableException("Bad JSON format", e));
            }
            catch(Exception e) {
                handleImportError(result, e);
            }
        }
        
        return result.toString(4);
    }

    /**
     * Always throws: a TextareaWrappedException is rethrown as is so it is not wrapped twice; any
     * other exception marks result failed, records its message, or a translated text built from
     * toString when the message is null, logs it, and throws a TextareaWrappedException holding
     * the result JSON.
     */
    private void handleImportError(JSONObject result, Exception e) throws Exception {
        //the error is returned wrapped in a textarea, as a TextareaWrappedException
        if (e instanceof TextareaWrappedException) { //do not re-wrap , just throw the exception again
            throw e;
        }
        
        result.put("status", "failed");
        if(e.getMessage() == null ) {
            result.put("error", TranslateUtil.getInstance().getValue("An Exception occurred: %s", e.toString()));
        }
        else {
            result.put("error", e.getMessage());
        }
        log.error(e.getMessage(), e);

        throw new TextareaWrappedException(result.toString(), e);
    }

    /**
     * Upgrade counterpart of importApplication: the same single JSON upload, but each named
     * application must already exist.
     */
    @POST
    @Path("/upgrade")
    @Consumes({ MediaType.MULTIPART_FORM_DATA })
    @Produces({ MediaType.TEXT_HTML })
    public String upgradeApplication(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("appTempUpgradeType") ApplicationTemplateUpgradeType appTempUpgradeType,
            @QueryParam("compTempUpgradeType") ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType,
            @QueryParam("resourceTemplateUpgradeType") ResourceTemplateUpgradeType resTempUpType)
            throws Exception {
        return "<textarea>" + importOrUpgradeApplications(input, fileDetail, type, compTempUpgradeType, appTempUpgradeType, 
			processUpgradeType, resTempUpType, true) + "</textarea>";
    }

    /**
     * For every active environment and every active version of the component, merges the desired
     * inventory entries into time ranges for a timeline. entryDelay is 10000 ms, that is 10
     * seconds.
     */
    @GET
    @Path("/{applicationId}/versionHistory/{componentId}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getVersionHistoryForEnvironment(
            @PathParam("applicationId") ApplicationParam applicationParam, @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        Integer entryDelay = 10000; // Milliseconds, used for timeline composition purposes
        
        Application application = applicationParam.getValue();
        Component component = componentParam.getValue();

        JSONArray result = new JSONArray();
        List<Version> versions = component.getActiveVersionList();

        for (Environment environment : application.getActiveEnvironmentList()) {
            JSONObject environmentJson = new EnvironmentResource().toJSON(environment);
            JSONArray versionHistoryJson = new JSONArray();

            for (Version version : versions) {
                List<DesiredInventoryEntry> entries = getDeployInventoryFactory()
                        .getDesiredEntriesForVersionAndEnvironment(environment.getId().toString(),
                                version.getId().toString());
                JSONArray history = new JSONArray();
                JSONObject versionJson = new JSONObject();
                for (DesiredInventoryEntry entry : entries) {
                    Date startDate = new Date(entry.getDateCreated());
                    boolean placed = false;
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject oldEntry = history.getJSONObject(i);
                        // An entry joins an existing range when it was created less than 10 s
                        // after that range's end, or on the same calendar day; the range end then
                        // becomes the entry's ghosted date. With a range ending at 1000 and an
                        // entry created at 8000, 8000 - 1000 = 7000 < 10000, so they merge.
                        if ((entry.getDateCreated() - oldEntry.getLong("end")) < entryDelay ||
                                DateUtils.isSameDay(startDate, new Date(oldEntry.getLong("end")))) {
                            oldEntry.put("end", entry.getGhostedDate());
                            placed = true;
                        }
                    }

                    // An entry that joined no range starts a new one from its creation date to its
                    // ghosted date.
                    if (!placed) {
                        JSONObject newEntry = new JSONObject();
                        newEntry.put("start", entry.getDateCreated());
                        newEntry.put("end", entry.getGhostedDate());
                        history.put(newEntry);
                    }

                }
                versionJson.put("name", version.getName());
                versionJson.put("history", history);
                versionHistoryJson.put(versionJson);
            }
            environmentJson.put("history",  versionHistoryJson);
            result.put(environmentJson);
        }
        return result;
    }

    
    /**
     * Import without artifacts. Its parameter order puts the application template type before the
     * component template type; the eleven-argument overload takes them in the opposite order, and
     * this method swaps them when delegating.
     */
    public JSONObject importApplicationFromJSON(
            JSONObject submittedJson,
            boolean isUpgrade,
            ComponentUpgradeType upgradeType,
            ApplicationTemplateUpgradeType appTempUpgradeType,
            ComponentTemplateUpgradeType compTempUpgradeType,
            ProcessUpgradeType processUpgradeType,
            ResourceTemplateUpgradeType resTempUpgradeType) throws Exception {
    	return importApplicationFromJSON(submittedJson, isUpgrade, upgradeType,
    			compTempUpgradeType, appTempUpgradeType, processUpgradeType,
    			resTempUpgradeType, false, null, null, null);
    }

    /**
     * Imports or upgrades one application from export JSON in a fixed order: template,
     * application, team mappings, properties, plugins, generic processes, components, application
     * processes, statuses, environments, snapshots and tags. Application processes come after the
     * components, and component renames are written back into submittedJson before later steps
     * read it. The application's BASIC JSON is returned.
     */
    public JSONObject importApplicationFromJSON(
            JSONObject submittedJson, boolean isUpgrade,
            ComponentUpgradeType upgradeType,
            ComponentTemplateUpgradeType compTempUpgradeType,
            ApplicationTemplateUpgradeType appTempUpgradeType,
            ProcessUpgradeType processUpgradeType,
            ResourceTemplateUpgradeType resourceTempUpgradeType,
            boolean importArtifacts,
            List<File> versionEntries, File sourcePluginDir, File automationPluginDir)
            throws Exception {

        JSONObject result = null;

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        Application app = null;
        SecurityUser user = UserLookup.getUser();
        // The name lookup runs as the system user so an application the caller cannot read still
        // counts as existing; the caller is restored in finally.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
         	app = getApplicationFactory().getApplicationForName(name);
        } finally {
        	UserLookup.setUser(user);
        }

        // An import requires the name to be free and an upgrade requires it to exist; both cases
        // are checked before anything is created.
        if (app == null && isUpgrade) {
                throw new TranslatableException("Could not find existing application with name: %s", name);
        }
        if (app != null && !isUpgrade) {
            throw new TranslatableException("Application already exists with name: %s", name);
        }

        NotificationScheme notScheme = null;
        String notSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationSchemeName");
        // The scheme is matched by name on the target system; a named scheme that does not exist
        // fails the import, while an absent name clears the scheme.
        if (notSchemeName != null) {
            notScheme = getNotificationFactory().getNotificationSchemeForName(notSchemeName);
            if (notScheme == null) {
                throw new TranslatableException("Notification scheme with name %s not found.", notSchemeName);
            }
        }

        Boolean enforceCompleteSnapshots = JSONUtilities.getBooleanFromJsonObject(
                submittedJson, "enforceCompleteSnapshots");
        enforceCompleteSnapshots = Boolean.TRUE.equals(enforceCompleteSnapshots);

        ApplicationTemplate appTemp = null;
        JSONObject templateJson =
                JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "applicationTemplate");
        // The template is resolved by name first, and the chosen policy decides whether the JSON
        // is imported as a new template, applied as an upgrade, or ignored in favour of the
        // existing one.
        if (templateJson != null) {
            String appTempName = JSONUtilities.getStringFromJsonObject(templateJson, "name");

            appTemp = getApplicationTemplateFactory().restoreApplicationTemplateForName(appTempName);
            boolean currentTemplateExists = appTemp != null;

            switch (appTempUpgradeType) {
            case FAIL_IF_DOESNT_EXIST:
                if (!currentTemplateExists) {
                    throw new TranslatableException("Application Template with name %s does not exist", appTempName);
                }
                // The template must already exist, so the JSON is applied to it as an upgrade.
                appTemp = new ApplicationTemplateResource().importApplicationTemplate(templateJson,
                        processUpgradeType, resourceTempUpgradeType, true);
                break;

            case FAIL_IF_EXISTS:
                if (currentTemplateExists) {
                    throw new TranslatableException("Application Template with name %s exists", appTempName);
                }
                appTemp = new ApplicationTemplateResource().importApplicationTemplate(templateJson,
                        processUpgradeType, resourceTempUpgradeType, false);
                break;

            // A clashing name gets a 36-character UUID appended: Base becomes a 40-character name.
            // Only names over 219 characters are then cut, to 255.
            case CREATE_NEW_IF_EXISTS:
                if (currentTemplateExists) {
                    appTempName += UUID.randomUUID().toString();
                    appTempName = appTempName.substring(0, Math.min(appTempName.length(), 255));
                    templateJson.put("name", appTempName);
                }
                appTemp = new ApplicationTemplateResource().importApplicationTemplate(templateJson,
                        processUpgradeType, resourceTempUpgradeType, false);
                break;

            // Upgrades when the template exists and creates it otherwise; the last argument is
            // exactly the existence flag.
            case UPGRADE_IF_EXISTS:
                appTemp = new ApplicationTemplateResource().importApplicationTemplate(templateJson,
                        processUpgradeType, resourceTempUpgradeType, currentTemplateExists);
                break;

            // An existing template is kept untouched, with only a read check; the imported JSON is
            // used only when no template of that name exists.
            case USE_EXISTING_IF_EXISTS:
                if (!currentTemplateExists) {
                    appTemp = new ApplicationTemplateResource().importApplicationTemplate(templateJson,
                            processUpgradeType, resourceTempUpgradeType, false);
                } else {
                    appTemp.assertRead();
                }
                break;
            }
        }

        // A new application is created without or from the template; one created from a template
        // gets template version -1.
        if (!isUpgrade) {
            if (appTemp == null) {
                SecurityResource resource = getResourceFactory().createResourceForSecured(Application.class, name);
                app = getApplicationFactory().createApplication(name, resource);
            } else {
                SecurityResource resource = getResourceFactory().createResourceForSecured(Application.class, name, true);
                app = getApplicationFactory().createApplicationFromTemplate(name, appTemp, resource);
                app.setApplicationTemplateVersion(-1);
            }
        } else if (appTemp != null) {
            // An upgrade may not change the application's template; a mismatch raises
            // UnsupportedOperationException. An upgrade JSON without a template leaves the current
            // one in place.
            if (!appTemp.equals(app.getApplicationTemplate())) {
                throw new UnsupportedOperationException("Changing the template for an application is not supported");
            }
            app.setApplicationTemplate(appTemp);
            app.setApplicationTemplateVersion(-1);
        }

        // optJSONArray returns null for a missing key, so an export without teamMappings leaves
        // the mappings unchanged.
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if (teams != null) {
            saveTeamMappings(app, teams);
        }

        // Read access is asserted after creation and team mappings, once the application's teams
        // are in place.
        app.assertRead();

        app.setDescription(description);
        app.setNotificationScheme(notScheme);
        app.setEnforceCompleteSnapshots(enforceCompleteSnapshots);


        PropSheet propSheet = app.getPropSheet();
        JSONObject propSheetJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "propSheet");
        if (propSheetJson != null) {
              PropSheetResource.getInstance().importPropSheet(propSheet, propSheetJson);
        }


        // Importing the template-based property sheet additionally requires the Manage Properties
        // action.
        PropSheet templatePropSheet = app.getTemplatePropSheet();
        JSONObject templatePropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "templatePropSheet");
        if (templatePropSheetJson != null) {
            app.assertAction("Manage Properties");
            PropSheetResource.getInstance().importPropSheet(templatePropSheet, templatePropSheetJson);
        }

        // Plugins shipped in the archive are loaded one by one; a plugin that fails to load is
        // logged at debug level and the import continues without it.
        if (importArtifacts) {
            SourceConfigPluginResource sourcePluginRes = new SourceConfigPluginResource();

            if (sourcePluginDir != null) {
                for (File sourcePluginFile : sourcePluginDir.listFiles()) {
                    try {
                        sourcePluginRes.loadPlugin(sourcePluginFile);
                    }
                    catch (Exception e) {
                        log.debug("Encountered an exception trying to load a "
                                + " source config plugin on import: " + e.getMessage());
                    }
                }
            }

            AutomationPluginResource automationPluginRes = new AutomationPluginResource();

            if (automationPluginDir != null) {
                for (File automationPluginFile : automationPluginDir.listFiles()) {
                    try {
                        automationPluginRes.loadPlugin(automationPluginFile);
                    }
                    catch (Exception e) {
                        log.debug("Encountered an exception trying to load an automation plugin on import: "
                                + e.getMessage());
                    }
                }
            }
        }

        // Generic processes are imported before the components, using the process upgrade policy
        // and the whole application JSON.
        JSONArray genericProcArray = JSONUtilities
                .getJsonArrayFromJsonObject(submittedJson, "genericProcesses");
        if (genericProcArray != null) {
            for (int i = 0; i < genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                ProcessResource.getInstance().importProcessForUpgradeType(processUpgradeType, genericProcObject, submittedJson);
            }
        }

        // Maps each component template name from the JSON to the name it got on import. If the
        // first component with template T creates T plus a UUID suffix, later components using T
        // are switched to USE_EXISTING_IF_EXISTS and pointed at the new name, so T is imported
        // once.
        Map<String, String> compTemplateNameChanges = new HashMap<String, String>();

        // Deal with components
        JSONArray componentsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "components");
        // oldComps starts as the application's current components; every imported component is
        // removed from it, leaving those absent from the JSON, which an upgrade then drops from
        // the application.
        HashSet<Component> oldComps = new HashSet<Component>(app.getComponentList());
        HashSet<Component> newCompSet = new HashSet<Component>();
        if (componentsJson != null) {
            for (int i = 0; i < componentsJson.length(); i++) {
                JSONObject compJson = componentsJson.getJSONObject(i);

                final String origComponentTemplateName = getComponentTemplateNameFromComponentJson(compJson);
                ComponentTemplateUpgradeType tempUpgradeType = compTempUpgradeType;
                if (origComponentTemplateName != null
                        && compTemplateNameChanges.containsKey(origComponentTemplateName)) {
                    // Already imported component with this template, make sure we use it
                    tempUpgradeType = ComponentTemplateUpgradeType.USE_EXISTING_IF_EXISTS;
                    String newName = compTemplateNameChanges.get(origComponentTemplateName);
                    if (!origComponentTemplateName.equals(newName)) {
                        setComponentTemplateNameIntoComponentJson(compJson, newName);
                    }
                }
                Component comp = importComponentForApplication(upgradeType, tempUpgradeType, compJson, submittedJson, processUpgradeType);
                // Records the template name once per original name; when it changed, every
                // componentTemplateName value in the application JSON is rewritten so later steps
                // refer to the new template.
                if (comp.getComponentTemplate() != null
                        && !compTemplateNameChanges.containsKey(origComponentTemplateName)) {
                    String newName = comp.getComponentTemplate().getName();
                    compTemplateNameChanges.put(origComponentTemplateName, newName);
                    if (!newName.equals(origComponentTemplateName)) {
                        updateComponentTemplateNames(origComponentTemplateName, newName, submittedJson);
                    }
                }

                newCompSet.add(comp);
                oldComps.remove(comp);
            }

            for (Component comp: newCompSet) {
                app.addComponent(comp);
            }

            if (isUpgrade) { // Only remove the old ones if it's an upgrade
                for (Component comp: oldComps) {
                    app.removeComponent(comp);
                }
            }
        }

        // Import the application processes after the components
        JSONArray procArray = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "processes");
        if (procArray != null) {
            for (int i = 0; i < procArray.length(); i++) {
                JSONObject procObject = procArray.getJSONObject(i);
                ApplicationProcessResource.getInstance().importProcess(procObject, app, isUpgrade);
            }
        }

        // Make sure the statuses are imported
        JSONArray statusesJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "statuses");
        // Only statuses that are missing, or exist but are deleted, are saved; an existing live
        // status of the same name is left as it is.
        if (statusesJson != null) {
            for (int i = 0; i < statusesJson.length(); i++) {
                JSONObject statusJson = statusesJson.getJSONObject(i);
                Status existingStatus =
                        getStatusFactory().getVersionStatus(statusJson.getString("name"));
                if (existingStatus == null || existingStatus.isDeleted()) {
                    StatusResource.getInstance().saveStatus(statusJson.toString());
                }
            }
        }

        // Import the environments
        JSONArray environmentsJson = JSONUtilities
                .getJsonArrayFromJsonObject(submittedJson, "environments");
        // Environments are imported after components and processes, each through
        // EnvironmentResource with the upgrade flag.
        if (environmentsJson != null) {
            for (int i = 0; i < environmentsJson.length(); i++) {
                JSONObject envJson = environmentsJson.getJSONObject(i);
                importEnvironment(envJson, app, isUpgrade);
            }
        }

        // Snapshots are imported together with the version folders extracted from the archive,
        // which hold the version artifacts.
        if (importArtifacts) {
            log.debug("Saving the snapshots and version artifacts...");
            JSONArray snapshotsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "snapshots");
            SnapshotResource.getInstance().importSnapshotsWithVersions(snapshotsJson, app, versionEntries);
        }

        // Finally import tags
        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "tags");
        // Tags come last, each imported through TagResource and attached to the application.
        if (tagsJson != null) {
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                app.addTag(new TagResource().importTag(tagJson));
            }
        }

        result = toJSON(app, BASIC);

        return result;
    }

    /**
     * Creates an application, its top-level resource, new and existing components, and its
     * environments with agent resources in one request; the body holds application, components
     * (newComponents and existingComponents) and environments.
     */
    @PUT
    @Path("/createFromWizard")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject createApplicationFromWizard(String input) throws Exception {
        JSONObject json = new JSONObject(input);
        Set<Component> componentsToAdd = new HashSet<Component>();

        JSONObject appJson = JSONUtilities.getJsonObjectFromJsonObject(json, "application");
        JSONObject compsJson = JSONUtilities.getJsonObjectFromJsonObject(json, "components");
        JSONArray envsJson = JSONUtilities.getJsonArrayFromJsonObject(json, "environments");

        // Create the application from passed in JSON
        Application application = saveAndGetApplicationForWizard(appJson);
        // Create the top level resource for the application
        Resource topLevelAppResource = createTopLevelAppResourceForWizard(application.getName(), appJson);

        // Create/Get components
        JSONArray newCompJsonArray = JSONUtilities.getJsonArrayFromJsonObject(compsJson, "newComponents");
        JSONArray existingCompJsonArray = JSONUtilities.getJsonArrayFromJsonObject(compsJson, "existingComponents");
        componentsToAdd.addAll(createComponentsForWizard(newCompJsonArray));
        componentsToAdd.addAll(getExistingComponentsForWizard(existingCompJsonArray));

        ApplicationTemplate appTemplate = application.getApplicationTemplate();
        // With an application template, every component to add is validated against the template's
        // tag requirements before any of them is added.
        if (appTemplate != null) {
            // validate the components against the tag requirements of the application template
            getApplicationTemplateFactory().validateTagRequirements(appTemplate, componentsToAdd);
        }

        for (Component component : componentsToAdd) {
            application.addComponent(component);
        }

        // Create Environment(s) for the Application. Then create Agents and related resources if the
        // the envJson includes them. Potentially this will be more than one environment with various Agents
        createEnvironmentsAndResourcesForWizard(envsJson, topLevelAppResource, application);

        return toJSON(application, BASIC);
    }

    /**
     * For each Environment, create agent Resources if they are included. Then do a sync of the
     * base Resources of those environments
     * @param envsJson JSONArray of environments
     * @param appResource The top level application Resource
     * @param application The application object associated with the passed json and created resource.
     * @throws Exception
     */
    private void createEnvironmentsAndResourcesForWizard(JSONArray envsJson, Resource appResource, Application application) throws Exception {
        List<Resource> baseResources = new ArrayList<Resource>();

        for (int i = 0; i < envsJson.length(); i++) {
            // Manage Environments is asserted for every environment, so the check runs once per
            // array entry.
            application.assertAction("Manage Environments");

            JSONObject envJson = envsJson.getJSONObject(i);
            // The environment JSON is extended with the new application's id and the top-level
            // resource id before EnvironmentResource saves it.
            envJson.put("applicationId", application.getId());
            envJson.put("baseResourceId", appResource.getId());

            UUID templateId = JSONUtilities.getUUIDFromJsonObject(envJson, "templateId");
            Integer templateVersion =
                JSONUtilities.getIntegerFromJsonObject(envJson, "templateVersion");
            JSONArray resourceMappingJson = JSONUtilities.getJsonArrayFromJsonObject(envJson, "resources");
            EnvironmentTemplate envTemplate =
                FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateByIdAndVersion(
                    templateId, templateVersion);

            // A null template lookup is reported as missing permission to view environment
            // templates.
            if (envTemplate == null) {
                throw new SecurityException(
                    String.format("User %s does not have permission to view "
                            + "environment templates",
                            UserLookup.getUser().getName()));
            }

            JSONObject newEnvJson;
            try {
                newEnvJson = EnvironmentResource.getInstance().saveEnvironment(envJson.toString());
            }
            catch (SecurityException e) {
                throw new SecurityException(String.format("User %s does not have the correct "
                    + "permissions to create an environment for environment template %s",
                    UserLookup.getUser().getName(), envTemplate.getName()), e);
            }
            
            UUID envId = JSONUtilities.getUUIDFromJsonObject(newEnvJson, "id");

            Environment environment = null;
            ResourceTemplate resTemplate = null;
            // The new environment and its template's resource template are read as the system
            // user, and the caller is restored in finally.
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                environment = getEnvironmentFactory().getEnvironmentForId(envId);
                resTemplate = envTemplate.getResourceTemplate();
            } finally {
                UserLookup.setUser(user);
            }

            // Create and map agent Resources if they are included
            if (resourceMappingJson != null) {
                // Agent resources are created under the environment's first base resource, and
                // that base resource is collected so all of them are synced once after the loop.
                Resource baseResource = (Resource) environment.getBaseResources().get(0);
                baseResources.add(baseResource);
                mapAgentResourcesForWizard(resourceMappingJson, baseResource, resTemplate);
            }
        }
        // Sync the environment base resources
        ResourceSyncService.getInstance().syncResources(baseResources);
    }

    /**
     * Create agent resources and map them to their agents
     * @param agentMappingJson JSONArray of passed agent information
     * @param baseResource Top level environment resource from newly created environment
     * @param resTemplate Resource Template associated with this environment
     * @throws Exception
     */
    private void mapAgentResourcesForWizard(JSONArray agentMappingJson,
                                     Resource baseResource, ResourceTemplate resTemplate) throws Exception {
        // For each entry, the parent path is the environment base path followed by the template
        // path without its oldest ancestor template. If that stripped path is /web and the base
        // path is /App/Env, the parent is looked up at /App/Env/web. Parents are cached by path,
        // so agents sharing one are looked up once.
        Map<String, Resource> parentResources = new HashMap<String, Resource>();

        for (int j = 0; j < agentMappingJson.length(); j++) {
            JSONObject resJson = agentMappingJson.getJSONObject(j);
            String name = resJson.getString("name");
            String agentIdString = resJson.getString("agentId");
            String resTempPath = resJson.getString("path");
            resTempPath = resTemplate.getPathWithoutOldestAncestorTemplate(resTempPath);
            String path = baseResource.getPath();
            path += resTempPath;

            Resource pathParent = parentResources.get(path);
            if (pathParent == null) {
                // The parent is first looked up by path alone and, when not found, again with the
                // resource template.
                pathParent = getResourceFactory().getResourceForPath(path);
                if (pathParent == null) {
                    pathParent = getResourceFactory().getResourceForPath(path, resTemplate);
                }
                parentResources.put(path, pathParent);
            }

            // The user needs Map to Environments on the parent resource itself, ignoring its
            // template; otherwise mapping fails with the resource name.
            if (!pathParent.hasActionIgnoringTemplate("Map to Environments")) {
                throw new TranslatableException("Error mapping agent to the Resource: %s; User lacks permission: %s",
                                                pathParent.getName(), "Map to Environments");
            }

            // The new agent resource inherits its parent's team, then the agent given by id is
            // attached to it.
            Resource agentResource = createNewResourceForWizard(name, pathParent);
            agentResource.setInheritTeam(true);
            UUID agentId = UUID.fromString(agentIdString);
            Agent agent = getAgentFactory().getAgentForId(agentId);
            agentResource.setAgent(agent);
        }
    }

    /**
     * Expects an array of component id strings; each is loaded by id, and the set drops
     * duplicates.
     */
    private Set<Component> getExistingComponentsForWizard(JSONArray compsJson) throws JSONException {
        Set<Component> result = new HashSet<Component>();

        for (int i = 0; i < compsJson.length(); i++) {
            String compIdString = compsJson.getString(i);
            UUID compId = UUID.fromString(compIdString);
            Component component = getComponentFactory().getComponentForId(compId);
            result.add(component);
        }

        return result;
    }

    /**
     * Each new component is saved through ComponentResource, then reloaded by the id in the
     * returned JSON so the caller gets the persisted Component.
     */
    private Set<Component> createComponentsForWizard(JSONArray compsJson) throws Exception {
        Set<Component> result = new HashSet<Component>();

        for (int i = 0; i < compsJson.length(); i++) {
            JSONObject compJson = compsJson.getJSONObject(i);
            JSONObject newCompJson = ComponentResource.getInstance().saveComponent(compJson.toString());
            String compIdString = JSONUtilities.getStringFromJsonObject(newCompJson, "id");
            UUID compId = UUID.fromString(compIdString);
            Component component = getComponentFactory().getComponentForId(compId);
            result.add(component);
        }

        return result;
    }

    /**
     * Create top level resource for application or environment
     * @param appName The application name
     * @param json With passed teamMappings
     * @return Created resource
     * @throws Exception
     */
    protected Resource createTopLevelAppResourceForWizard(String appName, JSONObject json) throws Exception {
        // Finds a free top-level resource name by appending a counter: if App and App-1 are taken,
        // App-2 is used. The loop ends at the first name for which getResourceForName returns
        // null, and the team mappings from the JSON are then applied to the new resource.
        Resource result = null;

        String resName = appName;
        int nameCount = 0;
        while (result == null) {
            Resource dupResCheck = getResourceFactory().getResourceForName(resName, null, null);
            if (dupResCheck == null) {
                result = createNewResourceForWizard(resName, null);
            }
            else {
                nameCount++;
                resName = String.format("%s-%s", appName, nameCount);
            }
        }

        // Get passed teamMappings and set them
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings");
        ResourceResource.getInstance().saveTeamMappings(result, teamMappings);

        return result;
    }

    /**
     * Reuses saveApplication for creation and validation, then reloads the application by the id
     * in its BASIC JSON.
     */
    protected Application saveAndGetApplicationForWizard(JSONObject appJson) throws Exception {
        JSONObject newAppJson = saveApplication(appJson.toString());
        String appIdString = newAppJson.getString("id");
        UUID appId = UUID.fromString(appIdString);

        return getApplicationFactory().getApplicationForId(appId);
    }

    /**
     * A child resource gets a security resource that copies its parent's teams; a top-level one
     * gets a fresh security resource. The resource itself is created under the given parent, or at
     * the top level when parent is null.
     */
    protected Resource createNewResourceForWizard(String name, Resource parent) {
        SecurityResource secResource = null;

        if (parent != null) {
            secResource = getResourceFactory().createResourceWithTeamsFromExisting(
                Resource.class, name, parent.getSecurityResource());
        }
        else {
            secResource = getResourceFactory().createResourceForSecured(Resource.class, name);
        }

        return getResourceFactory().createResource(name, parent, null, secResource, true);
    }

    /**
     * Rewrites every componentTemplateName equal to origName into newName throughout the given
     * JSON.
     */
    private void updateComponentTemplateNames(String origName, String newName, JSONObject json) throws JSONException {
        JSONUtilities.changeValue("componentTemplateName", origName, newName, json);
    }

    /**
     * Returns the name inside the componentTemplate object, or null when the component has no
     * template in its JSON.
     */
    private String getComponentTemplateNameFromComponentJson(JSONObject compJson) throws JSONException {
        String result = null;

        JSONObject templateJson =
                JSONUtilities.getJsonObjectFromJsonObject(compJson, "componentTemplate");
        if (templateJson != null) {
            result = JSONUtilities.getStringFromJsonObject(templateJson, "name");
        }

        return result;
    }

    /**
     * Replaces the template name inside the component JSON and returns the previous name, or null
     * when there is no componentTemplate object.
     */
    private String setComponentTemplateNameIntoComponentJson(JSONObject compJson, String newName) throws JSONException {
        String result = null;

        JSONObject templateJson = JSONUtilities.getJsonObjectFromJsonObject(compJson, "componentTemplate");
        if (templateJson != null) {
            result = JSONUtilities.getStringFromJsonObject(templateJson, "name");
            templateJson.put("name", newName);
        }

        return result;
    }

    private void importEnvironment(JSONObject envJson, Application app, boolean isUpgrade) throws Exception {
        EnvironmentResource.getInstance().importEnvironmentFromJson(envJson, app, isUpgrade);
    }

    /**
     * Applies the component upgrade policy, then reloads the component by its final name.
     * CREATE_NEW_IF_EXISTS renames a clashing component to its name plus a UUID and rewrites every
     * componentName reference in the application JSON, so later processes and environments find
     * the renamed component.
     */
    private Component importComponentForApplication(ComponentUpgradeType upgradeType,
            ComponentTemplateUpgradeType compTempUpgradeType,
            JSONObject compJson,
            JSONObject appJson,
            ProcessUpgradeType processUpgradeType) throws Exception, JSONException {
        String compName = JSONUtilities.getStringFromJsonObject(compJson, "name");
        ComponentResource compRes = ComponentResource.getInstance();
        Component comp = getComponentFactory().getComponentForName(compName);
        String newCompName = compName;

        switch(upgradeType) {
        case FAIL_IF_EXISTS:
            if (comp != null) {
                throw new TranslatableException("Component %s exists!", compName);
            }
            compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
            break;

        case FAIL_IF_DOESNT_EXIST:
            if (comp == null) {
                throw new TranslatableException("Component %s doesn't exist!", compName);
            }
            compRes.importComponentFromJSON(compJson, true, compTempUpgradeType, processUpgradeType);
            break;

        case CREATE_NEW_IF_EXISTS:
            if (comp != null) {
                newCompName = compName + UUID.randomUUID().toString();
                compJson.put("name", newCompName);
                JSONUtilities.changeValue("componentName", compName, newCompName, appJson);
            }
            compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
            break;

        case UPGRADE_IF_EXISTS:
            if (comp != null) {
                compRes.importComponentFromJSON(compJson, true, compTempUpgradeType, processUpgradeType);
            }
            else {
                compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
            }
            break;

        case USE_EXISTING_IF_EXISTS:
            if (comp == null) {
                compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
            }
            break;

        default:
            throw new TranslatableException("Got a unknown upgrade type: %s", upgradeType.toString());
        }

        comp = getComponentFactory().getComponentForName(newCompName);
        return comp;
    }

    /**
     * Holds what extractApplicationImportZip found: the plugin folders, null when absent, the text
     * of the single JSON file, and the remaining root folders, which are the version artifact
     * folders.
     */
    class ExtractionResult {
        File automationPluginDir;
        File sourcePluginDir;
        String appJson = "";
        List<File> versionDirs = new ArrayList<File>();
    }

    /**
     * Extract a zip file into a temp directory, validating its contents.
     */
    ExtractionResult extractApplicationImportZip(InputStream inputStream, File tempDir)
            throws IOException {

        // Unzips into tempDir and sorts root entries: automationPlugins and sourceConfigPlugins
        // folders, exactly one .json file, and any other folder as a version folder. Zero or
        // several JSON files fail the import.
        FileFactory fileFactory = getFileFactory();

        ExtractionResult result = new ExtractionResult();

        // read all the files from the archive to an output stream
        log.debug("Extracting zip archive");
        // tempDir is replaced with the folder unzip returns, and the listing below reads that
        // folder.
        tempDir = fileFactory.unzip(inputStream, tempDir);

        // identify the app json, plugin dir, versions dir

        boolean foundAppJson = false;
        for (File file: IO.listFiles(tempDir)) {
            if (file.isDirectory() && file.getName().equals("automationPlugins")) {
                log.debug("Found automation plugins directory");
                result.automationPluginDir = file;
            }
            else if (file.isDirectory() && file.getName().equals("sourceConfigPlugins")) {
                log.debug("Found source config plugins directory");
                result.sourcePluginDir = file;
            }
            else if (file.isFile() && file.getName().endsWith(".json")) {
                if (!foundAppJson) {
                    log.debug("Found the JSON configuration file");
                    foundAppJson = true;
                    result.appJson = fileFactory.readTextFile(file, IO.utf8());
                }
                else {
                    throw new TranslatableException(
                        "Failed to import application since more than one JSON file was found for the application.");
                }
            }
            else if (file.isDirectory()) {
                if (log.isDebugEnabled()) {
                    log.debug("Found a parent artifact directory: " + file.getName());
                }
                result.versionDirs.add(file);
            }
        }

        if (!foundAppJson) {
            throw new TranslatableException("Application configuration file not found in root of export zip");
        }

        return result;
    }

    /**
     * Every factory is obtained through a protected or private getter, so a subclass can supply
     * other factories through the protected ones without changing the endpoint code.
     */
    protected TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    protected ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    protected CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }

    protected AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    protected EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    protected DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }

    protected PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }

    protected StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    protected ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    protected SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    protected ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    protected ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    protected FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    protected ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    protected ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }

    private TeamFactory getTeamFactory() {
        return FactoryLookup.getTeamFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
}
