package com.torrotix.commons.locking.basic;

/**
 * Whether new resources were announced since the processing thread last looked: DEFAULT (no),
 * AVAILABLE (announced), RESETTING (seen by the current pass, cleared by the next one). Guarded by
 * its own monitor.
 */
class NewResourceAvailableState {

    private enum State { DEFAULT, AVAILABLE, RESETTING }

    private State state = State.DEFAULT;

    void available() {
        state = State.AVAILABLE;
    }

    void reset() {
        state = State.RESETTING;
    }

    void complete() {
        state = State.DEFAULT;
    }

    boolean isDefault() {
        return state == State.DEFAULT;
    }

    boolean isAvailable() {
        return state == State.AVAILABLE;
    }

    boolean isResetting() {
        return state == State.RESETTING;
    }
}
