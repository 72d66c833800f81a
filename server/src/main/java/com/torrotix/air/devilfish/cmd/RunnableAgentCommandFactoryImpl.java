/*
 * Factory for RunnableAgentCommandImpl. Each command gets the one AutomationPluginRuntime given at
 * construction, plus the message, step info and temp directory passed to that call.
 */
package com.torrotix.air.devilfish.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

public class RunnableAgentCommandFactoryImpl
implements RunnableAgentCommandFactory {

    private final AutomationPluginRuntime runtime;

    public RunnableAgentCommandFactoryImpl(AutomationPluginRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * The narrower return type lets callers that hold this class get the concrete implementation
     * without a cast.
     */
    @Override
    public RunnableAgentCommandImpl create(AgentCommandMessage cmd,
            StepExecutionInfo step, File tempDir) {

        return new RunnableAgentCommandImpl(cmd, step, tempDir, runtime);
    }

}
