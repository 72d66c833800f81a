/*
 * Builds a runnable agent command from an incoming command message, the step's execution info and
 * a temporary directory for its files.
 */
package com.torrotix.air.devilfish.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

public interface RunnableAgentCommandFactory {

    public RunnableAgentCommand create(AgentCommandMessage cmd,
            StepExecutionInfo step, File tempDir);

}
