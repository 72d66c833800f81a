package com.torrotix.air.devilfish.log;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * An implementation of LogHandlerStrategy that does nothing.
 * 
 */
public class LogHandlerNone implements LogHandlerStrategy {
    private static final Logger log = Logger.getLogger(LogHandlerNone.class);

    /**
     * Does nothing. Always outputs an "info" message and returns "true".
     * 
     * @param outLog
     *            output log; may be null
     * @param errLog
     *            error log; may be null
     * @param args
     * @return false if the transfer had any errors, true if successful
     */
    @Override
    @Deprecated
    public boolean postLogsToServer(File outLog, File errLog, Map<String, Object> args) {
        log.info("LogHandlerNone.postLogsToServer");
        // Each argument, nulls included, is logged at info level on its own line.
        log.info(outLog);
        log.info(errLog);
        log.info(args);
        log.info("Finished LogHandlerNone.postLogsToServer");
        
        // Reports success without sending anything.
        return true;
    }

    /**
     * Does nothing. Always outputs an "info" message and returns "false".
     * 
     * @param files
     *            individual log files; may be null
     * @return false if the transfer had any errors, true if successful
     */
    @Override
    public boolean postLogsToServer(File[] files, Map<String, Object> args) {
        log.info("LogHandlerNone.postLogsToServer");
        
        if (files != null) {
            for (File file : files) {
                log.info(file);
            }
        }
        
        log.info(args);
        log.info("Finished LogHandlerNone.postLogsToServer");
        
        // Reports failure although nothing failed, so callers see the logs as not uploaded.
        return false;
    }
    
    /**
     * Does nothing.
     * 
     * @param outputPropsServletUrl
     * @param authTokenHeaderName
     * @param authToken
     * @param props
     * @return false if the transfer had any errors, true if successful
     */
    @Override
    public boolean postOutputPropsToServer(String outputPropsServletUrl, String authTokenHeaderName,
            String authToken, Properties props) {
        log.info("LogHandlerNone.postOutputPropsToServer");
        log.info(outputPropsServletUrl);
        log.info(authTokenHeaderName);
        // The auth token is masked in the info log.
        log.info(authToken != null ? "********" : null);
        log.info(props);
        log.info("Finished LogHandlerNone.postLogsToServer");
        
        // Reports failure, so callers treat the properties as not uploaded.
        return false;
    }
}
