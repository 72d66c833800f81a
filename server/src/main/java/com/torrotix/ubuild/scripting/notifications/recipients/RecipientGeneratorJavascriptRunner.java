package com.torrotix.ubuild.scripting.notifications.recipients;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.notification.NotificationEvent;
import com.torrotix.ubuild.domain.notification.NotificationRecipient;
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
     * Takes the runner to use, so a different JavascriptRunner can be supplied in place of a new
     * one.
     */
    public RecipientGeneratorJavascriptRunner(JavascriptRunner recipientGeneratorRunner) {
        super();
        this.recipientGeneratorRunner = recipientGeneratorRunner;
    }

    public NotificationRecipient[] runScript(String script, String scriptName,
            NotificationEvent event) {
        NotificationRecipient[] result = null;
        Object runnerResult = null;

        Map<String, Object> objectMap = new HashMap<String, Object>();
 
        // Unlike the selector runner, this method binds no LookupContext of its own before
        // building the context.
        objectMap.putAll(NotificationEventContextBuilder.buildContext((EventObject) event));
        objectMap.put("logger", new ScriptLogger());

        // This must come after buildContext, which may set the value. The value can also be one
        // left by an earlier call for a different event.
        BuildRequest buildRequest = NotificationEventContextBuilder.getBuildRequest();

        // "users" is bound only when a build request is known, so scripts must cope with it being
        // undefined.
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

        // Only a NotificationRecipient[] is accepted. Null or any other type raises
        // NotificationException.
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
