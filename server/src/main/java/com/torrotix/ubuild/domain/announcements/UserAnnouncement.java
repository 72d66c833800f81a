/*
 * Links one Announcement to one UBuildUser with a per-user seen flag. Each setter marks the object
 * dirty. getPreCommitPersistentArray adds the referenced announcement and user to the superclass's
 * list of persistent objects, for the persistence layer's pre-commit step.
 */
package com.torrotix.ubuild.domain.announcements;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.security.UBuildUser;

public class UserAnnouncement extends AbstractPersistent {

    private static final long serialVersionUID = 5703285228314787034L;
    
    /**
     * A new user announcement starts out unseen.
     */
    private boolean seen = false; 
    private Announcement announcement;
    private UBuildUser user;

    public UserAnnouncement() {
        super();
    }

    public UserAnnouncement(boolean isNew) {
        super(isNew);
    }
    
    public void setSeen(boolean seen) {
        setDirty();
        this.seen = seen;
    }
    
    public boolean isSeen() {
        return seen;
    }

    public Announcement getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(Announcement announcement) {
        setDirty();
        this.announcement = announcement;
    }
    
    public UBuildUser getUser() {
        return user;
    }

    public void setUser(UBuildUser user) {
        setDirty();
        this.user = user;
    }

    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // The helper gathers the superclass's array and the two references, skipping any that are
        // null. An object with neither the announcement nor the user set yields only the
        // superclass's entries.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(super.getPreCommitPersistentArray());
        helper.addIfNotNull(this.announcement);
        helper.addIfNotNull(this.user);
        
        return helper.getArray();
    }
}
