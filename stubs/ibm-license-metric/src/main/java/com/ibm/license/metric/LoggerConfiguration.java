/*
 * Stand-in for the maker's licence metric library (package com.ibm.license.metric), which no public
 * registry serves. It writes each metric as one line of text to rotating files.
 */
package com.ibm.license.metric;

/**
 * Where metric files go and how they rotate.
 */
public class LoggerConfiguration {
    final String outputDir;
    final int maxFileSize;
    final int maxFileCount;

    public LoggerConfiguration(String outputDir, int maxFileSize, int maxFileCount) {
        this.outputDir = outputDir;
        this.maxFileSize = maxFileSize;
        this.maxFileCount = maxFileCount;
    }
}
