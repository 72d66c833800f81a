package com.torrotix.ubuild.domain.notification;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.services.jobs.JobPreConditionException;

/**
 * Abstract persistent base for recipient generators. Subclasses decide who gets a notification for
 * an event, and the name and description are stored here.
 */
public abstract class NotificationRecipientGenerator
extends AbstractPersistent {
    /*=====[ Class Variables ]================================================*/

    private static final long serialVersionUID = 1L;

    /*=====[ Instance Variables ]=============================================*/

    String name = null;
    String description = null;

    /*=====[ Constructors ]===================================================*/

    public NotificationRecipientGenerator() {
        super(true);
    }

    NotificationRecipientGenerator(boolean isNew) {
        super(isNew);
    }

    /*=====[ Instance Methods ]===============================================*/

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // The object is marked dirty only when the name really changes, so setting the same value,
        // null to null included, does not cause a save.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * 
     * @see com.torrotix.ubuild.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() throws
    UnableToDeleteException {
        try {
            String[] schemeNames = 
                    NotificationRecipientGeneratorFactory.getInstance()
                        .getNotificationSchemeNamesForRecipientGenerator(this);

            // Deletion is refused while any notification scheme still refers to this generator.
            // The message lists every scheme, e.g. "<translated text> - A, B".
            if (schemeNames.length > 0) {
                // The notification generator is in use.  Schemes must release the 
                // generator before you can delete it.
                StringBuilder message = 
                        new StringBuilder(TranslateMessage.translate("InUseByNotificationScheme") 
                                          + " - ");

                message.append(schemeNames[0]);
                
                for (int i = 1; i < schemeNames.length; i++) {
                    message.append(", ").append(schemeNames[i]);
                }

                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException pe) {
            // Lookup failures are rethrown as UnableToDeleteException, so callers of delete handle
            // one exception type.
            throw new UnableToDeleteException(pe.getMessage(), pe);
        }

        // Reached only when no scheme uses the generator.
        super.delete();
    }

    /**
     * 
     * @param event
     * 
     * @return the list of recipients for generating notifications
     * 
     * @throws JobPreConditionException
     * @throws PersistenceException
     */
    public abstract NotificationRecipient[] determineRecipientArrayFor(NotificationEvent event)
            throws JobPreConditionException, PersistenceException;
}
