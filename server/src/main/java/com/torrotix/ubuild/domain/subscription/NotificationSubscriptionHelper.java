package com.torrotix.ubuild.domain.subscription;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFailedEvent;
import com.torrotix.ubuild.domain.notification.NotificationEvent;
import com.torrotix.ubuild.domain.notification.NotificationRecipient;
import com.torrotix.ubuild.domain.notification.NotificationWorkflowEvent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class for determining which users should be added or removed from the
 * notification list for the current notification event. 
 */
public class NotificationSubscriptionHelper {
    
    private static final Logger log = Logger.getLogger(NotificationSubscriptionHelper.class);
    /**
     * This method modifies the notificationUsers List.
     * A user should be added to the list if a NotificationSubscription exists which
     * associates the user with the Process and the Process event matches the NotificationEvent.
     * A user should be removed from the list if a NotificationSubscription exists which
     * associates the user with the Process and the NotificationEvent doesn't match the subscription.
     * Additionally, users should also be removed from the list if the user has disabled notifications
     * in their profile settings.
     * 
     * @param notificationEvent
     * @param notificationUsers
     */
    public void getUpdatedNotificationUsers(NotificationEvent notificationEvent, List<NotificationRecipient> notificationUsers) {
        // only calculate this list if the NotificationEvent is a WorkflowEndEvent or a BuildRequestFailedEvent.
        // The users should be on the list if they have a Process subscription where
        // the event matches the notificationEvent
        // the users should be removed from the list if they don't have a subscription for the process.
        
        if (notificationEvent instanceof WorkflowEndEvent 
                || notificationEvent instanceof BuildRequestFailedEvent) {
            // Both event types are cast to NotificationWorkflowEvent; any other event leaves the
            // list untouched.
            NotificationWorkflowEvent workflowEvent = (NotificationWorkflowEvent) notificationEvent;
            
            Workflow process = workflowEvent.getWorkflow();
            Project project = process.getProject();
            
            // retrieve all NotificationSubscriptions for the project and process
            try {
                NotificationSubscriptionFactory factory = NotificationSubscriptionFactory.getInstance();
                List<NotificationSubscription> subscriptions = factory.restoreAllSubsriptionsForProjectAndProcess(project, process);
                
                Map<UBuildUser, List<NotificationSubscription>> userSubscriptionsMap = getUserSubscriptionMap(subscriptions);
                
                // iterate through the users and their user subscriptions.
                // For each iteration, track the Project event (could be default) and Process event (could be default)
                // Only expect one project and one process event.
                for (Map.Entry<UBuildUser, List<NotificationSubscription>> entry : userSubscriptionsMap.entrySet()) {
                    UBuildUser user = entry.getKey();
                    List<NotificationSubscription> userSubscriptions = entry.getValue();
                    
                    SubscriptionEventEnum projectEvent = SubscriptionEventEnum.DEFAULT;
                    SubscriptionEventEnum processEvent = SubscriptionEventEnum.DEFAULT;
                    
                    for (NotificationSubscription subscription : userSubscriptions) {
                        // Resolves the subscribed object. Anything that is not a Project counts as
                        // the process, and if a user has several subscriptions of one kind, the
                        // last one wins.
                        if (subscription.getSubscribedObject() instanceof Project) {
                            projectEvent = subscription.getEvent();
                        }
                        else {
                            processEvent = subscription.getEvent();
                        }
                    }
                    
                    // only continue if there was a process or project event
                    if (processEvent != SubscriptionEventEnum.DEFAULT || projectEvent != SubscriptionEventEnum.DEFAULT) {
                        
                        boolean addNotificationUser = shouldSendNotification(projectEvent, processEvent, workflowEvent);
                        
                        // Users are only added when absent, so this never creates duplicates.
                        // contains() and remove() depend on UBuildUser equality with the
                        // recipients already in the list.
                        if (addNotificationUser && !notificationUsers.contains(user)) {
                            notificationUsers.add(user);
                        }
                        else if (!addNotificationUser && notificationUsers.contains(user)) {
                            notificationUsers.remove(user);
                        }
                    }
                }
                
                // Remove all users with notifications disabled
                List<UBuildUser> removeUsers = UBuildUserFactory.getInstance().restoreAllWithNotificationsDisabled();
                for (UBuildUser user : removeUsers) {
                    notificationUsers.remove(user);
                }
            }
            catch (PersistenceException e) {
                // The error is logged and not rethrown, so any changes already made to the list
                // stay in place.
                log.error("Unable to get Notification Subscriptions for project '" + project.getName() 
                        + "'. Could not determine which users should be added or removed from the notification list.", e);
            }
        }
    }
    
    
    /**
     * Indicates whether a notification should be sent based on the subscription criteria
     * for the user and project / process.  
     * @param projectSubscriptionEvent
     * @param subscriptionEvent
     * @param event
     */
    boolean shouldSendNotification(SubscriptionEventEnum projectSubscriptionEvent,
            SubscriptionEventEnum subscriptionEvent, NotificationWorkflowEvent event) {
        boolean result = false;
        
        // NONE at either level suppresses the notification. For example, project NONE with process
        // SUCCESS sends nothing.
        if (subscriptionEvent == SubscriptionEventEnum.NONE || projectSubscriptionEvent == SubscriptionEventEnum.NONE) {
            return result;
        }
        
        // A DEFAULT process event falls back to the project event. For example, project FAILURE
        // with process DEFAULT is evaluated as FAILURE, while both DEFAULT sends nothing.
        if (subscriptionEvent == SubscriptionEventEnum.DEFAULT) {
            subscriptionEvent = projectSubscriptionEvent;
        }
        if (subscriptionEvent == SubscriptionEventEnum.DEFAULT) {
            return result;
        }

        if (event instanceof WorkflowEndEvent) {
            WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent) event;
            WorkflowCase workflowCase = workflowEndEvent.getSource();

            result = checkWorkflowEndEventCriteria(subscriptionEvent, workflowCase);
        }
        else if (event instanceof BuildRequestFailedEvent) {
            result = checkBuildRequestFailedEventCriteria(subscriptionEvent);
        }
        
        return result;
    }
    
    
    boolean checkWorkflowEndEventCriteria(SubscriptionEventEnum subscriptionEvent, 
            WorkflowCase workflowCase) {
        boolean result = false;
        
        WorkflowStatusEnum workflowStatus = workflowCase.getStatus();
        
        // SUCCESS and SUCCESS_AND_FAILURE match a successful run. STATUS_CHANGE is not a success
        // event, so it always falls through to its own branch.
        if (workflowStatus.isSuccess() && subscriptionEvent.isSuccess()) {
            result = true;
        }
        else if (!workflowStatus.isSuccess() 
                && (subscriptionEvent == SubscriptionEventEnum.FAILURE
                    || subscriptionEvent == SubscriptionEventEnum.SUCCESS_AND_FAILURE)) {
            result = true;
        }
        else if (subscriptionEvent == SubscriptionEventEnum.STATUS_CHANGE) {
            BuildLife buildLife = workflowCase.getBuildLife();
            BuildLife previousBuildLife = (BuildLife) buildLife.getPrevBuildLife();
            
            if (previousBuildLife == null) {
                result = true;
            }
            else {
                WorkflowCase prevWorkflowCase = previousBuildLife.getOriginatingWorkflow();
                
                if (prevWorkflowCase == null || !prevWorkflowCase.isComplete() 
                        || prevWorkflowCase.isSuccess() != workflowCase.isSuccess()) {
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    
    boolean checkBuildRequestFailedEventCriteria(SubscriptionEventEnum subscriptionEvent) {
        // A failed request matches only events that include failure; SUCCESS and STATUS_CHANGE
        // never send.
        return (subscriptionEvent == SubscriptionEventEnum.FAILURE
                || subscriptionEvent == SubscriptionEventEnum.SUCCESS_AND_FAILURE);
    }
    
    
    private Map<UBuildUser, List<NotificationSubscription>> getUserSubscriptionMap(List<NotificationSubscription> subscriptions) {
        Map<UBuildUser, List<NotificationSubscription>> map = new HashMap<UBuildUser, List<NotificationSubscription>>();

        for (NotificationSubscription subscription : subscriptions) {
            // Each user is dereferenced here, and subscriptions are grouped by UBuildUser equals()
            // and hashCode().
            UBuildUser user = subscription.getUser();
            
            List<NotificationSubscription> subscriptionList = map.get(user);
            
            if (subscriptionList == null || subscriptionList.isEmpty()) {
                subscriptionList = new ArrayList<NotificationSubscription>();
                
                map.put(user, subscriptionList);
            }
            
            subscriptionList.add(subscription);
        }
        
        return map;
    }
}
