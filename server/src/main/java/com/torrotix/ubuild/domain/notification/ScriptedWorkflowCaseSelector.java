/*
 * Decides whether a workflow event should trigger a notification. It first checks the event's
 * class against the configured event type, then runs a stored script on the event. Name,
 * description, event type and script are persistent fields whose setters mark the record dirty
 * only on a real change. Deletion is refused while any notification scheme still refers to this
 * selector.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.scripting.notifications.NotificationException;
import com.torrotix.ubuild.scripting.notifications.events.EventSelectorJavascriptRunner;
import com.torrotix.ubuild.scripting.notifications.events.NotificationEventEnum;

import java.util.EventObject;

import org.apache.log4j.Logger;

public class ScriptedWorkflowCaseSelector 
    extends AbstractPersistent
    implements WorkflowCaseSelector {

    /*
     * Static Fields
     */
    private static final long serialVersionUID = -2820493111579279738L;
    private static transient Logger log = 
    	Logger.getLogger(ScriptedWorkflowCaseSelector.class);
    
    
    /*
     * Persistent Fields
     */
    String name = null;
    String description = null;
    String script = null;
    NotificationEventEnum eventType = null;
 
    
    /*
     * Constructors and Initialization
     */
    public ScriptedWorkflowCaseSelector() {
    	// The public constructor makes a new record; the package-private one takes the flag from
    	// the caller.
    	super(true);
    }
    
    /**
     * @param isNew
     */
    ScriptedWorkflowCaseSelector(boolean isNew) {
     	super(isNew);
    }
    
	
    /*
     * Methods
     */

    /**
     * @see com.torrotix.ubuild.domain.notification.WorkflowCaseSelector#accept(java.util.EventObject)
     */
    @Override
    public boolean accept(EventObject event) {
    	boolean result = false;
    	// The result stays false unless the type matches, a script is set and the script returns
    	// true; a NotificationException from the script is logged and also yields false.
    	if (isCorrectEventType(event)) {
    		String script = this.getScript();
    		if (script != null) {
    			EventSelectorJavascriptRunner runner = 
    				new EventSelectorJavascriptRunner();
    			try {
	    			result = runner.runScript(script, this.getName(), event);
    			}
    			catch (NotificationException e) {
    				log.error(e);
    			}
    		}
    	}
    	return result;
    }
    

    public boolean isCorrectEventType(EventObject event) {
    	// Subclasses match too: the test passes whenever the configured event class is a supertype
    	// of the event's class. eventType must be set, since it is dereferenced directly.
    	return eventType.getEventClass().isAssignableFrom(event.getClass());
    }

    
    /**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
        	setDirty();
		    this.name = name;
		}
	}

    /**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
        	setDirty();
		    this.description = description;
		}
	}


	/**
	 * @return the eventType
	 */
	public NotificationEventEnum getEventType() {
		return eventType;
	}

	/**
	 * @param eventType the eventType to set
	 */
	public void setEventType(NotificationEventEnum eventType) {
        if (!ObjectUtil.isEqual(this.eventType, eventType)) {
        	setDirty();
		    this.eventType = eventType;
        }
	}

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
        if (!ObjectUtil.isEqual(this.script, script)) {
        	setDirty();
		    this.script = script;
       }
	}

	
	/**
	 * Don't delete this WorkflowCaseSelector unless it is not in use.
	 */
	@Override
	public void delete() 
		throws UnableToDeleteException {
		try {
			String[] schemeNames = ScriptedWorkflowCaseSelectorFactory.getInstance().
				getNotificationSchemeNamesForCaseSelector(this);
			// With schemes Alpha and Beta, the message is the translated InUseByNotificationScheme
			// text followed by " - Alpha, Beta".
			if (schemeNames.length > 0) {
				StringBuilder message = 
					new StringBuilder(TranslateMessage.translate("InUseByNotificationScheme") + " - ");
				message.append(schemeNames[0]);
				for (int i = 1; i < schemeNames.length; i++) {
					message.append(", ");
					message.append(schemeNames[i]);
				}
				throw new UnableToDeleteException(message.toString());
			}
		}
		catch (PersistenceException e) {
			// A failed lookup also blocks deletion and is rethrown as UnableToDeleteException.
			throw new UnableToDeleteException(e.getMessage(), e);
		}
    	
        // Reached only when no scheme names were found.
        super.delete();
    }

    
}
