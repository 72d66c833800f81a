/*
 * Binds the named objects a step pre-condition script can use, runs the script through
 * JavascriptRunner and accepts only a Boolean result. Every bound object is built fresh for each
 * call from the build life current at that time.
 */
package com.torrotix.ubuild.scripting.steps;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.StampLookup;
import com.torrotix.ubuild.scripting.BuildLifeStatus;
import com.torrotix.ubuild.scripting.ScriptLogger;
import com.torrotix.ubuild.scripting.ScriptPropertyAccess;
import com.torrotix.ubuild.scripting.Stamps;
import com.torrotix.ubuild.scripting.javascript.JavascriptRunner;
import com.torrotix.ubuild.scripting.wrappers.SystemWrapper;
import com.torrotix.ubuild.services.steps.StepPreConditionException;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a step pre-condition script. The script sees "properties", "stamps",
 * "buildLifeStatus", "system", "logger" and "statuses" (the status names) and must give a
 * boolean: whether the step runs.
 */
public class StepPreConditionJavascriptRunner {

    /**
     * @throws StepPreConditionException if the script fails or does not give a boolean
     */
    public boolean runScript(String script, String scriptName) throws PersistenceException {
        // Read once and shared by the stamps and buildLifeStatus objects. It is passed to both
        // without a null check.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        Map<String, Object> objectMap = new HashMap<String, Object>();
        objectMap.put("properties", new ScriptPropertyAccess());
        objectMap.put("stamps", new Stamps(StampLookup.getLatestStampValue(), buildLife));
        objectMap.put("buildLifeStatus", new BuildLifeStatus(buildLife));
        objectMap.put("system", new SystemWrapper());
        objectMap.put("logger", new ScriptLogger());

        // Each status name maps to itself, so a script can compare against a name it reads from
        // statuses.
        Map<String, String> statusMap = new HashMap<String, String>();
        // A lookup failure here happens before the try below, so it is not wrapped in
        // StepPreConditionException.
        for (Status status : StatusFactory.getInstance().restoreAll()) {
            statusMap.put(status.getName(), status.getName());
        }
        objectMap.put("statuses", statusMap);

        Object runnerResult;
        try {
            runnerResult = new JavascriptRunner().runScript(script, scriptName, objectMap);
        }
        catch (Exception e) {
            throw new StepPreConditionException("Step pre-condition check for script '" + scriptName
                    + "' threw an exception: " + e.toString(), e);
        }

        // JavascriptRunner turns undefined into null, so a script with no value fails here. A
        // number result arrives as a Double and fails too.
        if (!(runnerResult instanceof Boolean)) {
            throw new StepPreConditionException("The value returned from the script '" + scriptName
                    + "' was not a boolean value.");
        }
        // The instanceof check above has already excluded null, so unboxing cannot throw.
        return (Boolean) runnerResult;
    }
}
