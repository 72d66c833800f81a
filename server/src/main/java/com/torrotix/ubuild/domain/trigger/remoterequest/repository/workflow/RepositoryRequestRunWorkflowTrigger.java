/*
 * Reruns the workflow on an existing build life chosen by a BeanShell script, instead of starting
 * a new build. trigger() evaluates the script with the project, workflow and caller's Properties
 * bound. It builds a non-originating request for the returned build life, copies the merged
 * properties onto it and calls BuildService.runWorkflow. Any failure along that path is logged,
 * not thrown. The script is marshalled as "build-life-script" and is carried into duplicates, each
 * of which gets its own freshly stored trigger code.
 */
package com.torrotix.ubuild.domain.trigger.remoterequest.repository.workflow;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.trigger.RunWorkflowTriggerInterface;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.trigger.remoterequest.repository.RepositoryRequestTrigger;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.services.build.BuildService;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

@XMLSerializableElement(name="trigger")
public class RepositoryRequestRunWorkflowTrigger 
    extends RepositoryRequestTrigger
    implements RunWorkflowTriggerInterface {
    
    private static final Logger log = Logger.getLogger(RepositoryRequestRunWorkflowTrigger.class);
    private static final long serialVersionUID = -6262477115708003357L;
    
    /**
     * Stays null until setScript is called.
     */
    @XMLBasicElement(name = "build-life-script")
    private String buildLifeSelectorScript = null;

    /**
     * Uses the parent's no-arg constructor implicitly, so the base flag is true.
     */
    public RepositoryRequestRunWorkflowTrigger() {
    }
    
    protected RepositoryRequestRunWorkflowTrigger(boolean isNew) {
        super(isNew);
    }

    protected RepositoryRequestRunWorkflowTrigger(TriggerCode triggerCode) {
        super(triggerCode);
    }
    
    public String getScript() {
        return buildLifeSelectorScript;
    }

    @Override
    public void setScript(String buildLifeSelectorScript) {
        // Marks the trigger dirty before storing the new script.
        setDirty();
        this.buildLifeSelectorScript = buildLifeSelectorScript;
    }

    /**
     * The script sees "project", "workflow" and "properties", where the last is the raw Properties
     * and may be null. It must return a BuildLife: a null result raises the NullPointerException
     * below, and another type raises ClassCastException, and either is caught and logged without
     * sending a request.
     */
    @Override
    public void trigger(Date triggerDate, Properties props, Object cause) {
        if (isTriggerable()) {
            try {
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("project", getProject());
                paramMap.put("workflow", getWorkflow());
                paramMap.put("properties", props);
                
                BuildLife buildLife = (BuildLife) ScriptEvaluator.evaluate(
                        buildLifeSelectorScript, "beanshell", paramMap);

                if (buildLife == null) {
                    throw new NullPointerException("The script " +
                            buildLifeSelectorScript + " did not return a buildlife");
                }
                
                BuildRequest request = BuildRequest.createNonOriginatingRequest(
                        buildLife, getWorkflow(),
                        UBuildUserFactory.getSystemUser(),
                        RequestSourceEnum.Repository, this);
                // The request carries this trigger's forced setting and priority.
                request.setForcedFlag(forced);
                request.setPriority(getPriority());
                request.logMessage("Requested by trigger " + getName() + " (" + getId() + ")");

                // The merged map is built after the request exists, because each value is set on
                // the request individually instead of being passed in at creation.
                PropertyValueMap properties = new PropertyValueMap();
                applyUserOverriddenPropertyValues(properties);

                if (props != null) {
                    Enumeration propEnum = props.keys();
                    while (propEnum.hasMoreElements()) {
                        String propName = (String) propEnum.nextElement();
                        String propValue = props.getProperty(propName);
                        properties.setPropertyValue(propName, propValue, false);
                    }
                }
                // Copies every merged name and value, so caller properties applied after the
                // overrides reach the request too.
                for (String propName : properties.getPropertyNames()) {
                    request.setPropertyValue(propName, properties.getPropertyValue(propName));
                }

                BuildService.getInstance().runWorkflow(request);
                
            }
            catch (Exception pe) {
                log.error(pe);
            }
        }
        else {
            if (log.isInfoEnabled()) {
                log.info("Skipping trigger '" + this.getName()
                    + "' it or its workflow or project "
                    + "is inactive or disabled.");
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(RepositoryRequestRunWorkflowTrigger.class.getName());
        s.append(" {");
        s.append("\n  id:         ").append(getId());
        s.append("\n  version:    ").append(getVer());
        s.append("\n  name:       ").append(getName());
        s.append("\n  schedule:");
        s.append("\n}");
        return s.toString();
    }

    @Override
    public void delete() {
        if (getTriggerCode() != null) {
            getTriggerCode().delete();
        }
        super.delete();
    }

    /**
     * Overriding superclass.
     */
    @Override
    public Trigger duplicate() {
        // Does not call the parent's duplicate: it builds its own copy, binds and stores a new
        // trigger code to it, then copies the script and the common attributes.
        RepositoryRequestRunWorkflowTrigger dupe = new RepositoryRequestRunWorkflowTrigger();

        try {
            TriggerCode triggerCode = new TriggerCode(new Handle(dupe));
            triggerCode.store();
            dupe.setTriggerCode(triggerCode);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        dupe.setScript(getScript());
        this.copyCommonAttributes(dupe);

        return dupe;
    }   
}
