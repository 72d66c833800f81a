/*
 * Accumulates counts and elapsed clock time for each kind of call in one profiling session; each
 * start call bumps the count and records the clock reading that the matching end call subtracts.
 */
package com.torrotix.integration.origami.commons.util.dbprofiler;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.clock.Clock;

/**
 * Default implementation of the DbProfileCounter.
 */
@BridgeMethodsAdded
class RealDbProfileCounter extends DbProfileCounter {
    
    private final Clock clock;
    private long executeCount;
    private long commitCount;
    private long rollbackCount;
    private long executeTime;
    private long commitTime;
    private long rollbackTime;
    /**
     * Only the latest start of each kind is kept, so overlapping calls of one kind measure from
     * the later start.
     */
    private long startExecute;
    private long startCommit;
    private long startRollback;
    
    /* package */
    RealDbProfileCounter(Clock clock) {
        this.clock = Check.nonNull(clock, "clock");
    }
    
    @Override
    public void startCommit() {
        ++commitCount;
        startCommit = clock.now();
    }
    
    @Override
    public void endCommit() {
        // Adds the span since startCommit, e.g. start at 100 and end at 130 add 30; a start with
        // no end counts the call but adds no time.
        commitTime += clock.now() - startCommit;
    }
    
    @Override
    public void startExecute() {
        ++executeCount;
        startExecute = clock.now();
    }
    
    @Override
    public void endExecute() {
        executeTime += clock.now() - startExecute;
    }
    
    @Override
    public void startRollback() {
        ++rollbackCount;
        startRollback = clock.now();
    }
    
    @Override
    public void endRollback() {
        rollbackTime += clock.now() - startRollback;
    }
    
    @Override
    public DbProfile getProfile() {
        return new DbProfile(executeCount, commitCount, rollbackCount,
                executeTime, commitTime, rollbackTime);
    }
}
