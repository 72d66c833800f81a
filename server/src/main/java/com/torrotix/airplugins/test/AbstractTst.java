/*
 * Supplies the shared fixture for plugin step tests: a subclass fills in these files, the plugin
 * zip and its identifier, then calls runner with input properties and a step name, and every field
 * is passed on to TstHelper.runner.
 */
package com.torrotix.airplugins.test;

import java.io.BufferedReader;
import java.io.File;
import java.util.Properties;

public abstract class AbstractTst {
    protected File tempDir;
    protected File workDir;
    protected File cacheDir;
    protected File inPropsFile;
    protected File envPropsFile;
    protected File outPropsFile;
    protected File outLogFile;
    protected File errLogFile;
    protected BufferedReader reader;
    public File pluginFile;
    public String version;
    public String pluginId;
    
    protected void runner(Properties inProps, String stepName) throws Exception {
        // Starts from an empty environment property set, to which TstHelper.runner still adds
        // GROOVY_HOME.
        runner(inProps, new Properties(), stepName);
    }
    
    protected void runner(Properties inProps, Properties envProps, String stepName) throws Exception {
        TstHelper.runner(inProps, envProps, inPropsFile, pluginFile, pluginId, version, stepName, envPropsFile, outPropsFile, workDir, 
            outLogFile, errLogFile, cacheDir, reader);
    }
}
