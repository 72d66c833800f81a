/*
 * Serves the build radiator over REST. A GET lists the originating processes of active projects
 * with their latest build, running builds and average duration, while POST and DELETE on
 * /radiator/{id} add or remove a claim on a process. The GET gathers per-process holders in a map
 * keyed by process id in three passes (latest build, running activity, average time) and sorts
 * them. RadiatorJSONRenderer then attaches a JSON object to each holder, and duration, error,
 * current-step and claim decorators rewrite those objects before they are returned as one array.
 */
package com.torrotix.ubuild.web.rest.radiator;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFactory;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilter;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivitySummary;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.process.ProcessReporting;
import com.torrotix.ubuild.services.radiator.Claim;
import com.torrotix.ubuild.services.radiator.ClaimProcessService;
import com.torrotix.ubuild.services.summary.BuildWorkflowSummaryService;
import com.torrotix.ubuild.web.rest.radiator.decorator.BuildErrorDecorator;
import com.torrotix.ubuild.web.rest.radiator.decorator.ClaimedByDecorator;
import com.torrotix.ubuild.web.rest.radiator.decorator.CurrentStepDecorator;
import com.torrotix.ubuild.web.rest.radiator.decorator.DurationDecorator;
import com.torrotix.ubuild.web.rest.radiator.util.RadiatorBuildSummaryHolder;
import com.torrotix.ubuild.web.rest.radiator.util.RadiatorBuildSummaryHolderComparator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/radiator")
public class RadiatorResource {

    /**
     * Obtained once per resource instance from ClaimProcessService.getInstance(); getActivity
     * reads claims through it, and the POST and DELETE handlers add and remove them.
     */
    private final ClaimProcessService service;

    /**
     * Injected field used by claimFailure to build the Location URI; getActivity uses its own
     * UriInfo parameter instead.
     */
    @Context
    UriInfo uriInfo;

    public RadiatorResource() {
        service = ClaimProcessService.getInstance();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActivity(@Context UriInfo uriInfo) throws Exception {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

        // processList is a comma-separated list of process ids, later compared as strings against
        // workflow.getId().toString(); pieces are not trimmed, so "12, 13" yields " 13", which
        // matches no id.
        String processList = queryParams.getFirst("processList");
        List<String> processIdList = new ArrayList<String>();

        if (StringUtils.isNotBlank(processList)) {
            String[] strID = processList.split(",");
            // Arrays.asList gives a fixed-size list; it is only read afterwards.
            processIdList = Arrays.asList(strID);
        }

        // With no usable processList every process gets full data; otherwise only the listed ids
        // do.
        boolean defaultShowAll = processIdList.isEmpty() ? true : false;

        String sortOrder = queryParams.getFirst("sortOrder");
        // Stays null when no sortOrder is given, and the comparator then receives null.
        String[] sortOrderArray = null;
        if (StringUtils.isNotBlank(sortOrder)) {
           sortOrderArray = sortOrder.split(",");
        }

        RadiatorJSONRenderer renderer = new RadiatorJSONRenderer();
        JSONArray processActivity = new JSONArray();

        List<RadiatorBuildSummaryHolder> summaryHolders = getRadiatorBuildSummaryHolders(defaultShowAll, processIdList);
        if (!summaryHolders.isEmpty()) {
            Collections.sort(summaryHolders, new RadiatorBuildSummaryHolderComparator(sortOrderArray));
        }
        // Must run before the loop below, because holder.getJSON() is only set by generateJSON.
        renderer.generateJSON(summaryHolders);

        for (RadiatorBuildSummaryHolder holder : summaryHolders) {
            JSONObject json = holder.getJSON();
            BuildWorkflowSummary summary = holder.getLatestBuild();

            // Every decorator rewrites or adds keys of the same holder JSON in place; the estimate
            // and progress steps use the holder's average build time, which is set only for
            // processes that got an average.
            DurationDecorator.getInstance().doTimeSinceLatestBuildTransform(json, summary);
            DurationDecorator.getInstance().doCurrentBuildDurationTransform(json);
            DurationDecorator.getInstance().doLatestBuildDurationTransform(json, summary);
            DurationDecorator.getInstance().doEstimatedDurationTransform(json, holder.getAverageBuildTime());
            DurationDecorator.getInstance().doBuildProgressTransform(json, holder.getAverageBuildTime());
            BuildErrorDecorator.getInstance().doTransform(json, summary);
            CurrentStepDecorator.getInstance().doTransform(json, holder.getCurrentBuilds());

            // Claims are looked up by process id; when there is no claim, the claimed-by decorator
            // is not applied.
            Claim claim = service.getClaim(holder.getId());
            if (claim != null) {
                ClaimedByDecorator.getInstance().doTransform(json, claim.getUser(), claim.getReason());
            }

            processActivity.put(json);
        }

        return Response.ok().entity(processActivity).build();
    }

    /**
     * Holders are created for every originating workflow of an active project regardless of the
     * filter, so unselected processes still appear by name and id. Example: processList "7" with
     * processes 7 and 9 gives two holders, but only 7 gets a latest build. When the first pass
     * finds nothing, the map is empty and the later passes are skipped, so running activity alone
     * then produces no entries.
     */
    private List<RadiatorBuildSummaryHolder> getRadiatorBuildSummaryHolders(boolean defaultShowAll,
                        List<String> processIdList) throws Exception {
        Map<Long, RadiatorBuildSummaryHolder> processIdToSummaries = new HashMap<Long, RadiatorBuildSummaryHolder>();

        addLatestBuildToHolders(processIdToSummaries, defaultShowAll, processIdList);
        if (!processIdToSummaries.isEmpty()) {
            addCurrentActivityToHolders(processIdToSummaries, defaultShowAll, processIdList);
            addAverageBuildTimeToHolders(processIdToSummaries, defaultShowAll, processIdList);
        }

        // The holders come from HashMap values, so their order is unspecified until getActivity
        // sorts them.
        List<RadiatorBuildSummaryHolder> holders = new ArrayList<RadiatorBuildSummaryHolder>(processIdToSummaries.values());

        return holders;
    }

    private void addLatestBuildToHolders(Map<Long, RadiatorBuildSummaryHolder> processIdToSummaries, boolean defaultShowAll, List<String> processIdList) throws Exception {
        // We get all of the active processes in ubuild
        Workflow[] workflows = WorkflowFactory.getInstance().restoreAllActive();
        for (Workflow workflow : workflows) {
            // if it is not an originating workflow we ignore it
            if (workflow.isOriginating()) {
                // if it is an inactive project we ignore it
                Project project = workflow.getProject();
                if (project.isActive()) {
                    StringBuilder name = new StringBuilder(project.getName());
                    name.append(" - ").append(workflow.getName());

                    // The display name joins project and process: project "Core" with process
                    // "Build" gives "Core - Build".
                    RadiatorBuildSummaryHolder holder = new RadiatorBuildSummaryHolder(name.toString(), workflow.getId());
                    // The holder is registered before the filter check below, so filtered-out
                    // processes keep a name-only entry.
                    processIdToSummaries.put(workflow.getId(), holder);

                    if (defaultShowAll || processIdList.contains(workflow.getId().toString())) {
                        // for each process we retrieve the latest build that was run
                        BuildWorkflowSummary summary = BuildWorkflowSummaryService.getInstance()
                                .getLatestForWorkflow(workflow);

                        // if the process has never been run we don't
                        // include any
                        // latest build information
                        if (summary != null) {
                            // Left unset when the process has never run.
                            holder.setLatestBuild(summary);
                        }
                    }
                }
            }
        }
    }

    private void addCurrentActivityToHolders(Map<Long, RadiatorBuildSummaryHolder> processIdToSummaries, boolean defaultShowAll, List<String> processIdList) throws Exception {
        // The filter is built from the current unit of work's user, so the activity considered
        // depends on who is asking.
        CurrentActivityFilter filter = new CurrentActivityFilter(UnitOfWork.getCurrent().getUser());
        CurrentActivitySummary[] activitySummaries = CurrentActivityFactory.getInstance()
                .getCurrentActivitySummary(filter);

        // Add each piece of current activity to the RadiatorBuildSummaryHolder
        // of its process
        for (CurrentActivitySummary summary : activitySummaries) {
            // Only running activity is added; activity that has been scheduled
            // but not yet started is skipped.
            if (summary.getStatus() != null && summary.getStatus().equals(WorkflowStatusEnum.RUNNING)) {
                Long processId = summary.getWorkflowId();
                // Looked up before the filter check; null means the first pass created no holder
                // for this process.
                RadiatorBuildSummaryHolder holder = processIdToSummaries.get(processId);
                if (defaultShowAll || processIdList.contains(processId.toString())) {
                    // Running activity whose process has no holder still appears, with a holder
                    // named from the activity's own project and process names.
                    if (holder == null) {
                        StringBuilder name = new StringBuilder(summary.getProjectName());
                        name.append(" - ").append(summary.getWorkflowName());
                        holder = new RadiatorBuildSummaryHolder(name.toString(), processId);
                        processIdToSummaries.put(processId, holder);
                    }
                    // A process with several running builds receives each of them in turn.
                    holder.addCurrentBuild(summary);
                }
            }
        }
    }

    private void addAverageBuildTimeToHolders(Map<Long, RadiatorBuildSummaryHolder> processIdToSummaries, boolean defaultShowAll, List<String> processIdList) {
        ProcessReporting processReporting = new ProcessReporting();

        // Only selected ids are sent, including holders created from running activity in the
        // previous pass.
        List<Long> processIds = new ArrayList<Long>();
        for (Entry<Long, RadiatorBuildSummaryHolder> entry : processIdToSummaries.entrySet()) {
            Long processId = entry.getKey();
            if (defaultShowAll || processIdList.contains(processId.toString())) {
                processIds.add(processId);
            }
        }

        // One call covers all selected processes; the result is keyed by process id.
        Map<Long, Long> processIdToAverageDuration = processReporting
                .getAverageDurationsForProcesses(processIds);

        for (Entry<Long, Long> entry : processIdToAverageDuration.entrySet()) {
            Long processId = entry.getKey();
            Long averageDuration = entry.getValue();

            RadiatorBuildSummaryHolder holder = processIdToSummaries.get(processId);
            // Ids returned for processes without a holder are ignored.
            if (holder != null) {
                holder.setAverageBuildTime(averageDuration);
            }
        }
    }

    @POST
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response claimFailure(@PathParam("id") Long processId, JSONObject json) throws Exception {
        RadiatorJSONRenderer renderer = new RadiatorJSONRenderer();
        Claim claim = renderer.getClaim(json);

        Workflow process = WorkflowFactory.getInstance().restore(processId);
        Project project = process.getProject();
        // The check is PROJECT_VIEW on the process's project, so any user who may view the project
        // may claim its process.
        boolean userHasPermissionToClaim = Authority.getInstance().hasPermission(
                project, UBuildAction.PROJECT_VIEW);

        Response response;
        if (userHasPermissionToClaim) {
            service.addClaim(processId, claim);

            // The Location header is built from the base URI, so id 5 gives <base>/radiator/5.
            URI uri = uriInfo.getBaseUriBuilder().path("radiator/{id}").build(processId);
            response = Response.created(uri).build();
        }
        else {
            // The translated message is sent both as the body and in the Error-Message header;
            // unclaimFailure uses the same key.
            String message = TranslateMessage.translate("RadiatorClaimUnclaimPermissionError");
            response = Response.status(Status.FORBIDDEN).entity(message).header("Error-Message", message).build();
        }

        return response;
    }

    @DELETE
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response unclaimFailure(@PathParam("id") Long processId, JSONObject json) throws Exception {
        Workflow process = WorkflowFactory.getInstance().restore(processId);
        Project project = process.getProject();
        boolean userHasPermissionToUnclaim = Authority.getInstance().hasPermission(
                project, UBuildAction.PROJECT_VIEW);

        Response response;
        if (userHasPermissionToUnclaim) {
            service.removeClaim(processId);
            response = Response.noContent().build();
        }
        else {
            String message = TranslateMessage.translate("RadiatorClaimUnclaimPermissionError");
            response = Response.status(Status.FORBIDDEN).entity(message).header("Error-Message", message).build();
        }

        return response;
    }
}
