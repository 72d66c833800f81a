/*
 * Produces notification recipients for an event by running a stored script, then lets the
 * subscription helper adjust that list before it is returned.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.subscription.NotificationSubscriptionHelper;
import com.torrotix.ubuild.scripting.notifications.recipients.RecipientGeneratorJavascriptRunner;
import com.torrotix.ubuild.services.jobs.JobPreConditionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptedNotificationRecipientGenerator 
	extends NotificationRecipientGenerator {
    /*
     * Persistent Fields
     */
    private static final long serialVersionUID = -80736825856618572L;
    String script = null;

	
    /*
     * Constructors and Initialization
     */
    public ScriptedNotificationRecipientGenerator() {
		// The public constructor creates a new record; the package-private one lets the XML
		// unmarshaller pass false.
		super(true);
	}
    
	/**
	 * @param isNew
	 */
	ScriptedNotificationRecipientGenerator(boolean isNew) {
    	super(isNew);
    }
    
	
    @Override
    public NotificationRecipient[] determineRecipientArrayFor(
    	NotificationEvent event) 
    		throws JobPreConditionException, PersistenceException {
    	NotificationRecipient[] result = null;

    	RecipientGeneratorJavascriptRunner scriptRunner = new RecipientGeneratorJavascriptRunner();
    	result = 
    		scriptRunner.runScript(this.getScript(), this.getName(), event);
    	
    	//check for subscriptions
        List<NotificationRecipient> userList = Arrays.asList(result);
        // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that the helper
        // can add to or remove from.
        List<NotificationRecipient> userArrayList = new ArrayList<NotificationRecipient>(userList);
    	NotificationSubscriptionHelper helper = new NotificationSubscriptionHelper();
    	// The helper's return value is not used; only changes it makes to userArrayList reach the
    	// result.
    	helper.getUpdatedNotificationUsers(event, userArrayList);
    	
    	return userArrayList.toArray(new NotificationRecipient[userArrayList.size()]);
    }

    
    /*
     * Methods
     */
    
    /**
	 * @return the script
	 */
	public String getScript() {
		return script;
	}

	/**
	 * @param script the script to set
	 */
	public void setScript(String script) {
        // The record is marked dirty only when ObjectUtil.isEqual finds the new script different
        // from the current one.
        if (!ObjectUtil.isEqual(this.script, script)) {
        	setDirty();
		    this.script = script;
       }
    }
	
}
