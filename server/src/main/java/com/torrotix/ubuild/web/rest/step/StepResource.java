/*
 * Exposes one step configuration as a JAX-RS resource. GET renders it with StepJSONRenderer, PUT
 * edits it through fromJSON and DELETE removes it. Both changing requests commit the current unit
 * of work.
 */
package com.torrotix.ubuild.web.rest.step;

import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class StepResource {
    private final StepConfig step;
    
    public StepResource(StepConfig step) {
        this.step = step;
    }

    @GET
    @Produces("application/json")
    public Response getSteps() throws Exception {
        StepJSONRenderer renderer = new StepJSONRenderer();
        JSONObject json = renderer.toJSON(step);
        return Response.ok().entity(json).build();
    }
    
    @PUT
    @Produces("application/json")
    public Response updateStep(JSONObject json) throws Exception {
        StepJSONRenderer renderer = new StepJSONRenderer();
        // Passing the existing step means fromJSON edits it and never adds a new step to the job.
        renderer.fromJSON(step.getJobConfig(), step, json);
        UnitOfWork.getCurrent().commit();
        JSONObject data = renderer.toJSON(step);
        return Response.ok().entity(data).build();
    }
    
    @DELETE
    @Produces("application/json")
    public Response deleteStep() throws Exception {
        step.delete();
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }
}
