/*
 * Serves one build process (a workflow passed in at construction) over REST: reading, updating and
 * deleting its JSON form, paging its build activity, reporting dashboard activity and status and
 * dependency summaries, and handing nested paths to sub-resources for build lives, source configs,
 * dependencies, triggers and a success report. Every method works on the same buildProcess field.
 * JSON shaping goes through BuildProcessJSONRenderer and related renderers, and activity and
 * status data come from DashboardFactory. The two static templates are documentation samples,
 * named by string in the @Template annotations.
 */
package com.torrotix.ubuild.web.rest.project.process;

import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.codestation.CodestationXmlHelper;
import com.torrotix.ubuild.codestation.xml.Project;
import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.dashboard.StatusSummary;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.RESTDocConstants;
import com.torrotix.ubuild.web.rest.dependency.DependencyCollectionResource;
import com.torrotix.ubuild.web.rest.dependency.DependencyJSONRenderer;
import com.torrotix.ubuild.web.rest.project.StatusSummaryJSONRenderer;
import com.torrotix.ubuild.web.rest.project.process.buildlife.BuildLifeCollectionResource;
import com.torrotix.ubuild.web.rest.project.process.report.ProcessSuccessReportResource;
import com.torrotix.ubuild.web.rest.sourceconfig.SourceConfigCollectionResource;
import com.torrotix.ubuild.web.rest.trigger.TriggerCollectionResource;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Required;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildProcessResource {

    /**
     * Sample body for PUT, mapping each key a client may send to a human-readable description
     * rather than a real value.
     */
    public static final JSONObject BUILDPROCESS_JSON_TEMPLATE_FOR_UPDATE;
    public static final JSONObject BUILDPROCESS_JSON_TEMPLATE;

    static {
        try {
            BUILDPROCESS_JSON_TEMPLATE_FOR_UPDATE = new JSONObject()
                .put("name", "The name of the build process")
                .put("description", "The build process description")
                .put("active", "Whether or not the build process is active")
                .put("notificationScheme", "The notification scheme of the build process")
                .put("priority", "The priority of the build process")
                .put("skipPreProcessing", "Whether or not to skip pre-processing "
                    + "when running an unforced build for the process")
                .put("templatedProperties", RESTDocConstants.TEMPLATED_PROPERTIES_JSON)
                .put("properties", RESTDocConstants.PROPERTIES_JSON);

            // Sample body for GET: the identity keys id, projectId and location, plus all update
            // keys that the loop below copies in.
            BUILDPROCESS_JSON_TEMPLATE = new JSONObject()
                .put("id", "The ID of the build process")
                .put("projectId", "The ID of the project that contains the build process")
                .put("location", "The URL that can be used to get the JSON "
                    + "representation of the build process");
            // Copies every key of the update template into the read template, so GET documents a
            // superset of what PUT accepts and the shared keys are declared once.
            JSONArray keyNames = BUILDPROCESS_JSON_TEMPLATE_FOR_UPDATE.names();
            for (int i = 0; i < keyNames.length(); i++) {
                String key = keyNames.getString(i);
                BUILDPROCESS_JSON_TEMPLATE.put(key, BUILDPROCESS_JSON_TEMPLATE_FOR_UPDATE.get(key));
            }
        }
        catch (JSONException e) {
            // JSONException is checked and cannot escape a static initializer, and both static
            // finals must be definitely assigned, so the failure is rethrown unchecked and class
            // initialization fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * @param buildProcess the process we are operating on
     */
    public BuildProcessResource(Workflow buildProcess) {
        super();
        this.buildProcess = buildProcess;
    }


    /**
     * Set once by the constructor, and every endpoint and sub-resource locator below reads or
     * changes this one process.
     */
    private final Workflow buildProcess;

    @GET
    @Produces("application/json")
    @Summary("Get information about the build process")
    @Description("Return a JSON representation of the build process")
    @Template("BUILDPROCESS_JSON_TEMPLATE")
    public Response getBuildProcess() throws Exception {
        BuildProcessJSONRenderer jsonRenderer = new BuildProcessJSONRenderer();
        JSONObject json = jsonRenderer.toJSON(buildProcess);
        return Response
            .ok()
            .entity(json)
            .build();
    }

    @PUT
    @Produces("application/json")
    @Summary("Update the build process")
    @Template("BUILDPROCESS_JSON_TEMPLATE_FOR_UPDATE")
    public Response updateBuildProcess(JSONObject json) throws Exception {
        BuildProcessJSONRenderer renderer = new BuildProcessJSONRenderer();
        // Changes are applied to the process before it is rendered, so the response body shows the
        // state after the update.
        renderer.updateProcess(buildProcess, json);
        JSONObject object = renderer.toJSON(buildProcess);

        return Response.ok()
            .entity(object)
            .build();
    }

    @DELETE
    @Produces("application/json")
    @Summary("Delete the build process")
    public Response delete() throws Exception {
        buildProcess.delete();
        // Commits the current unit of work after the delete, so the removal is persisted before
        // the empty 200 response is returned.
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }

    /**
     * Sub-resource locator with no HTTP method annotation, so JAX-RS sends the rest of the path
     * under /buildLives to the returned collection, which is scoped to this process's build
     * profile.
     */
    @Path("/buildLives")
    public BuildLifeCollectionResource getBuildLives(
            @Description("whether or not to get detail information of build lives")
            @QueryParam("extended") String getExtendedJSON) {
        // Boolean.valueOf yields true only for "true" in any letter case, so a missing parameter
        // (null) or any other text gives the non-extended form.
        boolean extended = Boolean.valueOf(getExtendedJSON);
        return new BuildLifeCollectionResource(buildProcess.getBuildProfile(), extended);
    }

    @Path("/sourceConfigs")
    public SourceConfigCollectionResource getSourceConfigs() {
        return new SourceConfigCollectionResource(buildProcess.getBuildProfile());
    }

    @GET
    @Path("/activity/{id}")
    @Summary("Get information about build activity for a specific build life")
    @Description("Return a JSON representation of the build activity")
    public Response getBuildProcessActivity(
            @Required
            @Description("The ID of the build life")
            @PathParam("id") int id)
            throws Exception {
        BuildProcessJSONRenderer jsonRenderer = new BuildProcessJSONRenderer();
        JSONObject json = jsonRenderer.activityToJSON(buildProcess, id);
        return Response
            .ok()
            .entity(json)
            .build();
    }

    /**
     * Two path segments after /activity tell this form apart from /activity/{id}, and it always
     * sorts ascending by delegating to the query-parameter variant.
     */
    @GET
    @Path("/activity/{pageSize}/{page}")
    @Summary("Get paginated build activity information")
    @Description("Return a JSON representation of the activities in pages")
    public Response getBuildProcessActivity(
            @Description("The number of activities to return per page")
            @PathParam("pageSize") int pageSize,
            @Description("The page of activities that should be returned")
            @PathParam("page") int page) throws Exception {
        return getBuildProcessActivity(pageSize, page, "asc");
    }

    @GET
    @Path("/activity")
    @Summary("Get paginated build activity information")
    @Description("Return a JSON representation of the activities in pages and in a specified order")
    public Response getBuildProcessActivity(
        @Description("The number of activities to return per page")
        @QueryParam("numPerPage") @DefaultValue("5") int numPerPage,
        @Description("The page of activities that should be returned")
        @QueryParam("pageNumber") @DefaultValue("1") int pageNumber,
        @Description("The order to use when sorting the activities. This would either" +
            " be 'asc' or 'desc'.")
        @QueryParam("sortType") @DefaultValue("asc") String sortType) throws Exception {

        // Turns the client's 1-based page into a 0-based index and clamps 0 or negative pages to
        // the first page; for example pageNumber=3 with numPerPage=5 becomes index 2, giving
        // offset 10 and up to 5 rows, while pageNumber=0 or 1 both give offset 0.
        pageNumber = (pageNumber - 1) <= 0 ? 0  : pageNumber - 1;
        DashboardFactory factory = DashboardFactory.getInstance();
        // The dashboard query takes a row offset and a row count, so the page index is multiplied
        // by the page size here.
        List<BuildLifeWorkflowCaseSummary> activityList = Arrays.asList(
            factory.getBuildLifeWorkflowSummariesByWorkflow(buildProcess.getId(), pageNumber * numPerPage, numPerPage));
        BuildProcessJSONRenderer jsonRenderer = new BuildProcessJSONRenderer();
        JSONArray json = jsonRenderer.activityToJSON(buildProcess, activityList, sortType);
        return Response.ok()
            .entity(json)
            .build();
    }

    @GET
    @Path("/dependenciesXml")
    @Produces("application/xml")
    @Summary("Get dependencies of the build process")
    @Description("Return a XML representation of the dependencies of the build process")
    public Project getDependenciesXml() throws Exception {
        // Builds the XML view from this process's dependency configuration, and the endpoint
        // returns the Project object directly so the runtime serializes it as application/xml.
        CodestationXmlHelper xmlHelper = new CodestationXmlHelper();

        Project project = xmlHelper.processToProjectConfigXml(buildProcess);
        return project;
    }

    @Path("/dependencies")
    public DependencyCollectionResource getDependencies() throws Exception {
        return new DependencyCollectionResource(buildProcess.getBuildProfile());
    }

    @Path("/triggers")
    public TriggerCollectionResource getTriggers() throws Exception {
        return new TriggerCollectionResource(buildProcess);
    }

    @GET
    @Path("/runtimeProperties")
    @Produces("application/json")
    @Summary("Get properties of the build process")
    @Description("Return a JSON representation of the properties of the build process")
    public Response getProperties() throws Exception {
        JSONArray json = new BaseProcessJSONRenderer().runtimePropertiesToJSON(buildProcess);
        return Response.ok().entity(json).build();
    }

    @Path("/successRateReport")
    public ProcessSuccessReportResource getReport() {
        return new ProcessSuccessReportResource(buildProcess);
    }

    @GET
    @Path("/dashboardActivity")
    @Summary("Get activities shown on the process dashboard")
    @Description("Return a JSON representation of the activities on the process dashboard")
    public Response getDashBoardActivity() throws Exception {
        // Fetches activity whose originating workflow is this process, passing null for the second
        // argument and the configured number of dashboard rows as the third.
        BuildLifeWorkflowCaseSummary[] workflowActivity =
            DashboardFactory.getInstance().getBuildLifeWorkflowSummariesByOriginatingWorkflow(
                buildProcess.getId(), null, new Integer(UBuildUserFactory.getNumDashRows()));

        BuildProcessJSONRenderer jsonRenderer = new BuildProcessJSONRenderer();
        JSONObject json = jsonRenderer.dashboardActivityToJSON(buildProcess, workflowActivity);
        return Response.ok().entity(json).build();
    }

    @GET
    @Path("/statusSummaries")
    @Summary("Get status summaries of the build process")
    @Description("Return a JSON representation of the status summaries of the build process")
    public Response getWorkflowStatusSummaries() throws Exception {
        JSONArray array = new JSONArray();

        StatusSummary[] statusSummaries =
            DashboardFactory.getInstance().getMostRecentSummaryForEachStatus(buildProcess);

        StatusSummaryJSONRenderer jsonRenderer = new StatusSummaryJSONRenderer();

        // Status summaries named "Archived" are left out, and a summary whose rendering returns
        // null is dropped rather than written as a null element.
        for (StatusSummary statusSummary : statusSummaries) {

            // skip the "Archived" status summary
            if (!"Archived".equals(statusSummary.getStatusName())) {
                JSONObject json = jsonRenderer.statusSummaryToJSON(statusSummary);
                if (json != null) {
                    array.put(json);
                }
            }
        }
        return Response.ok().entity(array).build();
    }

    @GET
    @Path("/dependencySummaries")
    @Summary("Get dependency summaries of the build process")
    @Description("Return a JSON representation of the dependency summaries of the build process")
    public Response getWorkflowDependencySummaries() throws Exception {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        Dependency[] dependencyArray =
            buildProcess.getBuildProfile().getDependencyArray();
        List<Dependency> dependencies = new ArrayList<Dependency>();
        int inaccessibleDependencyCount = 0;
        // Splits the dependencies by whether getDependency() returns a project: those that do are
        // kept for listing and the rest are only counted; for example four dependencies with one
        // null project give inaccessibleDependencyCount 1 and three listed entries.
        for (Dependency dependency : dependencyArray) {
            CodestationCompatibleProject project = dependency.getDependency();

            if (project != null) {
                dependencies.add(dependency);
            }
            else {
                inaccessibleDependencyCount++;
            }
        }
        // The array is rebuilt from the accessible dependencies only, so the comparator below
        // never calls getName() on a null project.
        dependencyArray =
            dependencies.toArray(new Dependency[dependencies.size()]);
        // Orders dependencies by project name ignoring case, so "alpha" sorts before "Beta"; the
        // null checks on the elements themselves put a null element first, and equal references
        // compare as 0.
        Arrays.sort(dependencyArray, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == o2) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }

                Dependency dep1 = (Dependency)o1;
                Dependency dep2 = (Dependency)o2;
                CodestationCompatibleProject dependency1 = dep1.getDependency();
                CodestationCompatibleProject dependency2 = dep2.getDependency();
                return dependency1.getName().compareToIgnoreCase(dependency2.getName());
            }
        });
        // The response is an object rather than a bare array so the inaccessible count can travel
        // next to the sorted dependency list.
        json.put("inaccessibleDependencyCount", inaccessibleDependencyCount);
        DependencyJSONRenderer jsonRenderer = new DependencyJSONRenderer();
        for (Dependency dependency : dependencyArray) {
            JSONObject dependencyJson = new JSONObject();
            // toComplexJSON can return null, and such dependencies are skipped rather than written
            // as null array elements.
            dependencyJson = jsonRenderer.toComplexJSON(dependency);

            if (dependencyJson != null) {
                array.put(dependencyJson);
            }
        }
        json.put("dependencies", array);

        return Response.ok().entity(json).build();
    }
}
