/*
 * Describes a filter on build configuration with three outcomes, built only through the static
 * factories: any() matches everything, none() matches the absence of a configuration, and equals()
 * matches one given configuration. The private constructor keeps callers on these factories, and
 * each factory sets both fields together through the private setters.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;

public class BuildConfigurationCriteria {
    
    //**********************************************************************************************
    // STATICS
    //**********************************************************************************************
    
    public static BuildConfigurationCriteria any() {
        BuildConfigurationCriteria criteria = new BuildConfigurationCriteria();
        criteria.setAny();
        return criteria;
    }
    
    /**
     * Passing null through setBuildConfiguration clears the any flag, which is the only thing that
     * sets this apart from any().
     */
    public static BuildConfigurationCriteria none() {
        BuildConfigurationCriteria criteria = new BuildConfigurationCriteria();
        criteria.setBuildConfiguration(null);
        return criteria;
    }
    
    public static BuildConfigurationCriteria equals(BuildConfiguration buildConfig) {
        BuildConfigurationCriteria criteria = new BuildConfigurationCriteria();
        criteria.setBuildConfiguration(buildConfig);
        return criteria;
    }
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private boolean any = true;
    private BuildConfiguration buildConfig;
    
    private BuildConfigurationCriteria() {
    }
    
    public boolean isAny() {
        return any;
    }
    
    /**
     * Looks only at the configuration, so it is true for both any() and none() results; isAny() is
     * what tells the two apart.
     */
    public boolean isNone() {
        return buildConfig == null;
    }
    
    public BuildConfiguration getBuildConfiguration() {
        return buildConfig;
    }
    
    private void setAny() {
        any = true;
        buildConfig = null;
    }
    
    private void setBuildConfiguration(BuildConfiguration buildConfig) {
        any = false;
        this.buildConfig = buildConfig;
    }
}
