/*
 * Sub-resource for the dependencies of one build profile, which is fixed when the object is
 * constructed. GET lists them as JSON, POST creates one from JSON, and PUT turns posted
 * Codestation project XML into a project that holds only the computed dependency plan. "/{id}"
 * resolves to a DependencyResource through findDependency. A missing dependency is reported as 404
 * and a persistence failure as 500, each with a translated message.
 */
package com.torrotix.ubuild.web.rest.dependency;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.server.CodestationServer;
import com.torrotix.ubuild.codestation.CodestationXmlHelper;
import com.torrotix.ubuild.codestation.DependencyPlan;
import com.torrotix.ubuild.codestation.xml.Dependencies;
import com.torrotix.ubuild.codestation.xml.Project;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyFactory;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class DependencyCollectionResource {    
    /**
     * The profile whose dependencies are listed and which becomes the dependent side of any new
     * dependency.
     */
    private final BuildProfile profile;
    
    public DependencyCollectionResource(BuildProfile profile) {
        this.profile = profile;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDependencies() throws Exception {
        JSONArray array = new JSONArray();
        
        DependencyJSONRenderer renderer = new DependencyJSONRenderer();

        // Renders each dependency in the order restoreAllForProfile returns them.
        for (Dependency dep : DependencyFactory.getInstance().restoreAllForProfile(profile)) {
            array.put(renderer.toJSON(dep));
        }
        
        return Response.ok().entity(array).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_XML)
    public Project setDependenciesXml(Project projectXml) throws Exception {
        Project project = new Project();
        DependencyPlan depPlan = CodestationServer.getInstance().getDependencyPlan(projectXml);
        CodestationXmlHelper xmlHelper = new CodestationXmlHelper();
        Dependencies dependencies = xmlHelper.dependencyPlanToDependenciesXml(depPlan);
        project.setDependencies(dependencies); 
        
        return project;
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createDependency(JSONObject json) throws Exception {
        DependencyJSONRenderer renderer = new DependencyJSONRenderer();
        
        // The renderer stores the new dependency and commits the unit of work before this line
        // renders it.
        Dependency depencency = renderer.createDependency(profile, json);
        JSONObject object = renderer.toJSON(depencency);
        
        return Response.ok().entity(object).build();
    }
    
    @Path("/{id}")
    public DependencyResource getDependency(@PathParam("id") String depencencyId) {
        // A null result, whether from an id that could not be turned into a number or from a
        // failed lookup, is reported as 404 with the id in the message.
        Dependency depencency = findDependency(depencencyId);
        if (depencency == null) {
            String message = TranslateMessage.translate(
                    "DependencyNotFoundException", depencencyId);
            WebApplicationExceptionFactory.throwTextException(Response.Status.NOT_FOUND, message);
        }
        
        DependencyResource resource = new DependencyResource(depencency);
        
        return resource;
    }

    Dependency findDependency(String depencencyIdentifier)  {
        Dependency depencency = null;
        
        RestUtils utils = new RestUtils();

        // If toId yields null, no restore is attempted and null is returned to the caller.
        Long depencencyId = utils.toId(depencencyIdentifier);
        try {
            if (depencencyId != null) {
                depencency = DependencyFactory.getInstance().restore(depencencyId);
            }
        }
        catch (PersistenceException e) {
            // return an error message to the browser
            String message = TranslateMessage.translate(
                    "DependencyRestorationException", depencencyIdentifier);
            // Only PersistenceException is converted into a 500 text response here; any other
            // exception propagates.
            WebApplicationExceptionFactory.throwTextException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        
        return depencency;
    }
}
