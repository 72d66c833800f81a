/*
 * Serves the /jobs REST collection. It lists every stored job as JSON, creates a job from a posted
 * JSON body, and resolves a path segment to one job, which it hands to JobResource. Rendering and
 * creation go through JobJSONRenderer, and lookups go through the JobConfigFactory singleton. The
 * static templates feed the documentation annotations. The list template reuses JobResource's
 * single-job template, so loading this class also initializes JobResource.
 */
package com.torrotix.ubuild.web.rest.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.Required;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@SuppressWarnings("restriction")
@Path("/jobs")
public class JobCollectionResource {

    public static final JSONObject JOB_JSON_TEMPLATE_FOR_CREATE;
    public static final JSONArray JOB_LIST_JSON_TEMPLATE;

    static {
        // JSONObject.put declares the checked JSONException, which a static initializer cannot
        // throw, so it is wrapped in an unchecked exception and loading the class fails instead.
        try {
            JOB_JSON_TEMPLATE_FOR_CREATE = new JSONObject()
                    .put("name", "The name of the job")
                    .put("description", "The job description");

            // The list template is an array that holds one sample element, the full single-job
            // template.
            JOB_LIST_JSON_TEMPLATE = new JSONArray()
                    .put(JobResource.JOB_JSON_TEMPLATE);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @GET
    @Produces("application/json")
    @Summary("Get information about all jobs")
    @Description("Return a JSON representation of all jobs.")
    @Template("JOB_LIST_JSON_TEMPLATE")
    public Response getJobs() throws Exception {
        // When restoreAll returns no jobs, the response is still 200 with an empty JSON array.
        JSONArray array = new JSONArray();

        JobJSONRenderer renderer = new JobJSONRenderer();
        JobConfig[] jobConfigs = JobConfigFactory.getInstance().restoreAll();
        for (JobConfig job : jobConfigs) {
            array.put(renderer.toSimpleJSON(job));
        }

        return Response.ok().entity(array).build();
    }

    @POST
    @Consumes("application/json")
    @Summary("Create a job")
    @Template("JOB_JSON_TEMPLATE_FOR_CREATE")
    public Response createJob(@Context UriInfo uriInfo, JSONObject json) throws Exception {
        JobJSONRenderer renderer = new JobJSONRenderer();
        JobConfig job = renderer.createJob(json);
        UnitOfWork.getCurrent().commit();
        // The Location header joins the base URI, the class path "/jobs" and getJob's "/{id}"
        // template filled with the new job's ID, so ID 42 gives .../jobs/42.
        URI uri = uriInfo.getBaseUriBuilder().path(JobCollectionResource.class).path(
                JobCollectionResource.class, "getJob")
                .build(new Object[] {job.getId()});
        JSONObject createdJson = renderer.toSimpleJSON(job);
        return Response.created(uri).entity(createdJson).build();
    }

    @Path("/{id}")
    public JobResource getJob(
            @Required @Description("The identifier to use when looking up a job. "
                    + "This can be the name or ID of the job") @PathParam("id") String jobIdentifier)
            throws Exception {
        JobConfig job = findJob(jobIdentifier);

        // A failed lookup becomes a 404 whose translated message contains the identifier exactly
        // as the client sent it.
        if (job == null) {
            String message = TranslateMessage.translate("JobNotFoundForIdError", jobIdentifier);
            WebApplicationExceptionFactory
                    .throwTextException(Response.Status.NOT_FOUND, message);
        }

        return new JobResource(job);
    }

    /**
     * Finds a job with the specified identifier. The identifier can be either
     * the ID of the job or the name of the job.
     *
     * @param jobIdentifier The name or ID of the job to find.
     * @return a domain job object or null if none was found with the
     *         specified identifier
     * @throws PersistenceException when an error occurs while restoring the job
     */
    JobConfig findJob(String jobIdentifier) throws PersistenceException {
        // A null identifier skips both lookups, and the method returns null.
        JobConfig result = null;

        if (jobIdentifier != null) {
            // An identifier that RestUtils converts to an ID is looked up by ID only, and anything
            // else, such as "nightly", is looked up by name. A job whose name converts to an ID
            // can therefore not be found by its name.
            Long jobId = new RestUtils().toId(jobIdentifier);
            if (jobId != null) {
                result = JobConfigFactory.getInstance().restore(jobId);
            }
            else {
                result = JobConfigFactory.getInstance().restoreForName(jobIdentifier);
            }
        }

        return result;
    }

}
