/*
 * Serves the users REST collection. A GET reads paging, sort and filter settings from the query
 * string into a UBuildUserQueryFilter, fetches the matching users from UBuildUserFactory and works
 * out the total record count when the page allows it. It then returns the page through
 * UBuildUserJSONRenderer. The {id} path resolves a user by numeric id or by name and hands it to a
 * UBuildUserResource for the per-user actions. Lookup failures become HTTP error responses with
 * translated messages.
 */
package com.torrotix.ubuild.web.rest.users;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.query.QueryFilter;
import com.torrotix.ubuild.domain.query.SortColumn;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.security.UBuildUserQueryFilter;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("users")
public class UBuildUserCollectionResource {
    
    @GET 
    @Produces("application/json") 
    public Response getUsers(@Context UriInfo uriInfo) throws Exception {
        
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        
        String numPerPageStr = queryParams.getFirst("rowsPerPage");
        String pageNumStr = queryParams.getFirst("pageNumber");
        // Rows per page default to 10, and anything below 1 is raised to 1. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException, which escapes the method.
        int numPerPage = (numPerPageStr == null) ? 10 : Integer.valueOf(numPerPageStr);
        numPerPage = (numPerPage > 0) ? numPerPage : 1;
        // Page numbers start at 1: a missing value becomes 1, and so do 0 and negatives.
        int pageNum = (pageNumStr == null) ? 1 : Integer.valueOf(pageNumStr);
        pageNum = (pageNum > 0) ? pageNum : 1;
        String orderField = queryParams.getFirst("orderField");
        String sortType = queryParams.getFirst("sortType");
        
        UBuildUserQueryFilter queryFilter = new UBuildUserQueryFilter(pageNum, numPerPage);
        

        // Sort settings apply only when orderField is given and is neither name nor actualName,
        // compared ignoring case. For those two names, or when orderField is absent, sortType is
        // ignored too and the filter keeps its own default order.
        if ((orderField != null) &&
             (!"name".equalsIgnoreCase(orderField) && 
             !"actualName".equalsIgnoreCase(orderField))) {
            
            queryFilter.setSortColumn(SortColumn.getEnum(orderField));
            if (sortType != null) {
                // Upper-casing makes the case of the request value irrelevant. A value with no
                // matching constant makes valueOf throw IllegalArgumentException.
                queryFilter.setSortTypeFilter(QueryFilter.SortTypeFilter.valueOf(sortType.toUpperCase()));
            }
        }

        // filterFields may appear several times, and each name takes its value from the parameter
        // filterValue_<name>. For example, filterFields=x&filterValue_x=abc adds column x with
        // value abc. A missing value parameter passes null.
        List<String> filterColumnNames = queryParams.get("filterFields");
        if (filterColumnNames != null) {
            for (String filterColumnName : filterColumnNames) {
                String filterValue = queryParams.getFirst("filterValue_" + filterColumnName);
                SortColumn column = SortColumn.getEnum(filterColumnName);
                queryFilter.addFilterColumn(column, filterValue);
            }
        }
        
        // Integer.MIN_VALUE marks the total as unknown, and UBuildUserJSONRenderer then leaves
        // totalRecords out of the response.
        int recordCount = Integer.MIN_VALUE;
        List<UBuildUser> users = Arrays.asList(UBuildUserFactory.getInstance().restoreWithFilter(queryFilter));      
        // When no more than numPerPage users come back, this page ends the results. The total is
        // then the rows on earlier pages plus these: page 3 at 10 per page with 4 users gives 20 +
        // 4 = 24. Otherwise the total stays unknown.
        if (users.size() < (numPerPage + 1)) {
            recordCount = (pageNum-1) * numPerPage + users.size();
        }
        // A page past the first with no users still reports the rows on earlier pages; page 5 at
        // 10 per page gives 40.
        if ((pageNum > 1) && users.isEmpty()) {
            recordCount = (pageNum - 1) * numPerPage;
        }
        // Any users beyond numPerPage are dropped, so the response holds at most one page.
        int endIndex = Math.min(numPerPage, users.size());
        users = users.subList(0, endIndex);
        JSONObject json = new JSONObject();
        
        UBuildUserJSONRenderer renderer = new UBuildUserJSONRenderer();
        json = renderer.getRecordsJSON(users, recordCount);
        
        return Response.ok().entity(json).build();
    }
    
    
    /**
     * Finds a UBuildUser with the given ID.   Throws a WebApplicationException if no user is found.
     */
    @Path("/{id}")
    public UBuildUserResource getUser(@PathParam("id") String userIdentifier) {
        UBuildUser user = findUser(userIdentifier);
        if (user == null) {
            String message = TranslateMessage.translate("UserNotFoundForException", userIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        // This method has no HTTP method annotation, which makes it a sub-resource locator. JAX-RS
        // dispatches users/{id}/activate and users/{id}/inactivate to the returned
        // UBuildUserResource.
        UBuildUserResource resource = new UBuildUserResource(user);
        return resource;
    }
    
    /**
     * Finds a user with the given identifier. This user could be found by ID or name. 
     */
    UBuildUser findUser(String userIdentifier) {
        UBuildUser user = null;
        RestUtils utils = new RestUtils();
        
        // A null from toId sends the lookup to restoreForName, so any identifier that toId does
        // not turn into an id is treated as a user name.
        Long userId = utils.toId(userIdentifier);
        
        try {
            if (userId != null) {
                user = UBuildUserFactory.getInstance().restore(userId);
            }
            else {
                user = UBuildUserFactory.getInstance().restoreForName(userIdentifier);
            }
        }
        catch (Exception e) {
            // Any factory exception becomes a 500 with a translated message. A null result is
            // returned as it is, and getUser reports it as 404.
            String message = TranslateMessage.translate("UserRestorationException", userIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        
        return user;
    }
}
