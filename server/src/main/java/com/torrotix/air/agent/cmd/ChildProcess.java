/*
 * Runs one agent command on an executor thread and always reports an outcome back to its
 * CommandStateMachine. run() builds a RunnableAgentCommand from the factory and runs it unless
 * terminate() was already called. In its finally block it maps the "Status" output property to an
 * outcome and calls processComplete. terminate() can be called from another thread: it sets a
 * volatile flag and aborts the StepExecutionInfo, which it also shares with the shell helper and
 * the created command.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommand;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactory;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

class ChildProcess implements Runnable {
    private static final Logger log = Logger.getLogger(ChildProcess.class);

    private final CommandStateMachine csm;
    private final AgentCommandMessage command;
    private final RunnableAgentCommandFactory racFactory;
    private final StepExecutionInfo info;
    private final ShellHelper shellHelper;
    private final File logDir;
    /**
     * Volatile because terminate() and run() execute on different threads.
     */
    private volatile boolean terminated;

    ChildProcess(CommandStateMachine csm, AgentCommandMessage command,
            RunnableAgentCommandFactory racFactory, ShellHelper shellHelper,
            File logDir) {
        // Each getClass() call throws NullPointerException on a null argument, so a bad argument
        // fails construction instead of failing later in run().
        csm.getClass();
        command.getClass();
        racFactory.getClass();
        shellHelper.getClass();
        logDir.getClass();
        this.csm = csm;
        this.command = command;
        this.racFactory = racFactory;
        this.shellHelper = shellHelper;
        this.logDir = logDir;
        // A fresh StepExecutionInfo keyed by the command id; the created command and terminate()
        // both use this same object.
        this.info = new StepExecutionInfo(command.getId());
    }

    void terminate() {
        this.terminated = true;
        // Locks on info so the abort does not interleave with other code that synchronizes on the
        // same object.
        synchronized (info) {
            info.abort();
        }
        this.shellHelper.abort(info);
    }

    @Override
    public void run() {
        Map<String, String> outputProps = null;
        try {
            RunnableAgentCommand rcmd = this.racFactory.create(
                    this.command, this.info, this.logDir);
            // If terminate() came first, the command is not run and outputProps stays null, so the
            // outcome reported below is FAILURE.
            if (!this.terminated) {
                rcmd.run();
                outputProps = rcmd.getOutputPropsMap();
            }
        }
        catch (Throwable t) {
            // Every Throwable, Errors included, aborts the step and is logged but not rethrown, so
            // the finally block still reports to the state machine.
            terminate();
            log.error("Error running command", t);
        }
        finally {
            if (outputProps == null) {
                outputProps = Collections.emptyMap();
            }
            String status = outputProps.get("Status");
            CommandOutcome outcome;
            // Matching ignores case: "success" gives SUCCESS, "plugin_task_cancelled" gives
            // INCOMPLETE, and a missing or other Status gives FAILURE.
            if ("Success".equalsIgnoreCase(status)) {
                outcome = CommandOutcome.SUCCESS;
            }
            else if ("PLUGIN_TASK_CANCELLED".equalsIgnoreCase(status)) {
                outcome = CommandOutcome.INCOMPLETE;
            }
            else {
                outcome = CommandOutcome.FAILURE;
            }
            this.csm.processComplete(outcome, outputProps);
        }
    }
}
