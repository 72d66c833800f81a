/*
 * A persistent notification scheme holding a name, a description and an ordered list of who/when
 * entries. Every mutator calls setDirty() so the persistence layer knows the object changed.
 * Entries are unique by contains(), and a newly added entry gets this scheme as its owner.
 * Index-based access ignores out-of-range positions instead of throwing. Deleting is refused while
 * any active project still uses the scheme.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;

public class NotificationScheme
    extends AbstractPersistent {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -6262477115708003357L;

    String name = null;

    String description = null;

    PersistentList<NotificationSchemeWhoWhen> whoWhenList =
        new PersistentArrayList<NotificationSchemeWhoWhen>();

    public NotificationScheme() {
        super();
    }

    public NotificationScheme(boolean isNew) {
        super(isNew);
    }

    /**
     * Marks the object dirty even when the new name equals the old one.
     */
    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public NotificationSchemeWhoWhen[] getWhoWhenArray() {
        NotificationSchemeWhoWhen[] result = new NotificationSchemeWhoWhen[whoWhenList.size()];
        whoWhenList.toArray(result);
        return result;
    }

    public boolean containsWhoWhen(NotificationSchemeWhoWhen whoWhen) {
        return whoWhenList.contains(whoWhen);
    }

    public NotificationSchemeWhoWhen getWhoWhen(int seq) {
        NotificationSchemeWhoWhen whoWhen = null;
        // An index outside 0..size-1, including a negative one, yields null rather than an
        // IndexOutOfBoundsException.
        if (0 <= seq && seq < whoWhenList.size()) {
            whoWhen = whoWhenList.get(seq);
        }

        return whoWhen;
    }

    public void addWhoWhen(NotificationSchemeWhoWhen whoWhen) {
        // The object is marked dirty before the duplicate check, so adding an entry that is
        // already present still marks it dirty.
        setDirty();
        if (!whoWhenList.contains(whoWhen)) {
            whoWhenList.add(whoWhen);
            // The owner is set only for newly added entries. A duplicate keeps whatever owner it
            // already had.
            whoWhen.setOwner(this);
        }
    }

    public void removeWhoWhen(NotificationSchemeWhoWhen whoWhen) {
        // The object is marked dirty only when the list actually held the entry.
        if (whoWhenList.remove(whoWhen)) {
            setDirty();
        }
    }

    public void removeWhoWhen(int seq) {
        // An out-of-range index is ignored without error, and the object stays clean.
        if (0 <= seq && seq < whoWhenList.size()) {
            if (whoWhenList.remove(seq) != null) {
                setDirty();
            }
        }
    }

    /**
     *
     * @see com.torrotix.ubuild.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        try {
            String[] projectNames = NotificationSchemeFactory
                    .getInstance()
                    .getActiveProjectNamesForNotificationScheme(this);
            // For active projects A and B, the message is the translated "InUseByProjects" text
            // followed by " - A, B".
            if (projectNames.length > 0) {
                StringBuilder message = new StringBuilder(TranslateMessage
                        .translate("InUseByProjects") + " - ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    message.append(", ");
                    message.append(projectNames[i]);
                }
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            // A failed lookup also blocks deletion, rethrown with the original exception kept as
            // the cause.
            throw new UnableToDeleteException(e.getMessage(), e);
        }

        // Reached only when no active project uses the scheme.
        super.delete();
    }
}
