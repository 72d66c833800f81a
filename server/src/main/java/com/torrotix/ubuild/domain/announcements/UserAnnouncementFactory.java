package com.torrotix.ubuild.domain.announcements;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Singleton that reaches user announcements through the current UnitOfWork.
 */
public class UserAnnouncementFactory extends Factory {
    
    private static UserAnnouncementFactory instance = new UserAnnouncementFactory();
    
    /**
     * Gets the singleton instance of the factory.
     * 
     * @return The factory instance
     */
    public static UserAnnouncementFactory getInstance() {
        return instance;
    }

    /**
     * Creates a {@link UserAnnouncementFactory}.
     */
    protected UserAnnouncementFactory() {
        // no-op
    }

    public UserAnnouncement restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        UserAnnouncement result = null;
        result = scope.restore(
                UserAnnouncement.class, id
            );
        return result;
    }

    public UserAnnouncement[] restoreAll()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        UserAnnouncement[] result = null;
        Persistent[] temp = scope.restoreAll(UserAnnouncement.class);
        // Casts element by element. An element of another type fails with ClassCastException.
        result = new UserAnnouncement[temp.length];
        for (int i = 0; i < temp.length; i++) {
            result[i] = (UserAnnouncement) temp[i];
        }
        return result;
    }

    /**
     * Restores all announcements of the given user.
     * 
     * @param user
     *            the user
     * @return the user announcements of the user
     * @exception PersistenceException
     *                thrown if there is a persistence problem
     */
    public UserAnnouncement[] restoreAllForUser(UBuildUser user)
            throws PersistenceException {
        // Starts out empty, so a user that is not stored yet gets a zero-length array without any
        // database access.
        Persistent[] resultArray = new Persistent[0];
        // a user that is not stored yet has no announcements
        if (!user.isNew()) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // The method name "restoreAllForUser" and the parameter types given here must keep
            // matching UserAnnouncementDaoSql.restoreAllForUser(UBuildUser). The user is passed as
            // the argument.
            GenericDelegate delegate = new GenericDelegate(
                    UserAnnouncement.class, "restoreAllForUser", 
                    new Class[] {UBuildUser.class}, user);
            resultArray = (Persistent[]) scope.executeDelegate(delegate);
        }
        UserAnnouncement[] result = new UserAnnouncement[resultArray.length];
        // Copies into a typed array. Arrays.asList(...).toArray throws ArrayStoreException if an
        // element is not a UserAnnouncement.
        Arrays.asList(resultArray).toArray(result);
        return result;
    }
}
