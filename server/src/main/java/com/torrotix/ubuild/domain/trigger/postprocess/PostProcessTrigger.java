/*
 * Defines a trigger that, after a workflow finishes, requests a second workflow against the same
 * build life. The secondary workflow is held as a Handle, which is serialized, plus a transient
 * cached Workflow resolved on first use, and the firing condition is held as an enum. The event
 * listener decides whether the condition is met and then calls trigger with the workflow end event
 * as the cause. trigger builds a non-originating BuildRequest carrying a rounded workspace date,
 * this trigger's priority and merged property values, and passes it to BuildService. The setters
 * reject null and mark the object dirty only on a real change. duplicate copies these fields into
 * a new instance.
 */
package com.torrotix.ubuild.domain.trigger.postprocess;

import com.torrotix.commons.util.xml.HandleMarshallingStrategy;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.triggercode.Triggerable;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowEndEvent;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.exception.ExceptionService;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Serialized as a "trigger" element; the annotated fields are written as "secondaryProcess"
 * (through the handle strategy) and "condition", while the transient cache is not.
 */
@XMLSerializableElement(name = "trigger")
public class PostProcessTrigger extends Trigger implements Triggerable {
    private static Logger log = Logger.getLogger(PostProcessTrigger.class);

//--------------------------------------------------------------------------
//- Attributes
//--------------------------------------------------------------------------

    /**
     * The secondary process. The process to trigger when post processing.
     */
    @XMLBasicElement(name = "secondaryProcess", 
        strategy = HandleMarshallingStrategy.class)
    private Handle secondaryProcessHandle = null;

     /**
     * This field is non-conventional and transient.
     */
    private transient Workflow secondaryProcess = null;

    /**
     * The post process trigger condition.
     */
    @XMLBasicElement(name = "condition")
    private PostProcessTriggerConditionEnum condition = null;

//--------------------------------------------------------------------------
//- Constructors
//--------------------------------------------------------------------------

    /**
     * Constructor.
     */
    public PostProcessTrigger() {
        // The public no-argument form marks the object as new; duplicate and reflective creation
        // through Class.newInstance use it.
        super(true);
    }
    
    /**
     * Constructor.
     */
    protected PostProcessTrigger(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Constructor.
     */
    protected PostProcessTrigger(Workflow process,
                                 PostProcessTriggerConditionEnum condition) {
        // Builds a not-new object and sets cache and handle together, so getSecondaryProcess need
        // not dereference; a null process leaves the handle null, and the setters' null checks are
        // not applied here.
        super(false);
        this.secondaryProcess = process;        
        this.secondaryProcessHandle = process == null ? null : new Handle(process);
        this.condition = condition;
    }

//--------------------------------------------------------------------------
//- Methods
//--------------------------------------------------------------------------

    /**
     * (non-Javadoc)
     * @see com.torrotix.ubuild.domain.triggercode.Triggerable#trigger(
     *      java.util.Date, java.util.Properties, java.lang.Object)
     */
    public void trigger(Date triggerDate, Properties props, Object cause) {
        // isTriggerable comes from Trigger; when it is false no request is made and only an info
        // message is logged.
        if (this.isTriggerable()) {
            try {
                // The cause must be a WorkflowEndEvent; any other type throws ClassCastException,
                // which is not caught here.
                WorkflowEndEvent event = (WorkflowEndEvent) cause;
                Calendar cal = Calendar.getInstance();
                cal.setTime(triggerDate);
                // Rounds up to the next whole second: 12:00:05.250 becomes 12:00:06.000, while
                // 12:00:05.000 stays unchanged, so the workspace date is never earlier than the
                // trigger date.
                if (cal.get(Calendar.MILLISECOND) > 0) {
                    cal.add(Calendar.SECOND, 1);
                    cal.set(Calendar.MILLISECOND, 0);
                }
                Date date = cal.getTime();
        
                Workflow process = this.getSecondaryProcess();
                
                // The new request reuses the build life taken from the event's source, tying the
                // secondary workflow to the same build.
                BuildLife buildLife = event.getSource().getBuildLife();
                // The request is made for the system user, marked as coming from an event, and
                // records this trigger as its requester.
                BuildRequest request = 
                    BuildRequest.createNonOriginatingRequest(
                            buildLife,
                            process,
                            UBuildUserFactory.getSystemUser(),
                            RequestSourceEnum.Event,
                            this);
                request.setWorkspaceDate(date);
                request.setSourceChangeFlag(true);
                
                request.setPriority(this.getPriority());
                request.logMessage("Requested by post-process trigger: " + this.getName() + " (" + this.getId() + ")");
                log.debug("Requested by post-process trigger: " + this.getName() + " (" + this.getId() + ")");
                PropertyValueMap properties = new PropertyValueMap();
                // The trigger's user-overridden property values are gathered first; entries from
                // props are applied afterwards with the same names.
                this.applyUserOverriddenPropertyValues(properties);
        
                // The listener passes null here, in which case only the trigger's own values reach
                // the request.
                if (props != null) {
                    Enumeration propEnum = props.keys();
                    while (propEnum.hasMoreElements()) {
                        String propName = (String)propEnum.nextElement();
                        String propValue = props.getProperty(propName);
                        properties.setPropertyValue(propName, propValue, false);
                    }
                }
                // Every merged property is copied onto the request before it is sent.
                for (String propName : properties.getPropertyNames()) {
                    request.setPropertyValue(propName, properties.getPropertyValue(propName));
                }
        
                // send the request
                BuildService.getInstance().runWorkflow(request);
                if (log.isDebugEnabled()) {
                    log.debug("Request sent!");
                }
            }
            catch (PersistenceException e) {
                // Persistence failures are handed to the exception service instead of propagating,
                // so the caller's loop over triggers continues.
                ExceptionService.getInstance().handleSystemException(e);
            }
        }
        else if (log.isInfoEnabled()) {
            log.info("Skipping trigger '" + this.getSecondaryProcess().getName() 
                + "' it or its process or project "
                + "is inactive or disabled.");
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder s = new StringBuilder(
                PostProcessTrigger.class.getName());
        s.append(" {");
        s.append("\n  id:         ").append(this.getId());
        s.append("\n  version:    ").append(this.getVer());
        s.append("\n  name:       ").append(this.getName());
        return s.toString();
    }

    //--------------------------------------------------------------------------
    //- Attributes
    //--------------------------------------------------------------------------

    /**
     * Returns the secondary process.
     */
    public Workflow getSecondaryProcess() {
        // On the first call after loading, only the handle is set; it is dereferenced once and
        // cached, and a null handle gives null.
        if (secondaryProcess == null && secondaryProcessHandle != null) {
            secondaryProcess = 
                (Workflow) secondaryProcessHandle.dereference();
        }
        return secondaryProcess;
    }

    /**
     * Sets the secondary process.
     */
    public void setSecondaryProcess(Workflow process) {
        // Null is rejected, so the cache and the handle always name a workflow after this setter
        // runs.
        if (process == null) {
            throw new NullPointerException("Secondary process can not be null");
        }
        // ObjectUtils.equals is null-safe; setting the same workflow again leaves the object
        // clean, while a change updates cache and handle together to keep them in step.
        if (!ObjectUtils.equals(this.secondaryProcess, process)) {
            this.setDirty();
            secondaryProcess = process;
            secondaryProcessHandle = new Handle(process);
        }
    }

    /**
     * Gets the condition that will trigger the secondary process.
     */
    public PostProcessTriggerConditionEnum getCondition() {
        return condition;
    }

    /**
     * Sets the condition that will trigger the secondary process.
     */
    public void setCondition(PostProcessTriggerConditionEnum condition) {
        // Null is rejected, matching the secondary process setter.
        if (condition == null) {
            throw new NullPointerException(
                    "Trigger condition can not be null");
        }
        // The object is marked dirty only when the condition actually changes.
        if (!ObjectUtils.equals(this.condition, condition)) {
            this.setDirty();
            this.condition = condition;
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.trigger.Trigger#delete()
     */
    public void delete() {
        super.delete();
    }
    
    /**
     * @see com.torrotix.ubuild.domain.trigger.Trigger#duplicate()
     */
    public Trigger duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        try {
            // The copy starts as a new object; because it goes through the setters, duplicating a
            // trigger whose secondary process or condition is null throws NullPointerException.
            PostProcessTrigger result = new PostProcessTrigger();
            result.setSecondaryProcess(getSecondaryProcess());
            // Attributes shared by all triggers are copied by the base class helper between the
            // two type-specific fields.
            this.copyCommonAttributes(result);
            result.setCondition(this.getCondition());
            return result;
        }
        finally {
            // Runs in finally, so the end is traced even when copying throws.
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
    }
}
