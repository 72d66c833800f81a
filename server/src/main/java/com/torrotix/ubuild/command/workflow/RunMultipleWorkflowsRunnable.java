package com.torrotix.ubuild.command.workflow;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.event.EventService;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Run a list of workflows and then wait for all of the workflows to end,
 * failing if any of them did not complete successfully.
 *
 */
public class RunMultipleWorkflowsRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(RunMultipleWorkflowsRunnable.class.getName());

    final List<BuildRequest> requests;

    /**
     * One listener per runnable; it works on its own copy of the requests.
     */
    final MultipleWorkflowEndEventListener listener;

    /**
     * Set by abort() under the listener's lock; run() then stops waiting.
     */
    private boolean aborted = false;

    /**
     * Constructor.
     */
    public RunMultipleWorkflowsRunnable(Set<String> secureValues,
                                             List<BuildRequest> requests) {
        this.requests = requests;
        this.listener = new MultipleWorkflowEndEventListener(this.requests);
    }

    /**
     * Wakes up the thread waiting for the workflows to end.
     */
    public synchronized void abort() {
        // Wakes run() even if workflows are still pending. run() then reports the failures
        // recorded so far, or fails because workflows had not ended.
        synchronized (this.listener) {
            this.aborted = true;
            this.listener.notifyAll();
        }
    }

    @Override
    public void run() {
        for (int i = 0; i < requests.size(); i++) {
            BuildRequest request = requests.get(i);
            log.info("Runnning Workflow " + request.getProject().getName() + "-" +
                    request.getWorkflow().getName());
        }
        try {
            // configure the listener
            EventService.getInstance().registerEventListener(this.listener);

            // The listener's lock is held while queuing and released only by wait(), so the
            // synchronized handleEvent cannot notify before this thread is waiting. With an empty
            // request list nothing is pending, so the loop does not wait.
            synchronized (this.listener) {
                for (int i = 0; i < requests.size(); i++) {
                    BuildRequest request = requests.get(i);
                    BuildService.getInstance().runWorkflow(request);
                }

                // wait for the workflows to end, or for abort()
                while (!this.aborted && this.listener.hasPendingRequests()) {
                    this.listener.wait();
                }
            }
            if (this.listener.hasFailure()) {
                // Builds a message such as "Workflows Web-Build, Web-Test did not complete
                // successfully".
                StringBuilder message = new StringBuilder("Workflows ");
                for (int i = 0; i < this.listener.getFailedWorkflows().size(); i++) {
                    Workflow workflow = (Workflow) this.listener.getFailedWorkflows().get(i);
                    message.append(workflow.getProject().getName() + "-" +
                        workflow.getName());
                    if (i != this.listener.getFailedWorkflows().size() - 1) {
                        message.append(", ");
                    }
                }
                message.append(" did not complete successfully");
                log.error(message);
                throw new RuntimeException(message.toString());
            }
            if (this.listener.hasPendingRequests()) {
                throw new RuntimeException("Aborted before the workflows ended");
            }
            for (int i = 0; i < requests.size(); i++) {
                BuildRequest request = requests.get(i);
                log.info("Ran Workflow " + request.getProject().getName() + "-" +
                        request.getWorkflow().getName() + " Successfully!");
            }
        }
        catch (RuntimeException ce) {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw ce;
        }
        catch (Exception e) {
            log.error(e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
        finally {
            // unregister the listener
            EventService.getInstance().removeEventListener(this.listener);
        }
    }
}
