package com.torrotix.ubuild.domain.trigger.scheduled;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.schedule.Schedulable;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleFactory;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.services.build.BuildService;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Trigger fired by a Schedule. prepare() queues a build request in a shared context map, and the
 * schedule's firing later runs every queued request at once.
 */
@XMLSerializableElement(name="trigger")
public class ScheduledTrigger extends Trigger implements Schedulable {
    private static final Logger log = Logger.getLogger(
        ScheduledTrigger.class);
    private static final long serialVersionUID = -6262477115708003357L;

    /** context saved by prepare, used when the schedule fires */
    private Map context = null;
    /** The schedule this trigger was removed from
     *  when the schedule value changed,
     *  so the old schedule can be audited.
     */
    private Schedule originalSchedule = null;
    
    /** The schedule last set on this trigger,
     *  returned while the trigger is still new.
     */
    private Schedule currentSchedule = null;

    /**
     * Constructor
     */
    public ScheduledTrigger() {
        super();
    }

    /**
     * Constructor
     * 
     * @param isNew 
     */
    public ScheduledTrigger(boolean isNew) {
        super(isNew);
    }
    
    /** (non-Javadoc)
     * @see com.torrotix.ubuild.domain.trigger.Trigger#getDescription()
     */
    public String getDescription() {
        String desc = "";
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            Project project = workflow.getProject();
            if (project != null) {
                desc = "Run " + getWorkflow().getName() + 
                    " on " + getWorkflow().getProject().getName();
            }
        }
        return desc;
    }

    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable
     *     #getSchedule()
     */
    public Schedule getSchedule() {
        Schedule schedule = null;
        // An unsaved trigger has no stored link to restore, so it returns the last schedule given
        // to setSchedule().
        if (isNew()) {
            // if the trigger is not stored yet, but
            // the schedule was set on it, still return
            // that value, it will be linked up when
            // the trigger is finally saved
            schedule = currentSchedule;
        }
        else {
            try {
                schedule = ScheduleFactory.getInstance()
                    .restoreForSchedulable(this);
            }
            catch (Exception ex) {
                // Checked failures from the factory are wrapped so callers of this getter need not
                // declare them.
                throw new PersistenceRuntimeException(ex);
            }
        }
        return schedule;
    }

    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable
     *     #setSchedule(com.torrotix.ubuild.domain.schedule.Schedule)
     */
    public void setSchedule(Schedule schedule) {
        // The old schedule is read before anything changes, so the link can be moved. Setting the
        // same schedule again only marks the trigger dirty. Passing null only detaches it from the
        // old schedule.
        Schedule oldSchedule = getSchedule();
        this.setDirty();
        // if we had another schedule set before
        if ((oldSchedule != null) && (!oldSchedule.equals(schedule))) {
            // then remove the this trigger from that schedule
        	originalSchedule = oldSchedule;
        	oldSchedule.removeSchedulable(this);
        }
        if (schedule != null) {
            if (!schedule.equals(oldSchedule)) {
                // add the trigger to the new schedule
                schedule.addSchedulable(this);
                currentSchedule = schedule;
            }
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.trigger.Trigger
     *     #prepare(java.util.Map)
     */
    public void prepare(Map context) {
        // The request uses the workflow's build profile, runs as the system user and carries this
        // trigger's forced flag and priority.
        if (isTriggerable()) {
            try {
                
                // Create the applicable build requests
                PropertyValueMap properties = new PropertyValueMap();
                applyUserOverriddenPropertyValues(properties);
                
                BuildRequest request = BuildRequest.createOriginatingRequest(
                    this.getWorkflow().getBuildProfile(),
                    UBuildUserFactory.getSystemUser(),
                    RequestSourceEnum.Scheduled,
                    this, null, properties);

                request.setForcedFlag(this.forced);
                request.setPriority(this.getPriority());
                request.logMessage("Requested by trigger " 
                    + this.getName() + " (" + this.getId() + ")");
                
                // save the context for when/if the schedule fires
                this.context = context;
                
                // The map can be shared by several triggers, so the lookup and insert are done
                // together under its lock. The key is the class name, so every ScheduledTrigger
                // preparing into the same map adds to one shared set.
                synchronized (context) {
                    // save the context for this trigger
                    Set<BuildRequest> requestSet = (Set) context.get(
                        ScheduledTrigger.class.getName());
                    // if we don't have anything, then create a new set
                    if (requestSet == null) {
                        requestSet = new HashSet<BuildRequest>();
                        context.put(ScheduledTrigger.class.getName(), 
                            requestSet);
                    }
                    
                    // then add our set of build requests
                    requestSet.add(request);
                }
            }
            catch (PersistenceException e) {
                // On a persistence failure nothing is queued and the context is not stored.
                log.error(e);
            }
        }
        else if (log.isInfoEnabled()) {
            log.info("Skipping trigger '"
                + this.getName() + "' it or its workflow or project " 
                + "is inactive or disabled.");
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.trigger.Trigger
     *     #trigger(java.util.Date, java.util.Properties,
     *     java.lang.Object)
     */
    public void trigger(Date triggerDate, Properties props, Object cause) {
        if (isTriggerable()) {
            // Removing the set makes each prepared batch run at most once. Because the key is
            // shared, firing any one ScheduledTrigger runs all requests queued in that map. A
            // missing or empty set runs nothing.
            synchronized (context) {
            	// remove the build request set from the context (will be recreated when prepare is called again)
                Set<BuildRequest> requestSet = (Set) context.remove(
                    ScheduledTrigger.class.getName());
                if ((requestSet != null) && (requestSet.size() > 0)) {
                    // run all of the stored builds
                    BuildRequest[] requestArray = 
                        new BuildRequest[requestSet.size()];
                    requestSet.toArray(requestArray);
                    log.info("Running " + requestArray.length 
                        + " requests from schedule " + this.getName());
                    BuildService.getInstance().runBuilds(requestArray);
                }
            }
        }
        else if (log.isInfoEnabled()) {
            log.info("Skipping trigger '"
                + this.getName() + "' it or its workflow or project " 
                + "is inactive or disabled.");
        }
    }
    
    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable
     *     #run()
     */
    @Override
    public void run() {
        // Schedule callback. There are no properties and no cause to pass on.
        this.trigger(new Date(), null, null);
    }

    /**
     * @see com.torrotix.ubuild.domain.schedule.Schedulable
     *     #isActive()
     */
    public boolean isActive() {
        return this.isTriggerable();
    }

    /** (non-Javadoc)
     * @see com.torrotix.ubuild.domain.trigger.Trigger
     *     #delete()
     */
    public void delete() {
    	// The trigger is detached from its schedule before the base delete, so the schedule holds
    	// no deleted member. A failure is rethrown carrying only the message.
    	try {
	    	Schedule schedule = this.getSchedule();
	        if (schedule != null) {
	            schedule.removeSchedulable(this);
	        }
    	}
    	catch (PersistenceRuntimeException e) {
    		throw new PersistenceRuntimeException(e.getMessage());
    	}
        super.delete();
    }

    /** (non-Javadoc)
     * @see com.torrotix.ubuild.domain.trigger.Trigger#duplicate()
     */
    public ScheduledTrigger duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        try {
            // The copy is linked to the same schedule through copyCommonAttributes().
            ScheduledTrigger result = new ScheduledTrigger();
            copyCommonAttributes(result);
            return result;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
    }

    /**
     * @param target instance of Subclass of Trigger to set common attributes into
     * @see com.torrotix.ubuild.domain.trigger.Trigger#copyCommonAttributes(Trigger)
     */
    protected void copyCommonAttributes(Trigger target) {
        // The target must be a ScheduledTrigger, otherwise the cast throws ClassCastException.
        // setSchedule() then adds the target to this trigger's schedule.
        ScheduledTrigger starget = (ScheduledTrigger)target;
        super.copyCommonAttributes(starget);
        if (this.getSchedule() != null) {
            starget.setSchedule(this.getSchedule());
        }
    }

    /**
     * used by a trigger auditor so that there access to the original schedule
     */
	Schedule getOriginalSchedule() {
		// Null until setSchedule() replaces a different, non-null schedule.
		return originalSchedule;
	}

    /**
     * used by a trigger auditor so that there access to the current schedule
     */
	Schedule getCurrentSchedule() {
		return currentSchedule;
	}
    
}
