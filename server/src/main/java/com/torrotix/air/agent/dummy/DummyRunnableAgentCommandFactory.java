/*
 * Creates a dummy command for each incoming message and gives every one the same default duration,
 * fixed at construction; the step execution info is ignored, and the temp directory is passed on
 * only to be null-checked.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommand;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactory;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

public class DummyRunnableAgentCommandFactory implements RunnableAgentCommandFactory {
    private final double defaultDuration;

    public DummyRunnableAgentCommandFactory(double defaultCommandDuration) {
        defaultDuration = defaultCommandDuration;
    }

    @Override
    public RunnableAgentCommand create(AgentCommandMessage cmd, StepExecutionInfo info, File tempDir) {
        return new DummyRunnableAgentCommand(cmd, tempDir, defaultDuration);
    }
}
