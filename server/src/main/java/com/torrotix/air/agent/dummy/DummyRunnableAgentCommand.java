/*
 * Runs an agent command without real plugins: it only sleeps, either for the sleep lines of a
 * Shell step's script or for the configured default duration, and it records fixed output
 * properties. Callers read the results after run through getOutputProps or its string-map copy.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommand;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DummyRunnableAgentCommand implements RunnableAgentCommand {
    private AgentCommandMessage cmd;
    private Properties outputProps;
    private final double defaultDuration;

    public DummyRunnableAgentCommand(AgentCommandMessage cmd, File tempDir, double defaultDuration) {
        // fail fast on null arguments
        cmd.getClass();
        // The temp directory is only null-checked, never stored.
        tempDir.getClass();
        this.cmd = cmd;
        this.defaultDuration = defaultDuration;
        this.outputProps = new Properties();
    }

    public Properties getOutputProps() {
        return outputProps;
    }

    public Map<String,String> getOutputPropsMap() {
        Map<String,String> map = new HashMap<String,String>();
        for(Map.Entry<Object,Object> e: outputProps.entrySet()) {
            map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return map;
    }

    @Override
    public void run() throws Exception {
        String pluginId = cmd.getPluginId();
        Map<String,String> props = cmd.getProps();
        DummyShellStep shellStep = null;
        // Only the Shell plugin with a scriptBody uses its own script; otherwise a default
        // duration of 2.0 becomes the script sleep 2.0.
        if("com.torrotix.air.plugin.Shell".equals(pluginId)) {
            if(props.get("scriptBody") != null) {
                shellStep = new DummyShellStep(props.get("scriptBody"));
            } else {
                shellStep = new DummyShellStep("sleep " + defaultDuration);
            }
        } else {
            shellStep = new DummyShellStep("sleep " + defaultDuration);
        }
        // Outputs are set before sleeping, so they are present even if the sleep is interrupted.
        outputProps.setProperty("somekey", "some value");
        outputProps.put("Status", "Success");
        shellStep.run();
    }
}
