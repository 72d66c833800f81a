/*
 * Serves the notificationSubscriptions REST collection for the current user. A GET builds one
 * entry per active project through NotificationSubscriptionJSONRenderer, with each entry carrying
 * its processes as children. A POST creates a subscription from a JSON body and answers 201
 * Created. The /{id} locator resolves an id, compares the owner with the current user, and hands
 * the request to NotificationSubscriptionResource. findSubscription is the lookup that turns the
 * path id into a stored subscription.
 */
package com.torrotix.ubuild.web.rest.subscription;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.subscription.NotificationSubscription;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionFactory;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;
import com.torrotix.ubuild.web.rest.RestUtils;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("notificationSubscriptions")
public class NotificationSubscriptionCollectionResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getNotificationSubscriptions(@Context UriInfo uriInfo) throws Exception {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
        // parameter means false. In that case unsubscribed processes are dropped, and an
        // unsubscribed project appears only when some process under it is listed.
        boolean allowNull = Boolean.parseBoolean(queryParams.getFirst("allowNull"));
        
        JSONArray array = new JSONArray();
        
        // Get the notification subscriptions for all active projects.
        
        NotificationSubscriptionJSONRenderer renderer =
                new NotificationSubscriptionJSONRenderer();
        
        for (Project project : ProjectFactory.getInstance().restoreAllActive()) {
            JSONObject json = renderer.projectToSubscriptionJSON(project, allowNull);
            // A null result means the project has no entry to show under the current allowNull
            // rule, so it is skipped rather than added as null.
            if (json != null) {
                array.put(json);
            }
        }
        
        return Response.ok().entity(array).build();
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createSubscription(JSONObject json) throws Exception {
        NotificationSubscriptionJSONRenderer renderer =
                new NotificationSubscriptionJSONRenderer();
        
        // Create the notification subscription.
        
        NotificationSubscription subscription = renderer.createSubscription(json);
        
        // Create the server response.
        
        JSONObject object = renderer.toSimpleJSON(subscription);
        // The renderer has already stored and committed the subscription, and the Location header
        // is built from the relative location field it rendered, e.g.
        // /rest2/notificationSubscriptions/42.
        URI uri = UriBuilder.fromPath(object.getString("location")).build();
        return Response.created(uri).entity(object).build();
    }
    
    /**
     * This is a sub-resource locator, so the returned NotificationSubscriptionResource handles
     * GET, PUT, DELETE and /children for this id. A missing subscription maps to NOT_FOUND and one
     * owned by another user maps to FORBIDDEN, both with translated messages naming the id.
     */
    @Path("/{id}")
    public NotificationSubscriptionResource getNotificationSubscription(
            @PathParam("id") String subscriptionId) throws PersistenceException {
        UBuildUser user = UBuildUserFactory.getCurrent();
        
        NotificationSubscription subscription =
                findSubscription(subscriptionId);
        
        // 404 error if there was no subscription with the given ID.
        
        if (subscription == null) {
            String message = TranslateMessage.translate("NotificationSubscriptionNotFoundForException", 
                    subscriptionId);
            WebApplicationExceptionFactory.throwTextException(
                    Response.Status.NOT_FOUND, message);
        }
        
        // 403 error if the subscription does not belong to the user.
        
        else if (!subscription.getUser().equals(user)) {
            String message = TranslateMessage.translate("NotificationSubscriptionNotOwnedByUserException",
                    subscriptionId);
            WebApplicationExceptionFactory.throwTextException(
                    Response.Status.FORBIDDEN, message);
        }
        
        return new NotificationSubscriptionResource(subscription);
    }
    
    /**
     * Returns null both when RestUtils.toId gives no id and when nothing is stored under that id,
     * and the caller reports either case as NOT_FOUND. A PersistenceException during the restore
     * is reported as INTERNAL_SERVER_ERROR instead.
     */
    NotificationSubscription findSubscription(String subscriptionIdentifier) {
        NotificationSubscription subscription = null;
        
        // Get the notification subscription.
        
        RestUtils utils = new RestUtils();
        Long subscriptionId = utils.toId(subscriptionIdentifier);
        
        try {
            if (subscriptionId != null) {
                subscription =
                        NotificationSubscriptionFactory.getInstance().restore(subscriptionId);
            }
        }
        
        // 500 error if restoration failed.
        
        catch (PersistenceException e) {
            String message = TranslateMessage.translate("NotificationSubscriptionRestorationException",
                    subscriptionIdentifier);
            WebApplicationExceptionFactory.throwTextException(
                    Response.Status.INTERNAL_SERVER_ERROR, message);
        }
        
        return subscription;
    }
}
