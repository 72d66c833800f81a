/*
 * Stands in as each thread's counter while no profiling session runs: every start and end call
 * does nothing, so callers need no session check.
 */
package com.torrotix.integration.origami.commons.util.dbprofiler;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * Default implementation of the DbProfileCounter that serves as a no-op place holder.
 */
@BridgeMethodsAdded
class NoOpDbProfileCounter extends DbProfileCounter {

    @Override
    public void endCommit() {
    }

    @Override
    public void endExecute() {
    }

    @Override
    public void endRollback() {
    }

    @Override
    public void startCommit() {
    }

    @Override
    public void startExecute() {
    }

    @Override
    public void startRollback() {
    }

    @Override
    public DbProfile getProfile() {
        // An empty session: all counts and times are zero.
        return new DbProfile(0, 0, 0, 0, 0, 0);
    }
}
