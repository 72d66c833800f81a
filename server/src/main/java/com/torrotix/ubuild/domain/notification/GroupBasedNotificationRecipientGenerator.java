/*
 * Finds notification recipients through security groups. Only group ids are stored, and each id is
 * resolved through the group factory from SecurityConfiguration at the moment it is needed. For an
 * event, the users of every stored group are gathered without repeats and passed to
 * NotificationSubscriptionHelper before the result array is built. Changes to the id list mark the
 * generator dirty only when the list actually changes, and the XML marshaller reads and writes the
 * list directly.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A notification strategy for recipients which gets the appropriate group(s) and find
 * the matching UBuild user object(s) for each.
 */
public class GroupBasedNotificationRecipientGenerator extends NotificationRecipientGenerator {

    private static final long serialVersionUID = 1L;

    /**
     * Holds group ids rather than Group objects, so each group is looked up again on every
     * getGroups or determineRecipientArrayFor call.
     */
    PersistentList<String> groupIDList = new PersistentArrayList<String>();


    /**
     * Constructor
     */
    public GroupBasedNotificationRecipientGenerator() {
        super(true);
    }


    /**
     * Constructor, primarily for use by the persistence framework.
     *
     * @param isNew
     */
    GroupBasedNotificationRecipientGenerator(boolean isNew) {
        super(isNew);
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent#getMaterializedReferenceArray()
     */
    public Persistent[] getMaterializedReferenceArray() {
        return null;
    }

    /**
     * @return array of groups currently in the list
     */
    public Group[] getGroups() {
        // One entry is added per stored id, in list order, holding whatever the factory returns
        // for that id.
        List<Group> groupListToReturn = new ArrayList<Group>();
        for(String g : this.groupIDList) {
        	Group group = SecurityConfiguration.getGroupFactory().getGroupById(g);
        	groupListToReturn.add(group);
        }
        return groupListToReturn.toArray(new Group[groupListToReturn.size()]);
    }

    /**
     * 
     * @param group
     */
    public void addGroup(Group group) {
        // Groups are compared only by id, so two Group objects with the same id count as one.
        if (!this.groupIDList.contains(group.getId())) {
            this.setDirty();
            this.groupIDList.add(group.getId());
        }
    }

   
    public boolean hasGroup(Group group) {
    	return this.groupIDList.contains(group.getId());
    }
    
    /**
     * 
     * @param group
     */
    public void removeGroup(Group group) {
        if (this.groupIDList.remove(group.getId())) {
            this.setDirty();
        }
    }

    public void removeAllGroups() {
        if (this.groupIDList.size() > 0) {
            this.setDirty();
            this.groupIDList.clear();
        }
    }

    public Group getGroupForId(String id) {
    	return SecurityConfiguration.getGroupFactory().getGroupById(id);
    }

    /**
     * @see com.torrotix.ubuild.domain.notification.NotificationRecipientGenerator#determineRecipientArrayFor(NotificationEvent)
     */
    @Override
    public NotificationRecipient[] determineRecipientArrayFor(NotificationEvent event) {
    	
        // A set ensures a user who belongs to two listed groups is added once, as judged by
        // UBuildUser equality. The set's iteration order, and therefore the order of the result,
        // is not defined.
        Set<UBuildUser> userSet = new HashSet<UBuildUser>();

        for (int i = 0; i < this.groupIDList.size(); i++) {
            Group group = getGroupForId(this.groupIDList.get(i));
            UBuildUser[] users;
            try {
                users = UBuildUserFactory.getInstance().restoreAllForGroup(group);
            } catch (PersistenceException e) {
                // The checked PersistenceException is wrapped in a runtime exception because this
                // method declares none.
                throw new PersistenceRuntimeException(e);
            }
            Collections.addAll(userSet, users);
        }

        List<NotificationRecipient> userList = new ArrayList<NotificationRecipient>(userSet);
        NotificationSubscriptionHelper helper = new NotificationSubscriptionHelper();
        // Any return value from the helper is not used. The result is built from userList after
        // this call, so only changes the helper makes to that list take effect.
        helper.getUpdatedNotificationUsers(event, userList);

        return userList.toArray(new NotificationRecipient[userList.size()]);
    }
}
