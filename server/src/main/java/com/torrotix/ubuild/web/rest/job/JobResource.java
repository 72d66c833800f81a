/*
 * Handles requests for one job that JobCollectionResource has already found. It returns the job's
 * short JSON view, updates its name and description, deletes it, or passes step requests on to the
 * job's step collection. Each request gets a new instance that wraps the found job. The static
 * templates describe the expected bodies for the documentation annotations.
 */
package com.torrotix.ubuild.web.rest.job;

import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.step.StepCollectionResource;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@SuppressWarnings("restriction")
public class JobResource {

    public static final JSONObject JOB_JSON_TEMPLATE_FOR_UPDATE;
    public static final JSONObject JOB_JSON_TEMPLATE;

    static {
        try {
            JOB_JSON_TEMPLATE_FOR_UPDATE = new JSONObject()
                    .put("name", "The name of the job")
                    .put("description", "The job description");

            JOB_JSON_TEMPLATE = new JSONObject()
                    .put("id", "The ID of the job")
                    .put("active", "The ID of the project that contains the job")
                    .put("location", "The URL that can be used to get the JSON representation of the job");

            // the full template also contains every updatable field
            JSONArray keyNames = JOB_JSON_TEMPLATE_FOR_UPDATE.names();
            // The loop copies each updatable key into the full template. The full template then
            // covers id, active, location, name and description, and stays in step with the update
            // template when a key is added there.
            for (int i = 0; i < keyNames.length(); i++) {
                String key = keyNames.getString(i);
                JOB_JSON_TEMPLATE.put(key, JOB_JSON_TEMPLATE_FOR_UPDATE.get(key));
            }
        }
        catch (JSONException e) {
            // JSONException is checked and cannot leave a static initializer, so it is rethrown
            // unchecked and loading the class fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * The job is set once in the constructor and never replaced, so every method acts on the job
     * found for this request.
     */
    private final JobConfig job;

    public JobResource(JobConfig job) {
        this.job = job;
    }

    @GET
    @Produces("application/json")
    @Summary("Get information about the job")
    @Description("Return a JSON representation of the job")
    @Template("JOB_JSON_TEMPLATE")
    public Response getJobs() throws Exception {
        JSONObject json = new JobJSONRenderer().toSimpleJSON(job);
        return Response.ok().entity(json).build();
    }
    
    @PUT
    @Produces("application/json")
    @Summary("Update the job")
    @Template("JOB_JSON_TEMPLATE_FOR_UPDATE")
    public Response updateJob(JSONObject json) throws Exception {
        JobJSONRenderer renderer = new JobJSONRenderer();
        // The renderer changes and commits the job before the response is built, so the returned
        // JSON shows the stored values.
        renderer.updateJob(job, json);
        
        JSONObject object = renderer.toSimpleJSON(job);
        return Response.ok().entity(object).build();
    }
    
    @DELETE
    @Produces("application/json")
    @Summary("Delete the job")
    public Response deleteJob() throws Exception {
        // The deletion is made durable only by the commit on the current unit of work that
        // follows.
        job.delete();
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }
    
    @Path("/steps")
    public StepCollectionResource getSteps() {
        // Requests under /jobs/{id}/steps go to a step collection scoped to this job.
        return new StepCollectionResource(job);
    }
}
