/*
 * A scheduled trigger that, when it fires, runs its workflow on an existing build life chosen by a
 * BeanShell script, instead of building an originating request from the build profile. prepare is
 * emptied and trigger builds and submits the request itself, so no requests are kept in the shared
 * context between prepare and firing. The script is given the project and workflow and is expected
 * to return a BuildLife or null. The script is copied by duplicate and carried through XML under
 * its own element.
 */
package com.torrotix.ubuild.domain.trigger.scheduled.workflow;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.trigger.RunWorkflowTriggerInterface;
import com.torrotix.ubuild.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.services.build.BuildService;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

@XMLSerializableElement(name="trigger")
public class ScheduledRunWorkflowTrigger 
extends ScheduledTrigger 
implements RunWorkflowTriggerInterface {
    private static final Logger log = Logger.getLogger(
        ScheduledRunWorkflowTrigger.class);
    private static final long serialVersionUID = -6262477115708003357L;
    
    /**
     * Serialized under the "build-life-script" element; it stays null until setScript is called.
     */
    @XMLBasicElement(name="build-life-script")
    private String buildLifeSelectorScript = null;

    /** 
     * Constructor
     */
    public ScheduledRunWorkflowTrigger() {
        super();
    }

    /**
     * Constructor 
     * 
     * @param isNew 
     */
    public ScheduledRunWorkflowTrigger(boolean isNew) {
        super(isNew);
    }

    /**
     * @return the build life selector script
     */
    public String getScript() {
        return this.buildLifeSelectorScript;
    }

    /**
     * @see
     * com.torrotix.ubuild.domain.trigger.RunWorkflowTriggerInterface
     *     #setScript(java.lang.String)
     */
    public void setScript(String buildLifeSelectorScript) {
        // The trigger is marked dirty so that persistence picks up the new script.
        this.setDirty();
        this.buildLifeSelectorScript = buildLifeSelectorScript;
    }

    
    /**
     * Overrides the parent so nothing is stored in the shared context; all of the work happens in
     * trigger.
     */
    public void prepare(Map context) {
        // Do nothing
    }

    /**
     * When the schedule fires, the inherited run() calls this with null props and cause;
     * triggerDate and cause are not read here.
     */
    public void trigger(Date triggerDate, Properties props, Object cause) {
        if (isTriggerable()) {
            try {
                // Run the build life selector script
                Map<String, Object> paramMap = new HashMap<String, Object>();
                // These two entries are the only variables passed to the script.
                paramMap.put("project", this.getProject());
                paramMap.put("workflow", this.getWorkflow());
                
                // The result is cast to BuildLife, so a script that fails or returns another type
                // throws here; the catch below logs it instead of passing it to the caller.
                BuildLife buildLife = (BuildLife) ScriptEvaluator.evaluate(
                    buildLifeSelectorScript, "beanshell", paramMap);
                
                if (buildLife == null) {
                    log.info("The script for scheduled trigger " + getName()
                            + " did not return a buildlife, "
                            + "skipping execution.");
                }
                else {
                    // Create the applicable build requests
                    BuildRequest request = 
                        BuildRequest.createNonOriginatingRequest(
                            buildLife, 
                            this.getWorkflow(),
                            UBuildUserFactory.getSystemUser(),
                            RequestSourceEnum.Scheduled,
                            this);

                    request.setForcedFlag(this.forced);
                    request.setPriority(this.getPriority());

                    request.logMessage("Requested by trigger " 
                        + this.getName() + " (" + this.getId() + ")");

                    // props entries are set after the user-overridden values, so a name present in
                    // both is written twice, with the props value last.
                    PropertyValueMap properties = new PropertyValueMap();
                    this.applyUserOverriddenPropertyValues(properties);
                    if (props != null) {
                        Enumeration propEnum = props.keys();
                        while (propEnum.hasMoreElements()) {
                            String propName = (String) propEnum.nextElement();
                            String propValue = props.getProperty(propName);
                            properties.setPropertyValue(
                                propName, propValue, false);
                        }
                    }
                    // Properties are copied onto the request only after it exists, unlike the
                    // parent, which passes its map into createOriginatingRequest.
                    for (String propName : properties.getPropertyNames()) {
                        request.setPropertyValue(propName, properties.getPropertyValue(propName));
                    }
                    BuildService buildService = 
                        BuildService.getInstance();
    
                    buildService.runWorkflow(request);
                }
            }
            catch (Exception pe) {
                // Any failure in evaluation, request creation or submission is logged, and nothing
                // is run.
                log.error(pe);
            }
        }
        else if (log.isInfoEnabled()) {
            log.info("Skipping trigger '"
                + this.getName() + "' it or its workflow or project " 
                + "is inactive or disabled.");
        }
    }
    
    /**
     * @see com.torrotix.ubuild.domain.trigger.Trigger#duplicate()
     */
    public ScheduledRunWorkflowTrigger duplicate() {
        // The script is copied first; copyCommonAttributes then also passes this trigger's
        // schedule, if any, to the copy's setSchedule, attaching the copy to the same schedule.
        ScheduledRunWorkflowTrigger dupe = new ScheduledRunWorkflowTrigger();
        
        // set the script
        dupe.setScript(this.getScript());
        
        // set all the common attributes
        this.copyCommonAttributes(dupe);
        
        return dupe;
    }
}
