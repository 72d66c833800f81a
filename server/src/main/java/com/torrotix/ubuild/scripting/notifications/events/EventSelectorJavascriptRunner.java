/*
 * Runs an event-selector JavaScript against a notification event and reports whether the script
 * accepts it. runScript binds a new LookupContext, builds the script variables from the event
 * through NotificationEventContextBuilder, adds a logger and runs the script. A finally block
 * unbinds the context. Only a Boolean return value counts, and anything else is rejected with a
 * NotificationException.
 */
package com.torrotix.ubuild.scripting.notifications.events;

import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.scripting.ScriptLogger;
import com.torrotix.ubuild.scripting.javascript.JavascriptRunner;
import com.torrotix.ubuild.scripting.notifications.NotificationEventContextBuilder;
import com.torrotix.ubuild.scripting.notifications.NotificationException;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class EventSelectorJavascriptRunner {

    public EventSelectorJavascriptRunner() {
    }

    public boolean runScript(String script, String scriptName, EventObject event) 
            throws NotificationException {
        boolean result = false;
        Object runnerResult = null;

        JavascriptRunner eventSelectorRunner = new JavascriptRunner();

        LookupContext context = new LookupContext();
        LookupContext.bind(context);
        try {
            Map<String, Object> objectMap = new HashMap<String, Object>();
            objectMap.putAll(NotificationEventContextBuilder.buildContext(event));
            objectMap.put("logger", new ScriptLogger());
            try {
                runnerResult = eventSelectorRunner.runScript(script, scriptName, objectMap);
            }
            catch (Exception e) {
                throw new NotificationException(
                        "Event Selector script '" + scriptName + "' threw an exception: "
                                + e.toString(), e);
            }
        }
        finally {
            LookupContext.unbind();
        }

        // A null result or a non-Boolean value such as the string "true" fails this check and
        // throws, rather than being read as false.
        if (runnerResult instanceof Boolean) {
            result = (Boolean) runnerResult;
        }
        else {
            throw new NotificationException(
                    "The value returned from the script '" + scriptName + "' was not a boolean.");
        }

        return result;
    }
}
