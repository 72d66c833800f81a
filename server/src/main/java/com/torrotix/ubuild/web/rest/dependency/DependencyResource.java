/*
 * JAX-RS sub-resource for one dependency, handed over by DependencyCollectionResource after its
 * lookup. GET renders the dependency with DependencyJSONRenderer.toJSON. PUT applies JSON through
 * updateDependency, which stores and commits, and returns the rendered result. DELETE deletes the
 * dependency and commits the current UnitOfWork.
 */
package com.torrotix.ubuild.web.rest.dependency;

import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.persistence.UnitOfWork;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

public class DependencyResource {
    
    private final Dependency dependency;
    
    public DependencyResource(Dependency dependency) {
        this.dependency = dependency;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDependency() throws Exception {
        JSONObject json = new DependencyJSONRenderer().toJSON(this.dependency);
        
        return Response.ok().entity(json).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateDependency(JSONObject json) throws Exception {
        DependencyJSONRenderer renderer = new DependencyJSONRenderer();
        
        // Renders after the store and commit, so the response shows the values that were applied.
        renderer.updateDependency(this.dependency, json);
        JSONObject object = renderer.toJSON(this.dependency);
        
        return Response.ok().entity(object).build();
    }
    
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteDependency() throws Exception {
        this.dependency.delete();
        // The commit follows delete, in the same way that store is followed by a commit in the
        // renderer; the reply has no body.
        UnitOfWork.getCurrent().commit();
        
        return Response.ok().build();
    }
}
