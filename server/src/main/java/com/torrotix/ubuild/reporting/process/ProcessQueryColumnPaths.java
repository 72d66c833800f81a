package com.torrotix.ubuild.reporting.process;

/**
 * Used to hold all path names for the fact table columns needed in queries.
 */
public class ProcessQueryColumnPaths {
    //****************************************************************************************
    // Class data
    //****************************************************************************************
    
    /** The path for the duration column. */
    public static final String DURATION = "DURATION";
    
    /** The path for the result column. */
    public static final String RESULT = "RESULT";
    
    /** The path for the process id column. */
    public static final String PROCESS_ID = "PROCESS.PROCESS_ID";
    
    /** The path for the process type column. */
    public static final String PROCESS_TYPE = "PROCESS.PROCESS_TEMPLATE.PROCESS_TYPE";
}
