/*
 * Resolves Status objects for scripts, either directly by name or from the result of evaluating a
 * script. Persistence failures in the name lookup become unchecked, while the script path declares
 * them.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.runtime.scripting.ScriptException;

/*******************************************************************************
 * Helper class to look up a Status object
 ******************************************************************************/
public final class StatusLookup {

    /**
     * Returns whatever restoreForName yields, with no null check, so a null result reaches the
     * caller instead of raising an error as getStatusFromScript does.
     */
    public static Status getStatusByName(String name) {
        Status result = null;

        try {
            result = StatusFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        return result;
    }

    public static Status getStatusFromScript(String script)
            throws PersistenceException {
        Status status = null;

        // Accepts three outcomes: a Status is used as is, a String is looked up by name and must
        // exist, and null leaves the result null; any other type, such as an Integer, raises
        // ScriptException naming java.lang.Integer.
        Object scriptResult = ScriptEvaluator.evaluate(script);

        if (scriptResult instanceof Status) {
            status = (Status) scriptResult;
        }
        else if (scriptResult instanceof String) {
            String statusName = (String) scriptResult;
            status = StatusFactory.getInstance().restoreForName(statusName);
            if (status == null) {
                throw new ScriptException("Did not find a Status with name '" +
                    statusName + "'.");
            }
        }
        else if (scriptResult != null) {
            throw new ScriptException(
                "Status script should return a Status object or the name of " +
                    "one (returned object of type " +
                    scriptResult.getClass().getName() + ")");
        }

        return status;
    }

    private StatusLookup() {
        // private
    }
}
