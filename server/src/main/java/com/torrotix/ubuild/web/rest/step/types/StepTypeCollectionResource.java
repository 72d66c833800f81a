/*
 * Serves the /steps REST collection. A GET lists every step type in a freshly built
 * StepSelectionTree as flat JSON summaries. The /{id} locator resolves a step path to a
 * StepTypeResource, which serves that step's property schema. StepTypeJSONRenderer shapes the JSON
 * for both.
 */
package com.torrotix.ubuild.web.rest.step.types;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.admin.step.StepSelection;
import com.torrotix.ubuild.web.admin.step.StepSelectionTree;
import com.torrotix.ubuild.web.admin.step.StepSelectionTreeFactory;
import com.torrotix.ubuild.web.rest.step.StepHelper;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

@Path("/steps")
public class StepTypeCollectionResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStepTypes() throws Exception {
        JSONArray array = new JSONArray();
        
        StepSelectionTreeFactory factory = new StepSelectionTreeFactory();
        // The tree is rebuilt on each request, so the listing reflects the steps known when the
        // call runs.
        StepSelectionTree tree = factory.createTree();
        
        StepTypeJSONRenderer renderer = new StepTypeJSONRenderer();
        
        // Groups are flattened into one array. Groups follow the order getEntries yields, and
        // steps within a group follow their SortedSet order. The group key is not emitted, because
        // each summary carries its own step-path.
        for (Map.Entry<String, SortedSet<StepSelection>> stepList : tree.getEntries()) {
            Set<StepSelection> steps = stepList.getValue();
            
            for (StepSelection step : steps) {
                array.put(renderer.toSimpleJSON(step));
            }
        }
        
        return Response.ok().entity(array).build();
    }
    
    @Path("/{id}")
    public StepTypeResource getStepInfo(@PathParam("id") String stepPath) {
        StepSelection step = StepHelper.findStepSelection(stepPath);
        if (step == null) {
            String message = TranslateMessage.translate("StepNotFoundForPathException", stepPath);
            WebApplicationExceptionFactory.throwTextException(
                    Response.Status.NOT_FOUND, message);
        }
        
        StepTypeResource resource = new StepTypeResource(step);
        return resource;
    }
}
