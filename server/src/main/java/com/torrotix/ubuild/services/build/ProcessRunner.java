/*
 * Runs a build process on the current thread inside a UnitOfWork. While state.doProcess runs, the
 * thread is renamed to show the profile's project and workflow name.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.persistence.UnitOfWork;

class ProcessRunner 
extends BuildServiceRunner {

    
    ProcessRunner(
        ProcessState state) {
        super(state);
    }
    
    
    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        try {
            UnitOfWork uow = null;
            try {
                uow = state.getPersistenceHelper().createUnitOfWork();
                BuildProfile profile = state.getProfile();
                thread.setName(name + ": " + profile.getProjectAndWorkflowName());
                state.doProcess();
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
        finally {
            // Restores the original thread name on every exit, including when doProcess throws.
            thread.setName(name);
        }
    }
}
