/*
 * Lets scripts test build life stamps by value. The latest-stamp methods work on the string given
 * to the constructor, while the any-stamp methods scan every stamp of the build life.
 */
package com.torrotix.ubuild.scripting;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStamp;

public class Stamps {

    private final String stampValue;
    private final BuildLife buildLife;
    
    public Stamps(String stampValue, BuildLife buildLife) {
        this.stampValue = stampValue;
        this.buildLife = buildLife;
    }

    /**
     * Returns the constructor value as it was given. It is not read from the build life.
     */
    public String getLatestStamp() {
        return stampValue;
    }
    
    public boolean latestStampContains(String value) {
        return getLatestStamp().contains(value);
    }
    
    public boolean latestStampStartsWith(String value) {
        return getLatestStamp().startsWith(value);
    }

    public boolean anyStampContains(String value){
        boolean result = false;
        
        // With no build life, both any-stamp checks return false. The scan stops at the first
        // stamp that matches.
        if (buildLife != null) {
            BuildLifeStamp[] stamps = buildLife.getStampArray();
            for (BuildLifeStamp stamp : stamps) {
                if (stamp.getStampValue().contains(value)) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Same scan as anyStampContains, but it tests prefixes: for example, the value "1." matches
     * the stamp "1.4.2" but not "2.1.0".
     */
    public boolean anyStampStartsWith(String value) {
        boolean result = false;
        
        if (buildLife != null) {
            BuildLifeStamp[] stamps = buildLife.getStampArray();
            for (BuildLifeStamp stamp : stamps) {
                if (stamp.getStampValue().startsWith(value)) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
}
