/*
 * Serves subscription lookups for the domain layer by sending every read through the current
 * UnitOfWork. It either restores subscriptions directly or wraps a NotificationSubscriptionDaoSql
 * method, named as a string with its parameter types, in a GenericDelegate. Those names and Class
 * arrays must match the DAO's method signatures exactly. The convenience overloads only turn
 * users, projects and workflows into handles or ids before delegating. The child lookup combines
 * workflow listing with per-workflow subscription lookups.
 */
package com.torrotix.ubuild.domain.subscription;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory class for creating domain objects.
 */
public class NotificationSubscriptionFactory 
    extends Factory {
    
    /**
     * Created on the first getInstance call and shared by all later calls.
     */
    static NotificationSubscriptionFactory instance = null;
    
    public static NotificationSubscriptionFactory getInstance() {
        if (instance == null) {
            instance = new NotificationSubscriptionFactory();
        }
        
        return instance;
    }
    

    public NotificationSubscription restore(Long id) 
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.restore(NotificationSubscription.class, id);
    }

    
    public List<NotificationSubscription> restoreAll() 
            throws PersistenceException {
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The unit of work returns Persistent[], so the elements are copied into a typed array;
        // arraycopy throws ArrayStoreException if any element is not a subscription.
        Persistent[] temp = uow.restoreAll(NotificationSubscription.class);
        
        NotificationSubscription[] subscriptionArray = new NotificationSubscription[temp.length];
        System.arraycopy(temp, 0, subscriptionArray, 0, temp.length);
        
        return Arrays.asList(subscriptionArray);
    }
    
    
    public List<NotificationSubscription> restoreAllForUser(Handle user)
            throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();
        // The name and parameter types must match the DAO's restoreAllForUser(Handle), and the
        // result is cast unchecked to a list.
        GenericDelegate delegate = new GenericDelegate(NotificationSubscription.class, "restoreAllForUser",
                new Class[]{Handle.class}, user);
        
        @SuppressWarnings("unchecked") 
        List<NotificationSubscription> result = (List<NotificationSubscription>) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    public List<NotificationSubscription> restoreAllForUser(UBuildUser user)
            throws PersistenceException {

        // Converts the user to a handle; the DAO uses only its id.
        return restoreAllForUser(Handle.valueOf(user));
    }
    
    
    public List<NotificationSubscription> restoreAllForSubscribedObject(Handle subscribedObject)
            throws PersistenceException {

        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(NotificationSubscription.class, "restoreAllForSubscribedObject",
                new Class[]{Handle.class}, subscribedObject);
                
        @SuppressWarnings("unchecked")
        List<NotificationSubscription> result = (List<NotificationSubscription>) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    public List<NotificationSubscription> restoreAllForProcess(Workflow process)
            throws PersistenceException {
        
        return restoreAllForSubscribedObject(Handle.valueOf(process));
    }
    
    
    public List<NotificationSubscription> restoreAllForProject(Project project)
            throws PersistenceException {
        
        return restoreAllForSubscribedObject(Handle.valueOf(project));
    }
    
    
    public NotificationSubscription restoreForUserAndSubscribedObject(UBuildUser user, Handle subscribedObject)
            throws PersistenceException {
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Long.class matches the DAO's Long userId parameter, and user.getId() is passed boxed.
        GenericDelegate delegate = new GenericDelegate(NotificationSubscription.class, "restoreForUserAndSubscribedObject",
                new Class[]{Long.class, Handle.class}, user.getId(), subscribedObject);
        
        NotificationSubscription result = (NotificationSubscription) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    public List<NotificationSubscription> restoreAllForSubscribedObjects(Handle... subscribedObjects)
            throws PersistenceException {
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The array is wrapped in Object[] so it reaches the DAO as a single Handle[] argument
        // instead of being spread into separate arguments.
        GenericDelegate delegate = new GenericDelegate(
                NotificationSubscription.class, 
                "restoreAllForSubscribedObjects",
                new Class[] {Handle[].class}, 
                new Object[] {subscribedObjects} );
                
        @SuppressWarnings("unchecked")
        List<NotificationSubscription> result = (List<NotificationSubscription>) uow.executeDelegate(delegate);
        
        return result;
    }
    
    
    public List<NotificationSubscription> restoreAllSubsriptionsForProjectAndProcess(Project project, Workflow process)
            throws PersistenceException {
        
        // The DAO's OR query returns both the project-level and the process-level subscriptions in
        // one list.
        return restoreAllForSubscribedObjects(Handle.valueOf(project), Handle.valueOf(process));
    }
    
    
    public NotificationSubscription restoreForUserAndProject(UBuildUser user, Project project)
            throws PersistenceException {
        
        return restoreForUserAndSubscribedObject(user, Handle.valueOf(project));
    }
    
    
    public NotificationSubscription restoreForUserAndProcess(UBuildUser user, Workflow process)
            throws PersistenceException {
        
        return restoreForUserAndSubscribedObject(user, Handle.valueOf(process));
    }
    
    
    /**
     * Only a Project handle yields results, and any other class returns an empty list. For each
     * workflow of the project, the user's subscription is looked up; null results are skipped, and
     * duplicates are skipped as judged by contains, which uses equals.
     */
    public List<NotificationSubscription> restoreChildrenForUserAndSubscribedObject(
            UBuildUser user, Handle subscribedObject) 
            throws PersistenceException {
        List<NotificationSubscription> result = new ArrayList<NotificationSubscription>();
        
        if (subscribedObject.getTargetClass().equals(Project.class)) {
            // Workflows are listed by the project handle, and each one costs a separate
            // subscription lookup below.
            Workflow[] workflows = WorkflowFactory.getInstance().restoreAllForProject(subscribedObject);
            
            for (Workflow workflow : workflows) {
                NotificationSubscription subscription = restoreForUserAndProcess(user, workflow);
                
                if (subscription != null && !result.contains(subscription)) {
                    result.add(subscription);
                }
            }
        }
        
        return result;
    }
    
    
    public List<NotificationSubscription> restoreChildrenForUserAndProject(UBuildUser user, Project project)
            throws PersistenceException {
        
        return restoreChildrenForUserAndSubscribedObject(user, Handle.valueOf(project));
    }
}
