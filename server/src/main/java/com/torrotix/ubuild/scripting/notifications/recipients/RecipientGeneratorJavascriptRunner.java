/*
 * Runs a recipient-generator JavaScript for a notification event and returns the recipients it
 * produces. Like the event-selector runner, it binds a fresh LookupContext, builds variables
 * through NotificationEventContextBuilder and adds a logger. It also reads the request that
 * buildContext recorded and, when there is one, exposes it to the script as "users" through
 * UserActions. The script must return a NotificationRecipient array, and any other value,
 * including null, raises NotificationException.
 */
package com.torrotix.ubuild.scripting.notifications.recipients;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.notification.NotificationEvent;
import com.torrotix.ubuild.domain.notification.NotificationRecipient;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.scripting.ScriptLogger;
import com.torrotix.ubuild.scripting.javascript.JavascriptRunner;
import com.torrotix.ubuild.scripting.notifications.NotificationEventContextBuilder;
import com.torrotix.ubuild.scripting.notifications.NotificationException;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class RecipientGeneratorJavascriptRunner {
    private final JavascriptRunner recipientGeneratorRunner;

    public RecipientGeneratorJavascriptRunner() {
        this(new JavascriptRunner());
    }

    /**
     * Taking the runner as an argument lets a different JavascriptRunner be supplied; the
     * no-argument constructor creates a default one.
     */
    public RecipientGeneratorJavascriptRunner(JavascriptRunner recipientGeneratorRunner) {
        super();
        this.recipientGeneratorRunner = recipientGeneratorRunner;
    }

    public NotificationRecipient[] runScript(String script, String scriptName,
            NotificationEvent event) {
        NotificationRecipient[] result = null;
        Object runnerResult = null;

        // As in the selector runner, a fresh context is bound so buildContext has one to fill. The
        // finally block unbinds it even when the script throws or context building fails.
        LookupContext context = new LookupContext();
        LookupContext.bind(context);
        try {
            Map<String, Object> objectMap = new HashMap<String, Object>();
            // buildContext takes an EventObject, so the event is cast. An event that is not an
            // EventObject throws ClassCastException here, inside the try, so the context is still
            // unbound.
            objectMap.putAll(NotificationEventContextBuilder.buildContext((EventObject) event));
            objectMap.put("logger", new ScriptLogger());

            // This must come after buildContext, which sets the value for this event.
            BuildRequest buildRequest = NotificationEventContextBuilder.getBuildRequest();

            // Events that record no request, such as agent status changes or build-life deletions,
            // get no "users" binding.
            if (buildRequest != null) {
                objectMap.put("users", new UserActions(buildRequest));
            }

            try {
                runnerResult = recipientGeneratorRunner.runScript(script, scriptName, objectMap);
            }
            catch (Exception e) {
                throw new NotificationException(
                        "Recipient generator script '" + scriptName + "' threw an exception: "
                                + e.toString(), e);
            }
        }
        finally {
            LookupContext.unbind();
        }

        if (runnerResult instanceof NotificationRecipient[]) {
            result = (NotificationRecipient[]) runnerResult;
        }
        else {
            throw new NotificationException(
                    "The value returned from the script '" + scriptName
                            + "' was not a list of users.");
        }

        return result;
    }

}
