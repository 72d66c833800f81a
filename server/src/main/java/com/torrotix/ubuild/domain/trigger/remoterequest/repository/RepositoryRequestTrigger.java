/*
 * Turns a repository notification into an originating build request for the workflow's build
 * profile. trigger() rounds the notification time up to a whole second and merges user-overridden
 * property values with the caller's Properties. It then hands the request to BuildService, and
 * only logs when isTriggerable() is false. Each trigger is bound to a TriggerCode, kept both as a
 * marshalled Handle and as a transient object that getTriggerCode resolves lazily from it.
 * delete() removes that code before the base record, and duplicate() stores a fresh code bound to
 * the copy before copying the common attributes.
 */
package com.torrotix.ubuild.domain.trigger.remoterequest.repository;

import com.torrotix.commons.util.xml.HandleMarshallingStrategy;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.domain.triggercode.Triggerable;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.exception.ExceptionService;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

@XMLSerializableElement(name="trigger")
public class RepositoryRequestTrigger
extends Trigger 
implements Triggerable {
    private static final long serialVersionUID = -6624563460332454220L;

    private static Logger log = Logger.getLogger(RepositoryRequestTrigger.class);

    /**
     * The handle is the persisted link to the trigger code; the object field below is transient,
     * so after deserialization only this handle remains and getTriggerCode re-resolves it.
     */
    @XMLBasicElement(name = "code", strategy=HandleMarshallingStrategy.class)
    protected Handle triggerCodeHandle;

    /**
     * Cache of the dereferenced handle; stays null until first requested or set.
     */
    private transient TriggerCode triggerCode;

    /**
     * Passes true to the base constructor, the same flag the isNew constructor forwards.
     */
    public RepositoryRequestTrigger() {
        super(true);    
    }

    protected RepositoryRequestTrigger(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Sets the cached object and its handle together so they never disagree, and passes false for
     * the base flag.
     */
    protected RepositoryRequestTrigger(TriggerCode triggerCode) {
        super(false);
        this.triggerCode = triggerCode;
        this.triggerCodeHandle = Handle.valueOf(triggerCode);
    }
    
    /**
     * Example of the rounding: a notification at 12:00:00.250 becomes a workspace date of
     * 12:00:01.000, while 12:00:00.000 is left unchanged, so the workspace date is never earlier
     * than the trigger time.
     */
    @Override
    public void trigger(Date triggerDate, Properties props, Object cause) {
        if (isTriggerable()) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(triggerDate);
                
                if (cal.get(Calendar.MILLISECOND) > 0) {
                    cal.add(Calendar.SECOND, 1);
                    cal.set(Calendar.MILLISECOND, 0);
                }

                Date date = cal.getTime();

                Workflow workflow = getWorkflow();
                BuildProfile buildProfile = workflow.getBuildProfile();
                PropertyValueMap properties = new PropertyValueMap();
                // User-overridden values go into the map first, and the caller's properties are
                // set after them.
                applyUserOverriddenPropertyValues(properties);

                // With null props, only the overridden values reach the request.
                if (props != null) {
                    Enumeration propEnum = props.keys();
                    while (propEnum.hasMoreElements()) {
                        // Keys must be Strings; any other key raises ClassCastException, which
                        // leaves this method because only PersistenceException is caught.
                        String propName = (String) propEnum.nextElement();
                        String propValue = props.getProperty(propName);
                        properties.setPropertyValue(propName, propValue, false);
                    }
                }
                
                // The request is attributed to the system user, with Repository as its source and
                // this trigger as its origin.
                BuildRequest request = BuildRequest.createOriginatingRequest(buildProfile, 
                        UBuildUserFactory.getSystemUser(),
                        RequestSourceEnum.Repository, this, null, 
                        properties);
                request.setWorkspaceDate(date);
                request.setSourceChangeFlag(true);
                request.setPriority(getPriority());
                request.logMessage("Requested by repository trigger: " + getName() + " (" + getId() + ")");
                log.debug("Requested by repository trigger: " + getName() + " (" + getId() + ")");
                BuildService.getInstance().runBuild(request);
                if (log.isDebugEnabled()) {
                    log.debug("Request sent!");
                }
            }
            catch (PersistenceException e) {
                ExceptionService.getInstance().handleSystemException(e);
            }
        }
        else {
            if (log.isInfoEnabled()) {
                log.info("Skipping trigger '" + getTriggerCode().getCode()
                        + "' it or its process or project "
                        + "is inactive or disabled.");
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(RepositoryRequestTrigger.class.getName());
        s.append(" {");
        s.append("\n  id:         ").append(getId());
        s.append("\n  version:    ").append(getVer());
        s.append("\n  name:       ").append(getName());
        return s.toString();
    }
    
    /**
     * Dereferences the handle at most once and caches the result; returns null when neither the
     * object nor a handle is set.
     */
    public TriggerCode getTriggerCode() {
        if (triggerCode == null && triggerCodeHandle != null) {
            triggerCode = (TriggerCode) triggerCodeHandle.dereference();
        }
        return triggerCode;
    }

    /**
     * Rejects null and marks the trigger dirty before replacing both the object and its handle.
     */
    public void setTriggerCode(TriggerCode triggerCode) {
        if (triggerCode == null)
            throw new NullPointerException("Repository can not be null");
        setDirty();
        this.triggerCode = triggerCode;
        triggerCodeHandle = new Handle(triggerCode);
    }

    public String getCode() {
        return getTriggerCode().getCode();
    }
    
    @Override
    public void delete() {
        if (getTriggerCode() != null) {
            getTriggerCode().delete();
        }
        super.delete();
    }

    @Override
    public Trigger duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }

        RepositoryRequestTrigger result;

        try {
            result = new RepositoryRequestTrigger();
            try {
                TriggerCode triggerCode = new TriggerCode(new Handle(result));
                triggerCode.store();
                result.setTriggerCode(triggerCode);
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage(), e);
            }

            // copy the base stuff
            this.copyCommonAttributes(result);
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }

        return result;
    }
}
