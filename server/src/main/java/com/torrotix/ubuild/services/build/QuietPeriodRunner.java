/*
 * Runs a build request's quiet period on the current thread. A unit of work is open and the
 * request's lookup context is bound while it runs, and the thread is renamed after the project and
 * workflow. The request is marked as waiting before the wait, and completion is reported only if
 * the wait finishes. The finally blocks unwind in reverse order.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

class QuietPeriodRunner extends BuildServiceRunner {
    
    QuietPeriodRunner(ProcessState state) {
        super(state);
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        // The name is kept so the outer finally can restore it even if setup throws.
        String name = thread.getName();
        try {
            UnitOfWork uow = state.getPersistenceHelper().createUnitOfWork();
            try {
                BuildRequest request = state.getBuildRequest();
                LookupContext context = new LookupContext(request);
                LookupContext.bind(context);
                try {
                    BuildProfile profile = state.getProfile();
                    thread.setName(name + ": " + profile.getProjectAndWorkflowName());
                    
                    state.getContext().markAsWaiting(request);
                    boolean quietPeriodComplete = state.doQuietPeriod();
                    
                    // When doQuietPeriod returns false, no completion is reported from here.
                    if (quietPeriodComplete) {
                        state.getContext().quietPeriodCompleted(state);
                    }
                }
                finally {
                    LookupContext.unbind();
                }
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
        finally {
            thread.setName(name);
        }
    }

}
