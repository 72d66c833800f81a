/*
 * Orders slash-separated paths segment by segment, ignoring case and any extra slashes.
 */
package com.torrotix.ubuild.web.util;

import java.io.Serializable;
import java.util.Comparator;

public class PathComparator implements Comparator<String>, Serializable {
    private static final long serialVersionUID = 0;
    
    @Override
    public int compare(String first, String second) {
        // Strips leading and trailing slashes, then splits on runs of slashes, so /a//b/ becomes a
        // and b.
        String[] path0 = first.replaceAll("^/+|/+$", "").split("/+");
        String[] path1 = second.replaceAll("^/+|/+$", "").split("/+");
        int chunckComp = 0;
        for (int i = 0; i < path0.length & i < path1.length; i++) {
            chunckComp = path0[i].compareToIgnoreCase(path1[i]);
            if (chunckComp != 0) {
                return chunckComp;
            }
        }
        
        // When one path is a prefix of the other, the shorter sorts first: a/b against A/b/c gives
        // 2 - 3 = -1.
        return path0.length - path1.length;
    }
}
