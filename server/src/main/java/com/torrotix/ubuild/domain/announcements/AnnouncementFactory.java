/*
 * Singleton that loads announcements through the current UnitOfWork instead of calling the DAO
 * directly. restoreAll copies the Persistent array returned by the scope into a typed Announcement
 * array.
 */
package com.torrotix.ubuild.domain.announcements;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class AnnouncementFactory extends Factory {
    
    /**
     * The instance is created once when the class loads. The constructor is protected, so code
     * outside the package and its subclasses reaches the factory only through getInstance.
     */
    private static AnnouncementFactory instance = new AnnouncementFactory();
    
    /**
     * Gets the singleton instance of the factory.
     * 
     * @return The factory instance
     */
    public static AnnouncementFactory getInstance() {
        return instance;
    }

    /**
     * Creates a {@link AnnouncementFactory}.
     */
    protected AnnouncementFactory() {
        // no-op
    }

    public Announcement restore(Long id)
            throws PersistenceException {
        // UnitOfWork.getCurrent supplies the scope for the current context, and the lookup by
        // class and id is delegated to it.
        UnitOfWork scope = UnitOfWork.getCurrent();
        Announcement result = null;
        result = scope.restore(
                Announcement.class, id
            );
        return result;
    }

    public Announcement[] restoreAll()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Announcement[] result = null;
        Persistent[] temp = scope.restoreAll(Announcement.class);
        // The scope's result is declared as Persistent[], so each element is cast into a new
        // Announcement array. An empty result gives an empty array.
        result = new Announcement[temp.length];
        for (int i = 0; i < temp.length; i++) {
            result[i] = (Announcement) temp[i];
        }
        return result;
    }
}
