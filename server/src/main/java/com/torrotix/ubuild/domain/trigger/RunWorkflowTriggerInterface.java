/*
 * Declares one operation, setScript, for types that accept a script as a string.
 */
package com.torrotix.ubuild.domain.trigger;

public interface RunWorkflowTriggerInterface {
    public void setScript(String script);
}
