/*
 * Holds the string keys that source plugin steps share: the source and repo property group types,
 * the step property names, and the names of the environment variables that carry the repository id
 * and the source config id.
 */
package com.torrotix.ubuild.domain.plugin;

/**
 * Definitions for plugin constants.
 */
public interface SourcePluginConstants {
    //
    // Plugin Step Property and Property Groups
    //
    
    public static final String SOURCE_PROPERTY_GROUP_TYPE = "Source";
    public static final String REPOSITORY_PROPERTY_GROUP_TYPE = "Repo";
    public static final String SOURCE_REPO_PROPERTY = "repo";
    public static final String STEP_CHANGES_URL_PROPERTY = "changesUrl";
    public static final String STEP_DATE_PROPERTY = "date";
    public static final String STEP_END_DATE_PROPERTY = "endDate";
    public static final String STEP_LABEL_PROPERTY = "label";
    public static final String STEP_MESSAGE_PROPERTY = "message";
    public static final String STEP_SOURCE_PROPERTY = "source";
    /**
     * The key spells Buildlife with a lower-case l, and any code reading this property must use
     * the exact same string.
     */
    public static final String STEP_START_BUILD_LIFE_ID_PROPERTY = "startBuildlifeId";
    public static final String STEP_START_DATE_PROPERTY = "startDate";
    
    public static final String STEP_REPOSITORY_ENV_VAR = "REPOSITORY_ID";
    public static final String SOURCE_CONFIG_ENV_VAR = "SOURCE_CONFIG_ID";
}
