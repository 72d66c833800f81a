/*
 * Writes license usage metrics through the license metric library. The constructor builds a file
 * output configuration and a software identity from a persistent id and a name. logLicenseMetric
 * then records one timestamped value for a license type under that identity.
 */
package com.torrotix.ubuild.services.license;

import com.ibm.license.metric.InstanceDetails;
import com.ibm.license.metric.LicenseMetricLogger;
import com.ibm.license.metric.LoggerConfiguration;
import com.ibm.license.metric.Metric;
import com.ibm.license.metric.MetricPersistenceException;
import com.ibm.license.metric.SoftwareIdentity;

import java.util.Date;

import org.apache.log4j.Logger;

public class MetricsLogger {
    private static final Logger log = Logger.getLogger(MetricsLogger.class);

    private static int MAX_FILE_COUNT = 10;
    /**
     * This 100 KB size limit and the file count above are passed to the library's output
     * configuration.
     */
    private static int MAX_FILE_SIZE = 100 * 1024; //100 kb in bytes
    /**
     * Both paths are read once, when the class loads, so later changes to these system properties
     * have no effect. If a property is unset, its value is null.
     */
    private static String OUTPUT_DIR = System.getProperty("server/logs.dir");
    private static String PATH = System.getProperty("server/root.dir");
    
    private LoggerConfiguration loggerConfiguration;
    private SoftwareIdentity softwareIdentity;
    
    public MetricsLogger(String persistentId, String identityName) {
        loggerConfiguration = new LoggerConfiguration(OUTPUT_DIR, MAX_FILE_SIZE, MAX_FILE_COUNT);
        InstanceDetails instanceDetails = new InstanceDetails(PATH);
        softwareIdentity = new SoftwareIdentity(persistentId, identityName, instanceDetails);
    }
    
    /**
     * Logs a metric for the given license type.
     * 
     * @param licenseType
     *          The license type to log
     * @param numLicenses
     *          The current number of licenses in use
     */
    public void logLicenseMetric(String licenseType, int numLicenses) {
        
        try {
            LicenseMetricLogger metricLogger;
            
            try {
                // The configuration is set on the shared logger class after the logger for this
                // identity is obtained. A failure in either step is rewrapped with a clearer
                // message and then caught by the outer handler, so callers only see a log entry.
                metricLogger = LicenseMetricLogger.getLogger(softwareIdentity);
                LicenseMetricLogger.setLoggerConfiguration(loggerConfiguration);
            }
            catch (MetricPersistenceException e) {
                throw new MetricPersistenceException("Unable to get license metric logger.", e);
            }
            
            Metric committerMetric = new Metric(licenseType, numLicenses, new Date());
            metricLogger.log(committerMetric);
        } 
        catch (MetricPersistenceException mpe) {
            log.error("Unable to log license count.", mpe);
        }
    }
}
