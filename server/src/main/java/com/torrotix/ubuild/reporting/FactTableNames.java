/*
 * Holds the reporting table names as shared string constants, fact tables first and then dimension
 * and execution tables.
 */
package com.torrotix.ubuild.reporting;

public class FactTableNames {
    public static final String CHANGE_SET_ISSUES_FACT_TABLE = "CHANGE_SET_ISSUE_FACT";
    /**
     * Constant names and values do not match one to one. This constant holds "SOURCE_CHANGE", and
     * the next one holds "FILE_CHANGE".
     */
    public static final String SOURCE_CHANGE_FACT_TABLE = "SOURCE_CHANGE";
    public static final String CHANGE_FACT_TABLE = "FILE_CHANGE";
    public static final String CHANGE_SET_PROPERTY_FACT_TABLE = "CHANGE_SET_PROPERTY";
    public static final String ISSUE_PROPERTY_FACT_TABLE = "ISSUE_PROPERTY";
    public static final String CHANGE_SET_DIM = "CHANGE_SET_DIM";
    
    public static final String PROCESS_DIM = "PROCESS_DIM";
    public static final String PROCESS_EXECUTION = "PROCESS_EXECUTION";
    public static final String PROJECT_TEMPLATE_DIM = "PROJECT_TEMPLATE_DIM";
}
