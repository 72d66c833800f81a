/*
 * Base for runnable build-service tasks. Each carries a fixed ProcessState and a one-way flag,
 * which setToRun raises and nothing here clears.
 */
package com.torrotix.ubuild.services.build;

abstract class BuildServiceRunner implements Runnable {
    final ProcessState state;
    boolean setToRun = false;

    BuildServiceRunner(ProcessState state) {
        this.state = state;
    }
    
    ProcessState getState() {
        return state;
    }

    boolean isSetToRun() {
        return setToRun;
    }

    void setToRun() {
        this.setToRun = true;
    }
}
