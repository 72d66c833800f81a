package com.torrotix.air.property;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.persistence.hibernate.SessionLookup;

import org.hibernate.cfg.Configuration;

/**
 * Settings of the property store: where its Hibernate session comes from and where its events
 * (such as a deleted property definition) are sent.
 */
public class PropertyConfiguration {

    private static final PropertyConfiguration instance = new PropertyConfiguration();

    public static PropertyConfiguration getInstance() {
        return instance;
    }

    /**
     * Adds the property store's entity classes to the Hibernate configuration.
     */
    public static void configurePersistentClasses(Configuration config) {
        config.addAnnotatedClass(PropSheetGroup.class);
        config.addAnnotatedClass(PropSheetDef.class);
        config.addAnnotatedClass(PropDef.class);
        config.addAnnotatedClass(PropDefAllowedValue.class);
        config.addAnnotatedClass(PropSheet.class);
        config.addAnnotatedClass(PropValue.class);
    }

    private volatile SessionLookup sessionLookup;
    private volatile EventSender eventSender;

    private PropertyConfiguration() {
    }

    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }

    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }

    /**
     * @return where property events go, or null if they are not sent
     */
    public EventSender getEventSender() {
        return eventSender;
    }

    public void setEventSender(EventSender eventSender) {
        this.eventSender = eventSender;
    }
}
