/*
 * JAX-RS sub-resource for one repository's trigger: GET returns it as JSON, POST creates it if
 * absent and returns it, and DELETE removes it and commits. The trigger is read from the
 * repository once, at construction, and kept in a field. GET and DELETE work from that snapshot
 * and go through checkTriggerExists when it is null. POST rereads the repository instead, and all
 * rendering and creation goes through RepositoryTriggerJSONRenderer.
 */
package com.torrotix.ubuild.web.rest.repository.trigger;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryTrigger;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

/**
 * Web resource for repository trigger
 */
public class RepositoryTriggerResource {
    
    private final Repository repository; 
    /**
     * Snapshot taken in the constructor; POST works on a local variable and never updates this
     * field.
     */
    private RepositoryTrigger trigger; 
    
    public RepositoryTriggerResource(Repository repo) {
        repository = repo; 
        trigger = repo.getRepositoryTrigger(); 
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositoryTrigger() throws Exception {
        checkTriggerExists(); 
        JSONObject json = new RepositoryTriggerJSONRenderer().toJSON(trigger);
        return Response.ok().entity(json).build();
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createRepositoryTrigger() throws Exception {
        // Reread here rather than taken from the field. An existing trigger is returned unchanged,
        // so repeated POSTs create at most one trigger.
        RepositoryTrigger trigger = repository.getRepositoryTrigger();
        RepositoryTriggerJSONRenderer renderer = new RepositoryTriggerJSONRenderer(); 
        if(trigger == null) {
            trigger = renderer.createRepositoryTrigger(repository);
        }
        JSONObject object = renderer.toJSON(trigger);
        return Response.ok().entity(object).build(); 
    }
    
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRepositoryTrigger() throws Exception {
        checkTriggerExists();
        // Deletion only takes effect in storage once the commit on the next line runs.
        trigger.delete();
        UnitOfWork.getCurrent().commit();
        return Response.ok().build();
    }
    
    /**
     * When no trigger was found at construction, a NOT_FOUND status and the translated message are
     * passed to WebApplicationExceptionFactory.
     */
    private void checkTriggerExists() {
        if (trigger == null) {
            String message = TranslateMessage.translate("RepositoryTriggerNoTriggerMessage");
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
    }
}
