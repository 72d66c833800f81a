/*
 * Handles the REST operations on one subscription resolved by the collection's locator: reading
 * it, listing child subscriptions, changing its event, or deleting it. Output is rendered through
 * NotificationSubscriptionJSONRenderer, and writes are committed through the current UnitOfWork.
 */
package com.torrotix.ubuild.web.rest.subscription;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.subscription.NotificationSubscription;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class NotificationSubscriptionResource {
    
    private final NotificationSubscription subscription;
    
    public NotificationSubscriptionResource(NotificationSubscription subscription) {
        this.subscription = subscription;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSubscription() throws Exception {
        JSONObject json = new NotificationSubscriptionJSONRenderer().toSimpleJSON(subscription);
        return Response.ok().entity(json).build();
    }
    
    @GET
    @Path("/children")
    public Response getChildren() throws Exception {
        JSONArray array = new JSONArray();
        
        UBuildUser user = subscription.getUser();
        Persistent subscribedObject = subscription.getSubscribedObject();
        // Children are looked up by this subscription's owner and a handle built from the
        // subscribed object, not by this subscription's id. Each child is rendered in the order
        // the factory returns them.
        Handle subscribedObjectHandle = Handle.valueOf(subscribedObject);
        
        List<NotificationSubscription> children =
                NotificationSubscriptionFactory.getInstance().restoreChildrenForUserAndSubscribedObject(
                user, subscribedObjectHandle);
        
        NotificationSubscriptionJSONRenderer renderer = new NotificationSubscriptionJSONRenderer();
        
        for (NotificationSubscription child : children) {
            array.put(renderer.toSimpleJSON(child));
        }
        
        return Response.ok().entity(array).build();
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSubscription(JSONObject json) throws Exception {
        NotificationSubscriptionJSONRenderer renderer = new NotificationSubscriptionJSONRenderer();
        // The renderer sets the event and commits, and the response then re-renders this same
        // instance, so it shows the new event.
        renderer.updateSubscription(subscription, json);
        
        JSONObject object = renderer.toSimpleJSON(subscription);
        return Response.ok().entity(object).build();
    }
    
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteSubscription() throws Exception {
        // The delete is committed right away, and the 204 reply carries no body despite the JSON
        // @Produces.
        subscription.delete();
        UnitOfWork.getCurrent().commit();
        
        return Response.noContent().build();
    }
}
