/*
 * Pairs a notification medium with the template it sends; it is one entry in a
 * NotificationSchemeWhoWhen list.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.template.Template;

public class NotificationSchemeWhoWhenMedium extends AbstractPersistentDependent {

    /*
     * Persistent fields and related
     */
    private static final long serialVersionUID = -6262477115708003357L;

    protected NotificationMediumEnum mediumEnum = null;

    /**
     * The field is transient, so it is not serialized; after deserialization getTemplate rebuilds
     * it from templateHandle.
     */
    private transient Template template = null;
    protected Handle templateHandle = null;
    

    /*
     * Methods
     */
    
    /**
     * @return the mediumEnum
     */
    public NotificationMediumEnum getMediumEnum() {
        return mediumEnum;
    }
    /**
     * @param mediumEnum the mediumEnum to set
     */
    public void setMediumEnum(NotificationMediumEnum mediumEnum) {
        // Marks the record dirty on every call, even when the value is unchanged.
        setDirty();
        this.mediumEnum = mediumEnum;
    }
    

    /**
     * @return Template
     */
    public Template getTemplate() {
        if (template == null && templateHandle != null) {
            template = (Template) templateHandle.dereference();
        }
        return template;
    }

    public void setTemplate(Template template) {
        setDirty();
        this.template = template;
        templateHandle = Handle.valueOf(template);
    }

}
