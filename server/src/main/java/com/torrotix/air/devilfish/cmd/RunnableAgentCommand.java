/*
 * Contract for an agent command that is run and then exposes its output properties, either as
 * Properties or as a string map.
 */
package com.torrotix.air.devilfish.cmd;

import java.util.Map;
import java.util.Properties;

public interface RunnableAgentCommand {

    public Properties getOutputProps();

    public Map<String, String> getOutputPropsMap();

    public void run() throws Exception;

}
