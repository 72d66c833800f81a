/*
 * JAX-RS endpoints under /dashboard that return JSON for the dashboard view. getActivity turns
 * query parameters into a ProjectQueryFilter, sorted by name and limited to active or inactive
 * projects, with optional column filters and sort direction. It fetches the projects, works out a
 * total count when the result shows it is on the last page, trims the list to one page and renders
 * it with DashboardJSONRenderer.toRecordsJSON. getProcessActivity picks one of two summary queries
 * for a project id and renders each summary with processActivityToJSON.
 */
package com.torrotix.ubuild.web.rest.dashboard;

import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.ProjectQueryFilter;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummaryFactory;
import com.torrotix.ubuild.web.wadl.annotation.Description;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/dashboard")
public class DashboardResource {
    
    /**
     * Get a paginated list of projects with their latest runtime information.
     * @param rowsPerPage
     * @param pageNumber
     * @param sortType
     * @param showInactive if true, show inactive; if false, show active
     * @param uriInfo
     * @return
     * @throws Exception
     */
    @GET
    @Path("/activity")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActivity(@Description("The number of projects to return per page.")
                                @QueryParam("rowsPerPage") String rowsPerPage, 
                                @Description("The page of projects that should be returned.")
                                @QueryParam("pageNumber") String pageNumber,
                                @Description("The order to use when sorting the projects. This would either be 'asc' or 'desc'.")
                                @QueryParam("sortType") String sortType,
                                @Description("When set to true, only show inactive projects. When set to false, only show active projects.")
                                @QueryParam("showInactive") @DefaultValue("false") boolean showInactive,
                                @Context
                                UriInfo uriInfo) throws Exception {
        // The raw map is needed because the filter values arrive under dynamic names
        // ("filterValue_" plus a field name), which @QueryParam cannot bind.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        
        int nRowsPerPage;
        if (rowsPerPage == null) {
            nRowsPerPage = 25;
        }
        else {
            // Integer.valueOf throws NumberFormatException for non-numeric text, and this method
            // does not catch it.
            nRowsPerPage = Integer.valueOf(rowsPerPage).intValue();
        }

        // A missing value gives 25 rows per page; zero or a negative number is raised to 1.
        if (nRowsPerPage <= 0) {
            nRowsPerPage = 1;
        }

        int nPageNumber;
        if (pageNumber == null) {
            nPageNumber = 1;
        }
        else {
            nPageNumber = Integer.valueOf(pageNumber).intValue();
        }
        
        // Missing, zero and negative page numbers all become page 1.
        if (nPageNumber <= 0) {
            nPageNumber = 1;
        }
        
        // paginate
        ProjectQueryFilter queryFilter = new ProjectQueryFilter(nPageNumber, nRowsPerPage);
        // default sort by name
        queryFilter.setSortColumn(SortColumn.NAME);
        // filter for active or inactive
        queryFilter.setActiveFilter(showInactive ? ProjectQueryFilter.ActiveFilter.ONLY_INACTIVE
                : ProjectQueryFilter.ActiveFilter.ONLY_ACTIVE);
        // add (name) filter
        List<String> filterColumnNames = queryParams.get("filterFields");
        // Example: filterFields=name&filterValue_name=foo adds a filter on
        // SortColumn.getEnum("name") with the value "foo". If the matching filterValue_ parameter
        // is absent, getFirst returns null and that null is passed on.
        if (filterColumnNames != null) {
            for (String filterColumnName : filterColumnNames) {
                String filterValue = queryParams.getFirst("filterValue_" + filterColumnName);
                SortColumn column = SortColumn.getEnum(filterColumnName);
                queryFilter.addFilterColumn(column, filterValue);
            }
        }
        // sort asc or desc
        if (sortType != null) {
            // The text is uppercased before the constant is looked up, so "asc" and "ASC" behave
            // the same; text that names no constant makes valueOf throw IllegalArgumentException.
            queryFilter.setSortTypeFilter(QueryFilter.SortTypeFilter.valueOf(sortType.toUpperCase()));
        }

        int recordCount = Integer.MIN_VALUE;
        // The result may hold more than nRowsPerPage rows, and the checks below take any row
        // beyond that as a sign that more pages follow.
        List<Project> projects = ProjectFactory.getInstance().restoreWithFilter(queryFilter);
        // Example: with 25 rows per page, page 3 returning 10 rows gives a count of 2*25+10 = 60.
        // If 26 rows come back, the count stays at Integer.MIN_VALUE and no total is sent.
        if (projects.size() < nRowsPerPage + 1) {
            // this is the last page, so calculate the record count
            recordCount = (nPageNumber - 1) * nRowsPerPage + projects.size();
        }
        // Example: page 5 with 25 rows per page and no rows returned gives a count of 4*25 = 100.
        if (nPageNumber > 1 && projects.isEmpty()) {
            // pageNumber was too high, so count only the records of the preceding pages
            recordCount = (nPageNumber - 1) * nRowsPerPage;
        }
        // truncate the results to the rows per page
        int endIndex = Math.min(nRowsPerPage, projects.size());
        projects = projects.subList(0, endIndex);
        
        DashboardJSONRenderer renderer = new DashboardJSONRenderer();
        JSONObject json = renderer.toRecordsJSON(projects, recordCount);

        return Response.ok().entity(json).build();
    }

    /**
     * Get the runtime summary for each process with its latest runtime information.
     * @param projectId
     * @param showInactive if true, show all processes for inactive projects; if false, only show active processes for active projects
     * @return
     * @throws Exception
     */
    @GET
    @Path("/activity/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProcessActivity(@PathParam("id") Long projectId,
                                       @Description("When set to true, show all processes for inactive projects. When set to false, only show active workflos for active projects.")
                                       @QueryParam("showInactive") @DefaultValue("false") boolean showInactive) throws Exception {
        JSONArray array = new JSONArray();

        DashboardJSONRenderer renderer = new DashboardJSONRenderer();
        
        BuildWorkflowSummary[] summaries;
        // The flag only chooses between the two factory queries. The rendering that follows is the
        // same for both.
        if (showInactive) {
            summaries = BuildWorkflowSummaryFactory
                            .getInstance()
                            .restoreLatestBuildWorkflowSummaryForEachProfileOfInactiveProject(projectId);
        }
        else {
            summaries = BuildWorkflowSummaryFactory
                            .getInstance()
                            .restoreLatestBuildWorkflowSummaryForEachProfileOfProject(projectId);
        }
        // The output order follows the factory's array. Each summary also restores its workflow
        // inside processActivityToJSON.
        for (BuildWorkflowSummary summary : summaries) {
            JSONObject summaryJson = renderer.processActivityToJSON(summary);
            array.put(summaryJson);
        }

        return Response.ok().entity(array).build();
    }
}
