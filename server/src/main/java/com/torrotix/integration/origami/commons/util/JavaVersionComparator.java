package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.Comparator;

@BridgeMethodsAdded
public class JavaVersionComparator
implements Comparator<String> {

    @Override
    public int compare(String jvmVer1, String jvmVer2) {
        int result = 0;
        // Splits on every run of non-digits, so "1.8.0_45" gives 1, 8, 0, 45. A leading non-digit yields
        // an empty first part, and Integer.valueOf then throws NumberFormatException.
        String[] verArray = jvmVer1.split("\\D+");
        String[] minVerArray = jvmVer2.split("\\D+");

        // Parts are compared in order; when one version is a prefix of the other, the longer one is
        // greater, so "1.8.0" vs "1.8" gives 1 and "1.8" vs "1.8.0" gives -1.
        for (int i = 0; i < Math.max(verArray.length, minVerArray.length); i++) {
            if (minVerArray.length <= i) {
                result = 1;
                break;
            }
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
