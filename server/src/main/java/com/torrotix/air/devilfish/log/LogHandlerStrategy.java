package com.torrotix.air.devilfish.log;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * Strategy for handling the agent logs.
 * 
 */
public interface LogHandlerStrategy {
    
    /**
     * Sends the out/err to the server.
     * 
     * @param outLog output log; may be null
     * @param errLog error log; may be null
     * @param values
     * @return false if the transfer had any errors, true if successful
     */
    @Deprecated
    public boolean postLogsToServer(final File outLog, final File errLog, final Map<String, Object> values);
    
    /**
     * Sends log files to the server.
     * 
     * @param files individual log files; may be null
     * @param values
     * @return false if the transfer had any errors, true if successful
     */
    public boolean postLogsToServer(File[] files, Map<String, Object> values);
    
    /**
     * Uploads the properties to the server.
     * @param outputPropsServletUrl
     * @param authTokenHeaderName
     * @param authToken
     * @param props
     * @return false if the transfer had any errors, true if successful
     */
    public boolean postOutputPropsToServer(
            String outputPropsServletUrl,
            String authTokenHeaderName,
            String authToken,
            Properties props);
}
