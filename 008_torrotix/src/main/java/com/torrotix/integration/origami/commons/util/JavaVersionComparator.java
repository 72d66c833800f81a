package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Comparator;

@BridgeMethodsAdded
public class JavaVersionComparator
implements Comparator<String> {

    @Override
    public int compare(String jvmVer1, String jvmVer2) {
        int result = 0;
        // Splits on every non-digit, so "1.8.0_45" gives 1, 8, 0, 45. A leading non-digit yields
        // an empty first part, and Integer.valueOf then throws NumberFormatException.
        String[] verArray = jvmVer1.split("\\D");
        String[] minVerArray = jvmVer2.split("\\D");

        // Only as many parts as jvmVer2 has are compared, so "1.8.0" vs "1.8" gives 0, but "1.8"
        // vs "1.8.0" gives -1.
        for (int i = 0; i < minVerArray.length; i++) {
            int min = Integer.valueOf(minVerArray[i]);

            if (verArray.length <= i) {
                result = -1;
                break;
            }
            else {
                int cur = Integer.valueOf(verArray[i]);
                if (cur < min) {
                    result = -1;
                    break;
                }
                else if (cur > min) {
                    result = 1;
                    break;
                }
            }
        }
        return result;
    }
}
