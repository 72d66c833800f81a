/*
 * Stand-in for the maker's licence metric library (package com.ibm.license.metric), which no public
 * registry serves. It writes each metric as one line of text to rotating files.
 */
package com.ibm.license.metric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;

/**
 * Writes the metrics of one identity to <outputDir>/<persistentId>.metrics.log. When the file would
 * pass the configured size it is renamed to .1 (older ones move up), keeping the configured count.
 */
public class LicenseMetricLogger {
    private static LoggerConfiguration configuration;

    private final SoftwareIdentity identity;

    private LicenseMetricLogger(SoftwareIdentity identity) {
        this.identity = identity;
    }

    public static LicenseMetricLogger getLogger(SoftwareIdentity identity) throws MetricPersistenceException {
        if (identity == null || identity.persistentId == null) {
            throw new MetricPersistenceException("A software identity with a persistent id is required.", null);
        }
        return new LicenseMetricLogger(identity);
    }

    public static synchronized void setLoggerConfiguration(LoggerConfiguration loggerConfiguration) {
        configuration = loggerConfiguration;
    }

    public void log(Metric metric) throws MetricPersistenceException {
        LoggerConfiguration config;
        synchronized (LicenseMetricLogger.class) {
            config = configuration;
        }
        if (config == null || config.outputDir == null) {
            throw new MetricPersistenceException("No metric output directory is configured.", null);
        }
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(metric.time) + " "
                + identity.persistentId + " " + identity.name + " " + identity.instanceDetails.path + " "
                + metric.type + " " + metric.value + System.lineSeparator();
        synchronized (LicenseMetricLogger.class) {
            try {
                File dir = new File(config.outputDir);
                dir.mkdirs();
                File file = new File(dir, identity.persistentId + ".metrics.log");
                if (file.length() + line.length() > config.maxFileSize) {
                    rotate(file, config.maxFileCount);
                }
                Writer writer = new FileWriter(file, true);
                try {
                    writer.write(line);
                }
                finally {
                    writer.close();
                }
            }
            catch (IOException e) {
                throw new MetricPersistenceException("Unable to write metric " + metric.type + ".", e);
            }
        }
    }

    private static void rotate(File file, int maxFileCount) throws IOException {
        new File(file.getPath() + "." + (maxFileCount - 1)).delete();
        for (int i = maxFileCount - 2; i >= 0; i--) {
            File from = i == 0 ? file : new File(file.getPath() + "." + i);
            if (from.exists() && !from.renameTo(new File(file.getPath() + "." + (i + 1)))) {
                throw new IOException("Unable to rotate " + from);
            }
        }
    }
}
