/*
 * Converts jobs to and from JSON. It builds the short job view returned by the job endpoints, and
 * it creates or updates a job from the "name" and "description" fields of a request body,
 * committing the current unit of work itself.
 */
package com.torrotix.ubuild.web.rest.job;

import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JobJSONRenderer extends BaseJSONRenderer {

    JSONObject toSimpleJSON(JobConfig job) throws JSONException {
        JSONObject json = new JSONObject();

        put(json, "id", job.getId());
        put(json, "name", job.getName());
        json.put("active", job.isActive());
        put(json, "description", job.getDescription());
        // The location is a fixed "/rest2/jobs/" prefix plus the ID, for example "/rest2/jobs/7",
        // and is not taken from the request URI.
        put(json, "location", "/rest2/jobs/" + job.getId());

        return json;
    }

    public JobConfig createJob(JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");

        JobConfig job = new JobConfig(name);
        job.setDescription(description);
        // The store comes before the commit, and the caller reads the job's ID only after this
        // method returns.
        job.store();
        UnitOfWork.getCurrent().commit();
        return job;
    }

    public void updateJob(JobConfig job, JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");

        // Both fields are replaced from the body, and the changes reach storage through the commit
        // that follows.
        job.setName(name);
        job.setDescription(description);
        UnitOfWork.getCurrent().commit();
    }

}
