/*
 * Supplies fixed default values for new step configurations: active and run-in-preflight on,
 * preflight-only, parallel and ignore-failures off, and a timeout of zero.
 */
package com.torrotix.ubuild.domain.step;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;

public class StepConfigDefaults {
    
    /**
     * The default pre-condition script is loaded from persistence, and a PersistenceException
     * becomes an unchecked PersistenceRuntimeException, so this getter declares no checked
     * exception.
     */
    public StepPreConditionScript getPreConditionScript() {
        StepPreConditionScript result;
        try {
            result = StepPreConditionScriptFactory.getInstance().restoreDefault();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException();
        }
        return result;
    }

    public long getTimeout() {
        return 0;
    }

    public boolean getActive() {
        return true;
    }

    public boolean getRunInPreflight() {
        return true;
    }

    public boolean getRunInPreflightOnly() {
        return false;
    }

    public boolean getRunInParallel() {
        return false;
    }

    public boolean getIgnoreMyFailures() {
        return false;
    }
}
