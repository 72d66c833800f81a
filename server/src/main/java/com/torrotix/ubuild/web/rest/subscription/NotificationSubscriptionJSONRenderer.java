/*
 * Converts notification subscriptions to and from JSON and performs their create and update
 * writes. For listings, a project entry is built from the current user's subscription to that
 * project plus a children array of entries for its active processes. subscriptionToJSON shapes
 * every entry with the same keys and fills nulls where the user has no subscription.
 * createSubscription and updateSubscription read the JSON body, change the subscription and commit
 * the current UnitOfWork themselves, so callers do not commit.
 */
package com.torrotix.ubuild.web.rest.subscription;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.subscription.NotificationSubscription;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionFactory;
import com.torrotix.ubuild.domain.subscription.SubscriptionEventEnum;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class NotificationSubscriptionJSONRenderer extends BaseJSONRenderer {

    public JSONObject toSimpleJSON(NotificationSubscription subscription) throws JSONException {
        // allowNull is false here, but it matters only when the subscription is null, and a
        // non-null subscription always yields an entry.
        return subscriptionToJSON(subscription.getSubscribedObject(), subscription, false);
    }

    public JSONObject projectToSubscriptionJSON(Project project, boolean allowNull)
            throws Exception {
        
        UBuildUser user = UBuildUserFactory.getCurrent();
        
        NotificationSubscription subscription = NotificationSubscriptionFactory.getInstance()
                .restoreForUserAndProject(user, project);

        // Children are built with the caller's allowNull before it changes. If any process entry
        // exists, allowNull is forced to true so the project entry is produced even without its
        // own subscription, and its children stay reachable. For example, with allowNull false, no
        // project subscription and one subscribed process, the project comes back with null fields
        // and that one child.
        JSONArray childrenJson = childrenToJSON(project, allowNull);
        if (childrenJson.length() > 0) {
            allowNull = true;
        }
        
        JSONObject json = subscriptionToJSON(project, subscription, allowNull);
        // json is null only when the project has no subscription, no child entries and allowNull
        // is false.
        if (json != null) {
            put(json, "children", childrenJson);
        }
        
        return json;
    }
    
    public NotificationSubscription createSubscription(JSONObject json) throws Exception  {
        UBuildUser user = UBuildUserFactory.getCurrent();
        
        // Only projects and processes are subscribed to; the store checks that the user may view them.
        String subscribedObjectClassName = getJSONString(json, "subscribedObjectType");
        // Only the exact class names of Workflow or Project pass. Any other name picks Project and
        // then fails the name comparison, which throws ClassNotFoundException, and a null name
        // fails the same way.
        Class subscribedObjectClass = Workflow.class.getName().equals(subscribedObjectClassName)
                ? Workflow.class : Project.class;
        if (!subscribedObjectClass.getName().equals(subscribedObjectClassName)) {
            throw new ClassNotFoundException(subscribedObjectClassName);
        }
        Long subscribedObjectId = getJSONLong(json, "subscribedObjectId");
        Handle subscribedObjectHandle = new Handle(subscribedObjectClass, subscribedObjectId);
        
        String eventStr = getJSONString(json, "event");
        // Enum.valueOf needs the exact constant name. An unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException.
        SubscriptionEventEnum event = SubscriptionEventEnum.valueOf(eventStr);
        
        NotificationSubscription subscription = new NotificationSubscription(
                subscribedObjectHandle, user, event);
        // The subscription is stored and the unit of work committed before returning, so the
        // caller renders a subscription that is already persisted.
        subscription.store();
        UnitOfWork.getCurrent().commit();
        
        return subscription;
    }
    
    public void updateSubscription(NotificationSubscription subscription, JSONObject json)
            throws Exception {
        
        String eventStr = getJSONString(json, "event");
        // Only the event changes, while the subscribed object and the owner stay as they were
        // created.
        SubscriptionEventEnum event = SubscriptionEventEnum.valueOf(eventStr);
        
        subscription.setEvent(event);
        UnitOfWork.getCurrent().commit();
    }
    
    public JSONArray childrenToJSON(Project project, boolean allowNull) throws Exception {

        JSONArray array = new JSONArray();
        
        UBuildUser user = UBuildUserFactory.getCurrent();
        
        // Loop through each of the active processes in the project.
        
        Workflow[] processes =
                WorkflowFactory.getInstance().restoreAllActiveForProject(project);
        // Each process is matched with the current user's own subscription to it, and a process
        // without one adds an entry only when allowNull is true.
        for (Workflow process : processes) {

            NotificationSubscription subscription = NotificationSubscriptionFactory.getInstance()
                    .restoreForUserAndProcess(user, process);

            JSONObject json = subscriptionToJSON(process, subscription, allowNull);
            if (json != null) {
                array.put(json);
            }
        }
        
        return array;
    }
    
    /**
     * Both branches emit the same seven keys, so clients can treat all entries alike. Without a
     * subscription, the type comes from the object's runtime class, and id, userId, event and
     * location are null, with null returned instead if allowNull is false. With a subscription,
     * the type and id come from the stored handle and location points at the subscription's REST
     * path.
     */
    public JSONObject subscriptionToJSON(Persistent subscribedObject,
            NotificationSubscription subscription, boolean allowNull) throws JSONException {

        JSONObject json = null;
        
        // Without a subscription, an entry with empty subscription info is only built when nulls are allowed.

        if (subscription == null) {
            if (allowNull) {
                json = new JSONObject();
                put(json, "id", null);
                put(json, "userId", null);
                put(json, "subscribedObjectType", subscribedObject.getClass().getName());
                put(json, "subscribedObjectId", subscribedObject.getId());
                put(json, "event", null);
                put(json, "location", null);
                put(json, "subscribedObjectName", subscribedObject.getName());
            }
        }
        else {
            json = new JSONObject();
            
            Handle subscribedObjectHandle = subscription.getSubscribedObjectHandle();
            
            put(json, "id", subscription.getId());
            put(json, "userId", subscription.getUser().getId());
            put(json, "subscribedObjectType", subscribedObjectHandle.getTargetClass().getName());
            put(json, "subscribedObjectId", subscribedObjectHandle.getId());
            put(json, "event", subscription.getEvent());
            put(json, "location", "/rest2/notificationSubscriptions/" + subscription.getId());
            put(json, "subscribedObjectName", subscribedObject.getName());
        }
        
        return json;
    }
}
