package com.torrotix.ubuild.domain.buildlife;

/**
 * Enum representing how hard to cascade labels when a label is assigned, 
 * replaced, or removed.
 */
public enum BuildLifeLabelCascade {
    /**
     * Perform no label cascade.
     */
    NONE,
    /**
     * Perform only the label action specified to the input 
     * BuildLife (i.e. only the passed in versions).
     */
    DIRECT,
    /**
     * Perform the label action on all BuildLife instances 
     * in the profile, up to where they have been carried 
     * to be created (also carries the label action to all 
     * carried versions).
     */
    ALL
}
