/*
 * Returns the value of the latest stamp on the build life that BuildLifeLookup reports as current,
 * or null when there is no current build life or it has no stamp.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStamp;

public final class StampLookup {
    
    public static String getLatestStampValue() {
        String result = null;
        
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            BuildLifeStamp stamp = buildLife.getLatestStamp();
            if (stamp != null) {
                result = stamp.getStampValue();
            }
        }
        
        return result;
    }

    private StampLookup() {
        // cannot be instantiated
    }
}
