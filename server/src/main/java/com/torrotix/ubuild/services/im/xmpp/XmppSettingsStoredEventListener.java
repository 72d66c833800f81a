/*
 * Reloads XMPP settings when a distributed event reports that they were stored. It then passes
 * them to the service, which reconnects, disconnects or just logs, depending on the new settings.
 */
package com.torrotix.ubuild.services.im.xmpp;

import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.ubuild.domain.singleton.im.xmpp.XmppSettings;
import com.torrotix.ubuild.domain.singleton.im.xmpp.XmppSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;

import org.apache.log4j.Logger;

class XmppSettingsStoredEventListener
    implements EventListener
{
    /**
     * log
     */
    private static final Logger log = Logger.getLogger(XmppSettingsStoredEventListener.class);

    /**
     * CRITERIA
     */
    private static final Criteria[] CRITERIA = new Criteria[] {
        new FieldEqualsCriteria("distributedEventType", "XMPPSettingsStored")
    };

    /**
     * service
     */
    private final XmppImServiceServer service;

    /**
     * Constructor
     */
    XmppSettingsStoredEventListener(XmppImServiceServer service) {
        this.service = service;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event event) {
        try {
            // A system unit of work is open while the settings are restored. The finally closes it
            // even when restore or setXmppSettings throws.
            UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
            try {
                XmppSettings settings = XmppSettingsFactory.getInstance().restore();
                service.setXmppSettings(settings);
            }
            finally {
                uow.close();
            }
        }
        catch (Exception e) {
            // Every failure is logged together with the event's properties and is not passed back
            // to the event service.
            log.error("Error processing distributed event: "
                + event.getProperties().toString(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Criteria[] getCriteria() {
        // Together with getEventType, this limits delivery to "DistributedEvent" events whose
        // distributedEventType field equals "XMPPSettingsStored".
        return CRITERIA;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventType() {
        return "DistributedEvent";
    }
}
