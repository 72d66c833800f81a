/*
 * Keeps the command factory and shell helper that every step uses, and combines them with a
 * per-command state machine, command message and log directory to build each ChildProcess.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactory;
import com.torrotix.air.plugin_command.runtime.ShellHelper;

import java.io.File;

public class ChildProcessFactory {
    private final RunnableAgentCommandFactory racFactory;
    private final ShellHelper shellHelper;

    public ChildProcessFactory(
            RunnableAgentCommandFactory racFactory,
            ShellHelper shellHelper) {
        // The getClass() calls reject null dependencies with NullPointerException when the factory
        // is built.
        racFactory.getClass();
        shellHelper.getClass();
        this.racFactory = racFactory;
        this.shellHelper = shellHelper;
    }

    public ChildProcess createChildProcess(
            CommandStateMachine csm, AgentCommandMessage command, File logDir) {
        return new ChildProcess(csm, command, this.racFactory,
                this.shellHelper, logDir);
    }
}
