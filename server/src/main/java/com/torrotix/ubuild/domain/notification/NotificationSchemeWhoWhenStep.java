/*
 * Sends the notifications for one event as a job step. For each who-when rule it gathers to, cc
 * and bcc recipients and filters them through a tracker shared by all rules of this run. It then
 * hands them, with each medium's template, to that medium. A failing rule does not stop later
 * ones; the last error is rethrown after all rules have run, and success is reported to the
 * callback only when none failed. A context map of named values can be filled before execution.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.domain.template.Template;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotificationSchemeWhoWhenStep
    extends Step {
    /*
     * Static Fields
     */
    private static Logger log = Logger.getLogger(NotificationSchemeWhoWhenStep.class);
    
    private static final long serialVersionUID = 1L;

    
    /*
     * Persistent Fields
     */
    final private List<NotificationSchemeWhoWhen> whoWhenList = new ArrayList<NotificationSchemeWhoWhen>();
    final private NotificationEvent event;
    final private Map<String, Object> context = new HashMap<String, Object>();
    
    /*
     * Constructors and Initialization
     */
    public NotificationSchemeWhoWhenStep(List<NotificationSchemeWhoWhen> whoWhenList, NotificationEvent event) {
        // Copies the list, so later changes to the caller's list do not alter what this step runs.
        this.whoWhenList.addAll(whoWhenList);
        this.event = event;
    }
    
    /*
     * Methods
     */
    
    //set context properties
    public void setContextProperty(String name, Object obj){
        context.put(name, obj);
    }


    public Map<String, Object> getContext() {
        // Returns a read-only view; values are added only through setContextProperty.
        return Collections.unmodifiableMap(this.context);
    }
    
    /**
     * @return the whoWhenList
     */
    public List<NotificationSchemeWhoWhen> getWhoWhen() {
        // Returns a copy, so execute iterates a snapshot and callers cannot change the stored
        // list.
        return new ArrayList<NotificationSchemeWhoWhen>(whoWhenList); 
    }

    /**
     * @see com.torrotix.ubuild.step.Step#execute(StepExecutionCallback)
     */
    @Override
    public void execute(StepExecutionCallback callback) 
        throws StepExecutionException {
        StepExecutionException stepException = null;
        // One tracker serves the whole step, so recipients recorded by one rule are seen when the
        // next rule filters.
        NotificationRecipientTracker tracker = new NotificationRecipientTracker();
        for (NotificationSchemeWhoWhen whoWhen : this.getWhoWhen()) {
        	try {
    			executeWhoWhen(whoWhen, tracker);
        	}
        	catch (StepExecutionException e) {
        		// Only the last failure is kept; each new one replaces the previous.
        		stepException = e;
        	}
        }
        if (stepException != null) {
        	throw stepException;
        }
        // Reached only when no rule threw.
        callback.executionComplete(JobStatusEnum.SUCCESS);
    }
    
    /**
     * Determines the recipients for the given who-when and sends the
     * notification through each of its medium-templates.
     * 
     * @param whoWhen
     * @param tracker
     * @throws StepExecutionException
     */
    public void executeWhoWhen(NotificationSchemeWhoWhen whoWhen, NotificationRecipientTracker tracker)
            throws StepExecutionException {
        /*
         * Recipients (to, cc, bcc)
         */
        NotificationRecipient[] toRecipients = new NotificationRecipient[0];
        NotificationRecipient[] ccRecipients = new NotificationRecipient[0];
        NotificationRecipient[] bccRecipients = new NotificationRecipient[0];
        // Any failure in a generator or in the tracker, runtime errors included, is wrapped so
        // that execute collects it like any other rule failure.
        try {
            if (whoWhen.getWhoGenerator() != null) {
                toRecipients = whoWhen.getWhoGenerator().determineRecipientArrayFor(event);
            }
            if (whoWhen.getWhoCcGenerator() != null) {
                ccRecipients = whoWhen.getWhoCcGenerator().determineRecipientArrayFor(event);
            }
            if (whoWhen.getWhoBccGenerator() != null) {
                bccRecipients = whoWhen.getWhoBccGenerator().determineRecipientArrayFor(event);
            }
            // Each of the three arrays is filtered on its own; a slot with no generator filters an
            // empty array.
            toRecipients = tracker.filterRecipients(toRecipients);
            ccRecipients = tracker.filterRecipients(ccRecipients);
            bccRecipients = tracker.filterRecipients(bccRecipients);
        }
        catch (Throwable t) {
            throw new StepExecutionException(
            	"Error generating recipients of the notification", t);
        }
        
        // When nothing is left after filtering, the rule ends with only a warning: no medium runs
        // and nothing is added to the tracker.
        if (toRecipients.length + ccRecipients.length +
        	bccRecipients.length == 0) {
        	log.warn("No recipients found to notify");
        	return;
        }

        // medium-templates
        NotificationSchemeWhoWhenMedium[] mediumTemplate =
            whoWhen.getMediumTemplateArray();
        // Having recipients but no medium-template pair is treated as an error.
        if (mediumTemplate.length == 0) {
        	throw new StepExecutionException("No notification medium-templates assigned for this notification "
        			+ "event. Check the notification scheme.");
        }
        Throwable mediumThrowable = null;
        for (int k = 0; k < mediumTemplate.length; k++) {
        	// Medium and template are fetched outside the try, so an error here leaves the loop
        	// and skips the remaining pairs.
        	NotificationMedium medium = mediumTemplate[k].getMediumEnum().getMediumInstance();
        	Template template = mediumTemplate[k].getTemplate();
        	try {
	        	Runnable runnable = medium.buildRunnable(template, toRecipients, 
	        			ccRecipients, bccRecipients, event);
	        	// A null runnable, or an aborted step, skips sending for this pair without raising
	        	// an error.
	        	if (!isAborted() && runnable != null) {
	       			runnable.run();
	        	}
        	}
        	catch (Throwable t) {
        		log.error(t.getMessage(), t);
        		// The error is logged and the loop goes on, so every other medium still gets its
        		// turn; only the last error is rethrown.
        		mediumThrowable = t;
        	}
        }
        if (mediumThrowable != null) {
        	throw new StepExecutionException(mediumThrowable.getMessage(), 
        			mediumThrowable);
        }
        // Recipients are recorded only after every medium ran without error; if any medium failed,
        // none of this rule's recipients are recorded.
        tracker.addNotifiedRecipients(toRecipients);
        tracker.addNotifiedRecipients(ccRecipients);
        tracker.addNotifiedRecipients(bccRecipients);
    }
}
