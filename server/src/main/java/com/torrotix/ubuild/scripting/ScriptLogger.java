/*
 * Gives scripts a log method that writes each message at info level.
 */
package com.torrotix.ubuild.scripting;

import org.apache.log4j.Logger;

public class ScriptLogger {

    private static final Logger log = Logger.getLogger(ScriptLogger.class);

    public void log(String message) {
        log.info(message);
    }

}
