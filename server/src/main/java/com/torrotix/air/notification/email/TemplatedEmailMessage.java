/*
 * Builds an email message whose subject and body come from the sections named Subject and Body of
 * a multi-section template, filled from the context map passed to the superclass. The constructor
 * looks up both sections at once. getSubject and getBody each build their TemplateApplication on
 * the first call and cache it, so later calls return the same object.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.air.notification.template.Template;
import com.torrotix.air.notification.template.TemplateApplication;
import com.torrotix.ubuild.services.template.TemplateSectionNotFoundException;

import java.util.Map;

import org.apache.log4j.Logger;

public class TemplatedEmailMessage extends EmailMessage {
    private static Logger logger = Logger.getLogger(TemplatedEmailMessage.class);

    private static final long serialVersionUID = -1929772359027636377L;

    private MultiSectionTemplate template=null;
    private Template subjectTemplate=null;
    private Template bodyTemplate=null;
    private TemplateApplication subject=null;
    private TemplateApplication body=null;
    
    public TemplatedEmailMessage(MultiSectionTemplate template, Map<String, Object> context) throws NotificationException {
        super(context);
        
        // This check comes after super(context) because Java requires the superclass constructor
        // to run first. A null template fails with IllegalArgumentException, not
        // NotificationException.
        if (template==null) {
            throw new IllegalArgumentException("Template required for message.");
        }
        
        this.template=template;
        
        // A missing section can surface here as TemplateSectionNotFoundException, which is wrapped
        // as a NotificationException. The getters still check for null, which covers a lookup that
        // returns null instead of throwing.
        try {
            subjectTemplate=this.template.getTemplateSectionByName("Subject");
            bodyTemplate=this.template.getTemplateSectionByName("Body");
        }
        catch (TemplateSectionNotFoundException e) {
            throw new NotificationException(e);
        }
    }
    
    public TemplateApplication getSubject() throws NotificationException {
        if (subject==null) {
            if (subjectTemplate!=null) {
                subject=new TemplateApplication(subjectTemplate);
                if (context!=null) {
                    // Each context entry becomes a template property under the same name.
                    for (String propName : context.keySet()) {
                        subject.setProperty(propName, context.get(propName));
                    }
                }
            }
            else {
                throw new NotificationException("The template text did not include a Subject section marked by '## BEGIN SECTION Subject' and '## END SECTION Subject'.  Please add this section to your email notification template text.");
            }
        }
        return subject;
    }
    
    public TemplateApplication getBody() throws NotificationException {
        if (body==null) {
            if (bodyTemplate!=null) {
                body=new TemplateApplication(bodyTemplate);
                if (context!=null) {
                    for (String propName : context.keySet()) {
                        body.setProperty(propName, context.get(propName));
                    }
                }
                
                // The body also gets the properties the template stores for its body section.
                // These are set after the context values, so when a name appears in both, the
                // template's value is the one set last.
                String[] propertyNameArray = template.getPropertyNameArray(bodyTemplate);
                for (int i = 0; i < propertyNameArray.length; i++) {
                    String propName = propertyNameArray[i];
                    body.setProperty(propName, template.getProperty(bodyTemplate, propName));
                }
            }
            else {
                throw new NotificationException("The template text did not include a Body section marked by '## BEGIN SECTION Body' and '## END SECTION Body'.  Please add this section to your email notification template text.");
            }
        }
        return body;
    }
}
