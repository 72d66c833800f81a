/*
 * Exposes the steps of one JobConfig as a REST collection. GET lists them as JSON, POST builds a
 * new step for the job from a JSON body and commits it, and /{id} resolves one step into a
 * StepResource. The JobConfig is fixed at construction, and every method works only within it.
 * Listing reads steps through StepConfigFactory, while lookup by id searches the job's own step
 * array.
 */
package com.torrotix.ubuild.web.rest.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import java.util.Arrays;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * RESTful representation of a JobConfig's steps.
 */
public class StepCollectionResource {
    
    private final JobConfig job;

    public StepCollectionResource(JobConfig job) {
        this.job = job;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSteps() throws Exception {
        JSONArray array = new JSONArray();
        StepJSONRenderer renderer = new StepJSONRenderer();
        for (StepConfig step : StepConfigFactory.getInstance().restoreAllForJobConfig(job)) {
            array.put(renderer.toJSON(step));
        }
        return Response.ok().entity(array).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createStep(JSONObject json) throws Exception {
        StepJSONRenderer renderer = new StepJSONRenderer();
        // fromJSON gets the job and no step, and the commit afterwards persists what it built
        // before the step is rendered.
        StepConfig step = renderer.fromJSON(job, null, json);
        UnitOfWork.getCurrent().commit();
        
        JSONObject object = renderer.toJSON(step);
        return Response.ok().entity(object).build();
    }
    
    @Path("/{id}")
    public StepResource getJob(@PathParam("id") String stepIdentifier) {
        StepConfig step = findStep(stepIdentifier);
        if (step == null) {
            String message = TranslateMessage.translate("StepNotFoundForException", stepIdentifier);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }

        StepResource resource = new StepResource(step);
        return resource;
    }
    
    StepConfig findStep(String stepIdentifier) {
        StepConfig result = null;
        
        // A null identifier skips the search, so findStep returns null and getJob reports a 404.
        if (stepIdentifier != null) {
            Long stepId = new RestUtils().toId(stepIdentifier);
            
            for (StepConfig step : Arrays.asList(job.getStepConfigArray())) {
                // ObjectUtils.equals treats two nulls as equal, so a null stepId matches only a
                // step whose getId() is null; the first matching step is taken.
                if (ObjectUtils.equals(stepId, step.getId())) {
                    result = step;
                    break;
                }
            }
        }
        
        return result;
    }
}
