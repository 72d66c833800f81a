/*
 * Collects dotted column paths as string constants; the class has no methods or state. Each path
 * starts from either CHANGE_SET or BUILD_LIFE and adds one segment for each step through a related
 * record, ending in a column name, so one column can be reached along different routes. The source
 * change and property column names carry no prefix at all.
 */
package com.torrotix.ubuild.reporting.sourcechange;

/** 
 * Holds column paths for the source change report queries.
 *
 */
public class SourceChangeQueryColumnPaths {

    // CHANGESET COLUMNS
    public static final String CHANGE_SET_ID            = "CHANGE_SET.CHANGE_SET_ID";
    public static final String SCM_ID                    = "CHANGE_SET.SCM_ID";
    public static final String COMMENT                    = "CHANGE_SET.CHANGE_COMMENT";
    public static final String CHANGE_DATE_PREFIX        = "CHANGE_SET.CHANGE_DATE";
    public static final String CHANGE_TIME_PREFIX        = "CHANGE_SET.CHANGE_TIME";
    public static final String MODULE                    = "CHANGE_SET.CHANGE_MODULE";
    public static final String BRANCH                    = "CHANGE_SET.CHANGE_BRANCH";
    
    // SOURCE CONFIG COLUMNS
    public static final String SOURCE_CONFIG_ID            = "CHANGE_SET.SOURCE_CONFIG.SOURCE_CONFIG_ID";
    public static final String SOURCE_CONFIG_NAME        = "CHANGE_SET.SOURCE_CONFIG.SOURCE_CONFIG_NAME";
    
    // REPOSITORY COLUMNS
    public static final String SOURCE_CONFIG_REPO_ID            = "CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_ID";
    /**
     * These reach the repository through the change set's source config. The USER_REPO paths below
     * end in the same REPOSITORY segments but reach them through the repository user instead.
     */
    public static final String SOURCE_CONFIG_REPO_NAME            = "CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_NAME";
    public static final String SOURCE_CONFIG_REPO_TYPE            = "CHANGE_SET.SOURCE_CONFIG.REPOSITORY.REPO_TYPE";
    
    // REPOSITORY USER
    public static final String REPO_USER_ID                = "CHANGE_SET.REPO_USER.REPO_USER_ID";
    public static final String REPO_USER_NAME            = "CHANGE_SET.REPO_USER.REPO_USER_NAME";
    
    // USER REPOSITORY (WHERE A USER IS ASSOCIATED WITH A REPOSITORY)
    public static final String USER_REPO_ID                = "CHANGE_SET.REPO_USER.REPOSITORY.REPO_ID";
    public static final String USER_REPO_NAME            = "CHANGE_SET.REPO_USER.REPOSITORY.REPO_NAME";
    public static final String USER_REPO_TYPE            = "CHANGE_SET.REPO_USER.REPOSITORY.REPO_TYPE";
    
    //CHANGED FILES
    public static final String CHANGED_FILES = "CHANGE_SET.CHANGED_FILES";
    
    /**
     * Each is the matching prefix above plus one segment: "CHANGE_SET.CHANGE_DATE" + ".DATE_VAL"
     * gives this value, and the time path is built the same way with ".TIME_VAL".
     */
    public static final String CHANGE_DATE_VAL = "CHANGE_SET.CHANGE_DATE.DATE_VAL";
    public static final String CHANGE_TIME_VAL = "CHANGE_SET.CHANGE_TIME.TIME_VAL";
    
    // BUILDLIFE COLUMN
    public static final String BUILD_LIFE_ID            = "BUILD_LIFE.BUILD_LIFE_ID";
    /**
     * The build life creation date and time use the same prefix form as the change set date and
     * time.
     */
    public static final String BUILD_LIFE_DATE_PREFIX    = "BUILD_LIFE.CREATE_DATE";
    public static final String BUILD_LIFE_TIME_PREFIX    = "BUILD_LIFE.CREATE_TIME";

    // BUILD PROCESS COLUMN
    public static final String PROCESS_ID                = "BUILD_LIFE.BUILD_PROCESS.PROCESS_ID";
    public static final String PROCESS_NAME                = "BUILD_LIFE.BUILD_PROCESS.PROCESS_NAME";
    
    // PROJECT FOR BUILD PROCESS COLUMNS
    public static final String PROJECT_TEMPLATE_ID        = "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_TEMPLATE.TEMPLATE_ID";
    /**
     * Both template paths end in TEMPLATE_ID and TEMPLATE_NAME. The project template is reached
     * through the project, and the process template is reached straight from the build process.
     */
    public static final String PROJECT_TEMPLATE_NAME    = "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_TEMPLATE.TEMPLATE_NAME";
    
    // PROCESS TEMPLATE FOR BUILD PROCESS COLUMNS
    public static final String PROCESS_TEMPLATE_ID        = "BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.TEMPLATE_ID";
    public static final String PROCESS_TEMPLATE_NAME    = "BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.TEMPLATE_NAME";
    
    /**
     * Sits under the process template path rather than under the build process itself.
     */
    public static final String PROCESS_TYPE                = "BUILD_LIFE.BUILD_PROCESS.PROCESS_TEMPLATE.PROCESS_TYPE";
    
    // ACTUAL PROJECT COLUMNS
    public static final String PROJECT_ID                = "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_ID";
    public static final String PROJECT_NAME                = "BUILD_LIFE.BUILD_PROCESS.PROJECT.PROJECT_NAME";
    
    // Source Change columns
    public static final String CHANGE_TYPE     = "CHANGE_TYPE";
    /**
     * These three names correspond by name to the fields held by Change, and PROP_NAME and
     * PROP_VALUE correspond to ChangeSetProperty. None of them has a table prefix.
     */
    public static final String CHANGE_PATH     = "CHANGE_PATH";
    public static final String REVISION_NUMBER = "REVISION_NUMBER";
    
    // Change Set Property columns
    public static final String PROP_NAME = "PROP_NAME";
    public static final String PROP_VALUE = "PROP_VALUE";
}
