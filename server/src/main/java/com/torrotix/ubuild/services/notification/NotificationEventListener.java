/*
 * Connects the event service to the notification service: it subscribes to NotificationEvent and
 * passes each matching event to the service it was built with.
 */
package com.torrotix.ubuild.services.notification;

import com.torrotix.ubuild.domain.notification.NotificationEvent;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.criteria.Criteria;

import java.util.EventObject;

public class NotificationEventListener
implements EventListener {

    private final NotificationService service;


    /**
     * Package-private, so only code in this package can bind a listener to a service.
     */
    NotificationEventListener(NotificationService service) {

        this.service = service;
    }


    private NotificationService getService() {

        return service;
    }


    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.event.EventListener#getEventClass()
     */
    public Class getEventClass() {

        // The event class this listener subscribes to.
        return NotificationEvent.class;
    }


    /**
     * Supplies no criteria, so selection rests only on the event class above.
     */
    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.services.event.EventListener#handleEvent(java.util.EventObject)
     */
    public void handleEvent(EventObject event) {

        // Events of any other type are ignored, which also means the cast below cannot fail.
        if (event instanceof NotificationEvent) {
            getService().handleNotificationEvent((NotificationEvent) event);
        }
    }
}
