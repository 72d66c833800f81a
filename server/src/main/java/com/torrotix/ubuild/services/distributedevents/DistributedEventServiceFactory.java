/*
 * On the first call, fetches the "jms-event-service" bean from Spring and caches it in a static
 * field that later calls return.
 */
package com.torrotix.ubuild.services.distributedevents;

import com.torrotix.commons.services.event.EventService;
import com.torrotix.ubuild.spring.SpringSupport;

public class DistributedEventServiceFactory {

    /**
     * Package-visible, so code in this package can replace the cached service.
     */
    static EventService eventService;

    public static EventService getEventService() {
        if (eventService == null) {
            eventService = (EventService) SpringSupport.getInstance().getBean("jms-event-service");
        }
        return eventService;
    }
}
